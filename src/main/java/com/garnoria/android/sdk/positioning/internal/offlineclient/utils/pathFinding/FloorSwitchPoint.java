/*
 * Holds one link between two positions and the fixed weight a route pays to cross it;
 * PathFinder.init turns each link into two graph nodes joined by an edge of that weight.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.utils.pathFinding;

import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Position;

public class FloorSwitchPoint {
    public Position location1;
    public Position location2;
    public double switchWeightInMeters;
    public String switchType;
    /**
     * Compared by PathFinder when it rebuilds a route, across consecutive hops over links.
     */
    public String id;

    private static final String[] switchTypes = new String[] {
            "lift",
            "escalator"
    };

    public FloorSwitchPoint(Position location1, Position location2,
                            double switchWeightInMeters, String switchType, String id) {
        this.location1 = location1;
        this.location2 = location2;
        this.switchWeightInMeters = switchWeightInMeters;
        this.switchType = switchType;
        this.id = id;
    }
}

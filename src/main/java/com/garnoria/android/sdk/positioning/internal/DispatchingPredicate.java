/*
 * Tests a candidate against a fixed argument using one of two checks in LCLocationManagerImpl.
 * Kind 0 casts the argument to String and the candidate to LCFloorPlan for matchesFloorPlan. Any
 * other kind casts them to List and Sensor for hasSensorType. Both casts run on each test call, so
 * mismatched types surface only then.
 */
package com.garnoria.android.sdk.positioning.internal;

import android.hardware.Sensor;

import com.garnoria.android.sdk.positioning.LCFloorPlan;

import java.util.List;
import java.util.function.Predicate;

public final class DispatchingPredicate implements Predicate {

    /**
     * Selects which test {@link #test(Object)} performs.
     */
    public final int kind;

    /**
     * Kept for the life of the predicate and passed unchanged to every test call; its expected
     * type depends on kind.
     */
    public final Object argument;

    public DispatchingPredicate(final int kind, final Object argument) {
        super();
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final boolean test(final Object candidate) {
        boolean result;
        switch (kind) {
            case 0: {
                result = LCLocationManagerImpl.matchesFloorPlan((String) argument,
                                                                (LCFloorPlan) candidate);

                break;
            }
            default: {
                result = LCLocationManagerImpl.hasSensorType((List) argument,
                                                             (Sensor) candidate);
                break;
            }
        }
        return result;
    }

}

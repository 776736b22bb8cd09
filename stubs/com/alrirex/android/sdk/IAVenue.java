/*
 * Stand-in for the alrirex indoor SDK's venue (a closed outside SDK).
 */
package com.alrirex.android.sdk;

public class IAVenue {
    private final String id;
    private final String name;

    public IAVenue(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

/*
 * Value with no setters for one floor: a string identifier, a display name and a numeric level,
 * plus a toString for logging.
 */
package com.zenmeria.syvolor.locationsdk.location;

public class Floor {

    private String name;
    private String identifier;
    private int level;

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Argument order is identifier, name, level. AlriRexAdapter passes the same string for the
     * first two.
     */
    public Floor(String identifier, String name, int level) {
        this.identifier = identifier;
        this.name = name;
        this.level = level;
    }

    @Override
    public String toString() {
        // Prints the name before the identifier, the reverse of the constructor's argument order,
        // so equal strings are needed to tell them apart in logs.
        return "Floor{" +
                "name='" + name + '\'' +
                ", identifier='" + identifier + '\'' +
                ", level=" + level +
                '}';
    }
}

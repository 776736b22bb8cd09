/*
 * Floor map entry with ids, level, name, mapImg and alignment data; its name shadows java.util.Map
 * for classes in this package that use it unqualified.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

public class Map {
    private String extId;
    private String id;
    private int level;
    private MapAlign mapAlign;

    public String getExtId() {
        return extId;
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public MapAlign getMapAlign() {
        return mapAlign;
    }

    public String getMapImg() {
        return mapImg;
    }

    public String getName() {
        return name;
    }

    private String mapImg;
    private String name;

}

/* Stand-in for the PMP map SDK's area model: a named area on one floor. */
package com.pmp.mapsdk.cms.model.sands;

public class Area {
    public int id;
    public String name;
    public int mapId;
}

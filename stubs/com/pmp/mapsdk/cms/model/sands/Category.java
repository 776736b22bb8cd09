/* Stand-in for the PMP map SDK's POI category model. */
package com.pmp.mapsdk.cms.model.sands;

public class Category {
    public int id;
    public String name;
}

/* Stand-in for the PMP map SDK's search tag model; hot tags are offered before a search. */
package com.pmp.mapsdk.cms.model.sands;

public class Tags {
    public int id;
    public String name;
    public boolean hotSearch;
}

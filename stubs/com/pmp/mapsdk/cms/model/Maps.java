/* Stand-in for the PMP map SDK's floor model: one floor map of the venue. */
package com.pmp.mapsdk.cms.model;

public class Maps {
    public int id;
    public String name;
}

/* Stand-in for the PMP map SDK's POI model: where it is, and whether it has a detail page. */
package com.pmp.mapsdk.cms.model.sands;

import java.util.List;

public class Poi {
    public String externalId;
    public String name;
    public int categoryId;
    public List<Integer> tagIds;
    public int mapId;
    public int areaId;
    public boolean detailPage;

    public boolean getDetailPage() {
        return detailPage;
    }
}

package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import com.norvetro.indoor.map.flutter_plugin_indoor_map.IMapClient;

/** The indoor map service that clients join; the lists are JSON (getPoiList: the path of a JSON file). */
interface IMapService {
    void joinPMPMap(IMapClient client, int langId, String langCode, String langRegion, String langVariant,
            String mapBaseWebUrl, double flutterAppBarHeight, String mainClassName);
    void leavePMPMap(IMapClient client);
    void setLangId(int langId, String langCode, String region, String script);
    String getPoiList();
    String getCategoryList();
    String getTagList();
    String getHotSearchTags();
    String getFloorList();
    String getAreasList();
    String getPoiListWithDurationAndDistance();
}

package com.norvetro.indoor.map.flutter_plugin_indoor_map;

/** A client of the indoor map service: hears the map SDK's setup result and its data logging. */
interface IMapClient {
    void onInitMapResult(boolean success);
    void onDataLogging(String title, in Map dataSources);
}

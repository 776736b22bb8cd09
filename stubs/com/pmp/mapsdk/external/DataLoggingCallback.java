/* Stand-in for the PMP map SDK's data logging callback: one event title and its values. */
package com.pmp.mapsdk.external;

import java.util.HashMap;

public interface DataLoggingCallback {
    void onDataLogging(String title, HashMap<String, Object> dataSources);
}

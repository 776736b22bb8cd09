/*
 * Stand-in for the PMP map SDK's map screen, which is not rebuilt: it holds the activity that
 * shows it, and its user actions (back, a POI's detail, a logged event) run the callbacks that
 * were given to PMPMapSDK.
 */
package com.pmp.mapsdk.external;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

public class PMPMapFragment {
    private final Activity activity;

    public PMPMapFragment(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public void clickBackButton() {
        if (PMPMapSDK.onBackButtonClickedCallback != null) {
            PMPMapSDK.onBackButtonClickedCallback.onBackButtonClicked(this);
        }
    }

    public void openDetailView(String poiExternalId) {
        if (PMPMapSDK.openDetailViewCallback != null) {
            PMPMapSDK.openDetailViewCallback.openDetailView(this, poiExternalId);
        }
    }

    public void logData(String title, HashMap<String, Object> dataSources) {
        if (PMPMapSDK.dataLoggingCallback != null) {
            PMPMapSDK.dataLoggingCallback.onDataLogging(title, dataSources);
        }
    }
}

/*
 * Extends the AltBeacon power saver. Each constructor passes the context, and the optional
 * settings flag, to the parent constructor and then fetches the application's shared
 * BeaconManager.
 */
package com.zenmeria.syvolor.beaconsdk;

import android.app.Activity;
import android.content.Context;

/**
 * Background power saver whose activity pause and resume callbacks do nothing.
 */
public class BackgroundPowerSaver extends org.altbeacon.beacon.powersave.BackgroundPowerSaver {
    private final org.altbeacon.beacon.BeaconManager beaconManager;
    /**
     * Starts as true; only setEnable changes it and only isEnable reads it.
     */
    private boolean enabled = true;


    public BackgroundPowerSaver(Context context){
        super(context);
        beaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(context);

    }
    /**
     * disableOnViewingSettings is forwarded unchanged to the parent.
     */
    public BackgroundPowerSaver(Context context, boolean disableOnViewingSettings) {
        super(context, disableOnViewingSettings);
        beaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(context);
    }


    public boolean isEnable(){
        return this.enabled;
    }

    public void setEnable(boolean enable){
        this.enabled = enable;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }
}

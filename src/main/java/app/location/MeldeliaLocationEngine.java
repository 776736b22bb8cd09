/*
 * Turns indoor positioning callbacks into this library's model objects and hands each one both to
 * EventBus and to the optional listener. Region callbacks keep currentRegion, which decides the
 * outdoor flag. Geofence callbacks keep geofenceId and geofenceName, and heading callbacks keep
 * heading; all three are copied into each new Location. gpsLocation is created once and filled in
 * place by GpsListener. restartIndoorLocation builds an indoor manager only once indoorKey and
 * indoorSecret are set, which ConfigResponseCallback does before posting ResetDetectionTask to
 * mainHandler.
 */
package app.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenmeria.zeelosdk.lite.location.MeldeliaLocationManager;
import com.zenmeria.zeelosdk.lite.location.event.DirectionEvent;
import com.zenmeria.zeelosdk.lite.location.event.GeofenceEvent;
import com.zenmeria.zeelosdk.lite.location.model.GPSLocation;
import com.zenmeria.zeelosdk.lite.location.model.Location;
import com.zenmeria.zeelosdk.lite.location.model.Source;
import com.garnoria.android.sdk.positioning.LCGeofence;
import com.garnoria.android.sdk.positioning.LCGeofenceEvent;
import com.garnoria.android.sdk.positioning.LCGeofenceListener;
import com.garnoria.android.sdk.positioning.LCLocation;
import com.garnoria.android.sdk.positioning.LCLocationListener;
import com.garnoria.android.sdk.positioning.LCLocationManager;
import com.garnoria.android.sdk.positioning.LCOrientationListener;
import com.garnoria.android.sdk.positioning.LCRegion;

import org.greenrobot.eventbus.EventBus;
import util.Conversions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class MeldeliaLocationEngine implements LCOrientationListener, LCLocationListener, LCRegion.Listener, LCGeofenceListener {
    public String apiKey;
    public String apiSecret;
    public String configFileName;
    public final Context context;
    public boolean convertToHk;
    /**
     * Set only by onEnterRegion for type 1 regions, and cleared by a matching exit or by
     * stopLocationUpdates. While it is null, each indoor update reports outDoor true.
     */
    public LCRegion currentRegion;
    public String decryptKey;
    /**
     * Starts as an empty string and takes the first triggering geofence on enter. Becomes null
     * when that geofence exits, and is copied into every Location.
     */
    public String geofenceId;
    public String geofenceName;
    /**
     * A single instance, mutated by GpsListener and posted as it stands with every indoor update.
     */
    public final GPSLocation gpsLocation;
    public GpsListener gpsListener;
    /**
     * The last value from onHeadingChanged, 0.0 until the first one arrives; used as the direction
     * of each indoor Location.
     */
    public double heading;
    public boolean indoorEnabled;
    public String indoorKey;
    public String indoorSecret;
    public MeldeliaLocationManager listener;
    public Location location;
    public LCLocationManager locationManager;
    /**
     * Bound to the main looper, so ResetDetectionTask posted by ConfigResponseCallback runs its
     * restart on the main thread.
     */
    public Handler mainHandler;
    public LocationManager systemLocationManager;

    public MeldeliaLocationEngine(Context context) {
        this.indoorEnabled = false;
        this.indoorKey = null;
        this.indoorSecret = null;
        this.mainHandler = null;
        this.convertToHk = false;
        this.geofenceId = "";
        this.geofenceName = "";
        this.gpsLocation = new GPSLocation();
        this.location = new Location();
        this.heading = 0.0d;
        this.context = context;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public final void restartIndoorLocation() {
        // The old manager stops delivering location and orientation updates and is destroyed
        // before any new one is made. Its region listener is not unregistered here.
        if (this.locationManager != null) {
            this.locationManager.removeLocationUpdates(this);
            this.locationManager.unregisterOrientationListener(this);
            this.locationManager.destroy();
            this.locationManager = null;
        }
        if (this.systemLocationManager != null) {
            this.systemLocationManager = null;
        }
        // A new manager is created only when both credentials are present. This method registers
        // no listeners on it.
        if (this.indoorKey != null && this.indoorSecret != null) {
            Bundle bundle = new Bundle();
            bundle.putString("com.alrirex.android.sdk.intent.extras.apiKey", this.indoorKey);
            bundle.putString("com.alrirex.android.sdk.intent.extras.apiSecret", this.indoorSecret);
            LCLocationManager manager = LCLocationManager.create(context, bundle);
            this.locationManager = manager;
            manager.lockIndoors(false);
            this.systemLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        // Ends false whenever either credential is missing, even if a manager was running before
        // the call.
        this.indoorEnabled = this.indoorKey != null && this.indoorSecret != null;
    }

    /**
     * Unlike restartIndoorLocation, this keeps the manager alive but also unregisters the region
     * listener.
     */
    public final void stopLocationUpdates() {
        if (this.locationManager != null) {
            this.locationManager.removeLocationUpdates(this);
            this.locationManager.unregisterRegionListener(this);
            this.locationManager.unregisterOrientationListener(this);
            // Clearing the region makes later locations read as outdoor until a type 1 region is
            // entered again.
            this.currentRegion = null;
            Log.i("MyApplication", "Location App====> stopLocationUpdate");
        }
    }

    @Override
    public final void onEnterRegion(LCRegion region) {
        // Regions of other types leave currentRegion unchanged.
        if (region.getType() == 1) {
            this.currentRegion = region;
        }
    }

    @Override
    public final void onExitRegion(LCRegion region) {
        // Clears currentRegion only when the exited region matches it by type and id.
        // Objects.equals also treats two null ids as a match.
        if (this.currentRegion != null && region.getType() == this.currentRegion.getType()
                && Objects.equals(region.getId(), this.currentRegion.getId())) {
            this.currentRegion = null;
        }
    }

    @Override
    public final void onGeofencesTriggered(LCGeofenceEvent event) {
        GeofenceEvent postedEvent;
        Log.i("MyApplication", "onGeofencesTriggered is call....");
        if (event != null) {
            Log.i("MyApplication", "Location App====> " + event.toString());
        }
        GeofenceEvent geofenceEvent = new GeofenceEvent();
        int geofenceTransition = event.getGeofenceTransition();
        // These defaults reach the listener when the triggering list is empty: id "0" and an empty
        // name.
        String name = "";
        String id = "0";
        // Only enter and exit transitions reach a listener.
        if (geofenceTransition == LCGeofence.GEOFENCE_TRANSITION_ENTER) {
            ArrayList<String> geofenceIds = new ArrayList<>();
            Iterator<LCGeofence> iterator = event.getTriggeringGeofences().iterator();
            // Only the first triggering geofence is taken.
            if (iterator.hasNext()) {
                LCGeofence geofence = iterator.next();
                id = geofence.getId();
                name = geofence.getName();
                geofenceIds.add(geofence.getId());
            }
            // Overwritten even when the list was empty, which leaves "0" and "" stored for later
            // Locations.
            this.geofenceId = id;
            this.geofenceName = name;
            geofenceEvent.setGeofenceIds(geofenceIds);
            geofenceEvent.setEnter(true);
            postedEvent = geofenceEvent;
        } else if (event.getGeofenceTransition() == LCGeofence.GEOFENCE_TRANSITION_EXIT) {
            ArrayList<String> geofenceIds = new ArrayList<>();
            Iterator<LCGeofence> iterator = event.getTriggeringGeofences().iterator();
            // Only the first triggering geofence is taken.
            if (iterator.hasNext()) {
                LCGeofence geofence = iterator.next();
                geofenceIds.add(geofence.getId());
                id = geofence.getId();
                name = geofence.getName();
                String currentId = this.geofenceId;
                // Clears the stored geofence only when the one exiting is the one last entered, so
                // leaving an unrelated geofence keeps the current values.
                if (currentId != null && currentId.equals(geofence.getId())) {
                    this.geofenceId = null;
                    this.geofenceName = null;
                }
            }
            geofenceEvent.setGeofenceIds(geofenceIds);
            geofenceEvent.setEnter(false);
            postedEvent = geofenceEvent;
        } else {
            postedEvent = null;
        }
        // postedEvent only marks that a branch ran. The EventBus post goes out before the listener
        // gets onZoneIn or onZoneOut with the first geofence's id and name.
        if (postedEvent != null) {
            EventBus.getDefault().post(geofenceEvent);
            MeldeliaLocationManager meldeliaLocationManager = this.listener;
            if (meldeliaLocationManager != null) {
                if (geofenceEvent.isEnter()) {
                    meldeliaLocationManager.onZoneIn(id, name);
                } else {
                    meldeliaLocationManager.onZoneOut(id, name);
                }
            }
        }
    }

    @Override
    public final void onOrientationChange(long timestamp, double[] orientation) {
    }

    @Override
    public final void onHeadingChanged(long timestamp, double heading) {
        DirectionEvent directionEvent = new DirectionEvent();
        // The float cast narrows the heading only for the DirectionEvent. The stored heading and
        // the listener's value keep full double precision.
        directionEvent.setDirection((float) heading);
        this.heading = heading;
        EventBus.getDefault().post(directionEvent);
        MeldeliaLocationManager meldeliaLocationManager = this.listener;
        if (meldeliaLocationManager != null) {
            meldeliaLocationManager.onDirectionUpdate(heading);
        }
    }

    @Override
    public final void onLocationChanged(LCLocation lcLocation) {
        String floorName;
        // The floor name stays null when the update has no region or its region has no floor plan.
        if (lcLocation.getRegion() == null || lcLocation.getRegion().getFloorPlan() == null) {
            floorName = null;
        } else {
            floorName = lcLocation.getRegion().getFloorPlan().getName();
        }
        // Keeps the part after a single hyphen, so "L-3" and "-3" both give "3". "A-B-C" splits
        // into three parts and "L-" into one, because split drops trailing empty strings, so both
        // names stay whole.
        if (floorName != null && floorName.split("-").length == 2) {
            floorName = floorName.split("-")[1];
        }
        LCRegion region = this.currentRegion;
        // Outdoor is judged from currentRegion, which the region callbacks keep, not from the
        // region carried on this update.
        boolean outDoor = region == null || region.getFloorPlan() == null;
        // A fresh object on each update, so Locations already posted or passed to the listener are
        // not changed by later updates.
        this.location = new Location();
        this.location.setGeofenceId(this.geofenceId);
        this.location.setGeofenceName(this.geofenceName);
        this.location.setOutDoor(outDoor);
        this.location.setLatitude(lcLocation.getLatitude());
        this.location.setLongitude(lcLocation.getLongitude());
        this.location.setFloorLevel(lcLocation.getFloorLevel());
        this.location.setFloorName(floorName);
        this.location.setCertainty(lcLocation.getFloorCertainty());
        this.location.setHorizontalAccuracy(lcLocation.getAccuracy());
        this.location.setDirection(this.heading);
        if (this.convertToHk) {
            double[] hkGrid = Conversions.toHkGrid(lcLocation.getLatitude(), lcLocation.getLongitude());
            this.location.setHkE(hkGrid[0]);
            this.location.setHkN(hkGrid[1]);
        }
        // The shared GPS object goes out with every indoor update, carrying whatever GpsListener
        // wrote last.
        EventBus.getDefault().post(this.gpsLocation);
        EventBus.getDefault().post(this.location);
        MeldeliaLocationManager meldeliaLocationManager = this.listener;
        if (meldeliaLocationManager != null) {
            meldeliaLocationManager.onLocationUpdate(this.location, this.gpsLocation, Source.LocationEngine);
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle bundle) {
    }
}

/*
 * Turns beacon ranging results into indoor positions and turns rotation-vector sensor events into
 * compass headings. Ranged beacons are buffered by didRangeBeacons. A main-looper task started by
 * startUpdatingLocation runs onProcess about once per second. onProcess folds the buffer into
 * per-beacon BeaconSignal averages, then either snaps to a nearby lift beacon or picks a floor by
 * weighted vote and trilaterates with NonLinear over that floor's nearest beacons. The result is
 * smoothed against the previous fix, sent through notifyLocationUpdate and logged to DataService,
 * while the sensor callback separately reports a 0–360 degree bearing; stopUpdatingLocation
 * cancels scanning, the timer and the sensor.
 */
package com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenmeria.syvolor.analyticssdk.DataService;
import com.zenmeria.syvolor.beaconsdk.Beacon;
import com.zenmeria.syvolor.beaconsdk.BeaconManager;
import com.zenmeria.syvolor.beaconsdk.BeaconManagerError;
import com.zenmeria.syvolor.beaconsdk.BeaconManagerNotifier;
import com.zenmeria.syvolor.beaconsdk.decoder.BeaconDefaultDecoder;
import com.zenmeria.syvolor.beaconsdk.decoder.formatpreserving16bits.FPE16BitsDecoder;
import com.zenmeria.syvolor.beaconsdk.decoder.formatpreserving24bits.FPE24BitsDecoder;
import com.zenmeria.syvolor.beaconsdk.decoder.remotedecode.AzureADManager;
import com.zenmeria.syvolor.beaconsdk.decoder.remotedecode.RemoteDecoder;
import com.zenmeria.syvolor.locationsdk.locationAdapter.LocationAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.altbeacon.beacon.Identifier;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object receives both beacon ranges and rotation events; the ranging callback only fills
 * cacheBeacons, and all positioning work happens later in onProcess.
 */
public class TrilaterationAdapter extends LocationAdapter implements BeaconManagerNotifier, SensorEventListener {

    /**
     * Keys into the configuration map; the constructor fills every one with a default, and the
     * getters below fall back to the same numbers if a key is absent.
     */
    public final static String MAX_BEACON_FOR_POSITIONING = "SBN_MAX_BEACON_FOR_POSITIONING";
    public static final String MIN_BEACON_FOR_POSITIONING = "SBN_MIN_BEACON_FOR_POSITIONING";
    public static final String MIN_FLOOR_APPEARING_TIME = "SBN_MIN_FLOOR_APPEARING_TIME";
    public static final String BEACON_ACCURACY_FILTER = "BEACON_ACCURACY_FILTER";
    public static final String POSITION_LOW_PASS_FILTER = "SBN_POSITION_LOW_PASS_FILTER";
    /**
     * Delay in milliseconds before each onProcess run; the next run is scheduled only after the
     * current one finishes.
     */
    private static final long ScheduledProcessTime = 1000;

    /**
     * Orders signals nearest-first by averaged distance, so index 0 is the closest beacon and
     * trimming a list from the end drops the farthest ones.
     */
    private Comparator<BeaconSignal> distanceComparator = new Comparator<BeaconSignal>() {
        @Override
        public int compare(BeaconSignal lhs, BeaconSignal rhs) {
            return Double.compare(lhs.getDistanceAverage(), rhs.getDistanceAverage());
        }
    };

    private List<PositionBeacon> positioningBeacons;
    private List<FloorPlan> floorPlans;
    private BeaconManager beaconManager;
    /**
     * Configured beacons keyed by UID, so a ranged beacon's UID finds its position, floor, type
     * and lift threshold.
     */
    private Map<Long, PositionBeacon> positioningBeaconsMap;
    private Map<String, FloorPlan> floorPlansMap;
    /**
     * Distinct proximity UUIDs; each gets exactly one decoder and one entry in the scan list.
     */
    private Set<UUID> uuidSet;
    /**
     * Changed only by the lift branch of onProcess or by findStayingWhichFloor, which debounces
     * floor switches.
     */
    private FloorPlan currentFloor;
    private TrilaterationLocation currentLocation;
    private Context context;
    private String decryptionKey;
    /**
     * Floor that won the latest vote and how many consecutive rounds it has won; together they
     * debounce floor changes.
     */
    private FloorPlan lastFloorDetected;
    private int numOfRepeatedFloor;
    private Map<String, Object> configuration = new HashMap<>();
    /**
     * Live signals keyed by beacon UID; an entry leaves only through its BeaconSignal timeout
     * callback.
     */
    private Map<Long, BeaconSignal> locationBeaconSignals = new HashMap<>();
    /**
     * Beacon UIDs excluded from the floor vote only; they still take part in grouping and
     * trilateration.
     */
    private List<Long> floorFilterList = new ArrayList<>();
    /**
     * Buffer between ranging callbacks and the next onProcess, emptied after every drain.
     */
    private Set<Beacon> cacheBeacons = new HashSet<>();
    /**
     * Runs the periodic onProcess loop on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private SensorManager sensorManager;
    private Sensor rotationVectorSensor;
    private float currentBearing;
    private int headingAccuracy;
    private float[] quaternion = new float[4];
    private float[] rotationVector = new float[3];
    private float[] orientation = new float[3];

    private final float alpha = 0.98f;

    public TrilaterationAdapter(Context context, List<PositionBeacon> positioningBeacons, List<FloorPlan> floorPlans,
                                String decryptionKey, List<Long> floorFilterList) {
        super(null);
        // Defaults: accuracy filter 10 (same unit as getDistanceAverage), new-position weight 0.3,
        // at most 10 and at least 3 beacons for a fix, and a floor must win more than 12
        // consecutive rounds.
        this.configuration = new HashMap();
        this.configuration.put(BEACON_ACCURACY_FILTER, new Double(10));
        this.configuration.put(POSITION_LOW_PASS_FILTER, new Double(0.3));
        this.configuration.put(MAX_BEACON_FOR_POSITIONING, new Integer(10));
        this.configuration.put(MIN_BEACON_FOR_POSITIONING, new Integer(3));
        this.configuration.put(MIN_FLOOR_APPEARING_TIME, new Integer(12));

        this.context = context;
        this.beaconManager = new BeaconManager(context);
        this.decryptionKey = decryptionKey;

        // Inject the given list of position beacon
        this.positioningBeacons = positioningBeacons;
        // Inject the given list of floor plan object
        this.floorPlans = floorPlans;

        this.floorFilterList = floorFilterList;
        this.positioningBeaconsMap = new HashMap<>();
        this.floorPlansMap = new HashMap<>();

        this.uuidSet = new HashSet<UUID>();
        for (PositionBeacon beacon : this.positioningBeacons) {
            positioningBeaconsMap.put(beacon.getUid(), beacon);
            // Only the first beacon seen for a proximity UUID picks that UUID's decoder; later
            // beacons sharing the UUID are added to the map but do not change it.
            if (!this.uuidSet.contains(beacon.getProximityUUID())) {
                this.uuidSet.add(beacon.getProximityUUID());
                // Unknown decoder types get no decoder
                switch (beacon.getDecoderType()) {
                    case PositionBeacon.DECODER_TYPE_16_BITS_DECODER:
                        beaconManager.setBeaconDecoder(new FPE16BitsDecoder(this.decryptionKey, this.context), beacon.getProximityUUID());
                        break;
                    case PositionBeacon.DECODER_TYPE_24_BITS_DECODER:
                        beaconManager.setBeaconDecoder(new FPE24BitsDecoder(this.decryptionKey, this.context), beacon.getProximityUUID());
                        break;
                    case PositionBeacon.DECODER_TYPE_REMOTE_DECODER:
                        beaconManager.setBeaconDecoder(new RemoteDecoder(new AzureADManager(this.context), this.context), beacon.getProximityUUID());
                        break;
                    case PositionBeacon.DECODER_TYPE_DEFAULT_DECODER:
                        beaconManager.setBeaconDecoder(new BeaconDefaultDecoder(this.context), beacon.getProximityUUID());
                        break;
                }
            }
        }
        // Floor plans keyed by identifier; a duplicate identifier keeps the last plan in the list.
        for (FloorPlan plan : this.floorPlans) {
            floorPlansMap.put(plan.getIdentifier(), plan);
        }
        beaconManager.addNotifier(this);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without this sensor, which headingAvailable
        // reports.
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public List<PositionBeacon> getPositioningBeacons() {
        return this.positioningBeacons;
    }

    public List<FloorPlan> getFloorPlans() {
        return this.floorPlans;
    }

    public BeaconManager getBeaconManager() {
        return this.beaconManager;
    }

    @Override
    public void startUpdatingLocation() {
        // Converts each distinct proximity UUID into the Identifier form the beacon manager scans
        // for.
        List<Identifier> uuidList = new ArrayList<>();
        for(UUID uuid : uuidSet) {
            uuidList.add(Identifier.fromUuid(uuid));
        }
        // start scanning with different UUIDs
        beaconManager.startUpdate(uuidList, this);
        // The runnable re-posts itself after each onProcess, so the loop runs until
        // stopUpdatingLocation clears the handler; each extra start call adds another loop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onProcess();
                handler.postDelayed(this, ScheduledProcessTime);
            }
        }, ScheduledProcessTime);

        // start sensor
        sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void stopUpdatingLocation() {
        beaconManager.stopUpdate();
        // Passing null removes every pending post on this handler, including the self-re-posting
        // processing runnable.
        handler.removeCallbacksAndMessages(null);

        sensorManager.unregisterListener(this, rotationVectorSensor);
    }

    @Override
    public boolean headingAvailable() {
        return rotationVectorSensor != null;
    }

    /**
     * One positioning round: drain buffered ranges, choose lift snap or floor vote plus
     * trilateration, smooth, publish and log. Any missing prerequisite (no signals, no floor, too
     * few beacons, no solution) ends the round without publishing, so the last location stays
     * current.
     */
    private void onProcess() {
        // Beacon signal updating
        updateBeaconInfo();

        // Snapshot of the live signals; timeouts may remove map entries, but this list is
        // unaffected.
        List<BeaconSignal> beaconSignals = new ArrayList<>(locationBeaconSignals.values());
        Collections.sort(beaconSignals, distanceComparator);

        if (beaconSignals.size() == 0) {
            return;
        }

        // The single closest beacon decides which branch runs.
        BeaconSignal beaconSignal = beaconSignals.get(0);
        PositionBeacon positionBeacon = positioningBeaconsMap.get(beaconSignal.getUid());

        PointF point;
        int deviceType;

        double distanceAverage = beaconSignal.getDistanceAverage();

        // Lift branch: when the nearest beacon is a lift beacon closer than its own threshold, the
        // position snaps to that beacon's coordinates and its floor becomes current without a
        // vote. For example, threshold 2 and average distance 1.5 snaps; 2.5 falls through to
        // trilateration.
        if (positionBeacon.getType() == PositionBeacon.POSITION_BEACON_TYPE_LIFT && distanceAverage < positionBeacon.getThreshold()) {
            point = new PointF((float) beaconSignal.getLocation().getX(), (float) beaconSignal.getLocation().getY());
            currentFloor = this.floorPlansMap.get(positionBeacon.getFloorIdentifier());
            if (currentFloor == null) {
                return;
            }

            // deviceType 1 marks a lift fix, which later skips smoothing and is logged with an
            // empty floor.
            deviceType = 1;
        } else {
            // get all beacon object which is grouped by floor
            Map<String, List<BeaconSignal>> beaconWithFloor = getGroupBeaconSignalByFloor(new ArrayList<>(locationBeaconSignals.values()));
            // The vote uses the nearest-first list, so closer beacons carry more weight.
            Map<String, Double> weighting = getFloorWeighting(beaconSignals);
            findStayingWhichFloor(weighting);
            if (currentFloor == null) {
                return;
            }

            // From here only beacons on the chosen floor are used; a floor with no live signals
            // ends the round.
            beaconSignals = beaconWithFloor.get(currentFloor.getIdentifier());
            if (beaconSignals == null) {
                return;
            }
            Collections.sort(beaconSignals, distanceComparator);

            // Drops beacons whose average distance is not below the threshold (10 by default);
            // this edits the per-floor list built above in place.
            if(configuration.containsKey(BEACON_ACCURACY_FILTER)) {
                CollectionUtils.filter(beaconSignals, new Predicate<BeaconSignal>() {
                    @Override
                    public boolean evaluate(BeaconSignal object) {
                        return object.getDistanceAverage() < (Double) configuration.get(BEACON_ACCURACY_FILTER);
                    }
                });
            }
            // Keeps only the nearest N (10 by default); subList is a view of the sorted list.
            if (configuration.containsKey(MAX_BEACON_FOR_POSITIONING) && beaconSignals.size() > (Integer) configuration.get(MAX_BEACON_FOR_POSITIONING)) {
                beaconSignals = beaconSignals.subList(0, (Integer) configuration.get(MAX_BEACON_FOR_POSITIONING));
            }

            //Positioning algorithm
            if (beaconSignals == null || beaconSignals.size() == 0 || beaconSignals.size() < getMinPositioningSignalNumber()) {
                return;
            }

            // NonLinear.determine returns a point in floor-plan pixels, the same space as the
            // beacon locations, or null when it finds no solution.
            point = NonLinear.determine(beaconSignals, currentFloor.getPixelPerMeter());
            if (point == null) {
                return;
            }
            // Accuracy is the distance from the fix to the farthest kept beacon, converted from
            // pixels to meters. Example: fix (100,100), beacon (130,140), 10 px per meter gives
            // sqrt(900+1600)=50 px, so 5 m.
            BeaconSignal selectedSignalForAccuracy = beaconSignals.get(beaconSignals.size() - 1);
            double dX = point.x - selectedSignalForAccuracy.getLocation().getX();
            double dY = point.y - selectedSignalForAccuracy.getLocation().getY();

            distanceAverage = Math.sqrt(Math.pow(dX,2) + Math.pow(dY,2)) / currentFloor.getPixelPerMeter();

            deviceType = 0;
        }

        // Smoothing applies only to a trilaterated fix on the same floor as the previous location;
        // a floor change or lift snap publishes the raw point.
        if (currentLocation != null && deviceType == 0 && currentLocation.getFloor() != null && currentLocation.getFloor().getIdentifier().equals(currentFloor.getIdentifier())) {
            // With ratio 0.3, new x 200 and old x 100 give 0.3*200 + 0.7*100 = 130.
            double ratio = (double) configuration.get(POSITION_LOW_PASS_FILTER);

            point = filterPosition(point, new PointF((float)currentLocation.getX(), (float)currentLocation.getY()), ratio);
        }

        currentLocation = new TrilaterationLocation(point.x, point.y, currentFloor, distanceAverage, deviceType);
        notifyLocationUpdate(currentLocation);

        // Logs the signals that produced this fix: the full sorted list for a lift snap, the
        // filtered per-floor list otherwise.
        dataServiceLogging(currentLocation, beaconSignals);
    }

    /**
     * Known UIDs get a new sample appended to their running averages. Configured but unseen UIDs
     * get a new BeaconSignal placed at the configured beacon's coordinates and floor. Beacons not
     * in positioningBeaconsMap are ignored.
     */
    private void updateBeaconInfo() {
        for (Beacon newBeacon : cacheBeacons) {
            if (locationBeaconSignals.containsKey(newBeacon.getUID())) {
                BeaconSignal beaconSignal = locationBeaconSignals.get(newBeacon.getUID());
                beaconSignal.putSignalWithRSSI(newBeacon.getRssi(), newBeacon.getDistance());
            } else {
                if (positioningBeaconsMap.containsKey(newBeacon.getUID())) {
                    PositionBeacon positionBeacon = positioningBeaconsMap.get(newBeacon.getUID());
                    //create location object base on the positionBeacon location
                    TrilaterationLocation location = new TrilaterationLocation(positionBeacon.getX(), positionBeacon.getY(), floorPlansMap.get(positionBeacon.getFloorIdentifier()), 0, positionBeacon.getType());
                    //create BeaconSignal base on the given beacon info and the created location object and add it to list
                    BeaconSignal beaconSignal = new BeaconSignal(newBeacon, 5, 5000, new BeaconSignal.TimeoutCallback() {
                        @Override
                        public void onTimeout(BeaconSignal beaconSignal) {
                            // Removes this beacon's entry by UID when the signal times out, so
                            // stale beacons stop taking part in votes and fixes.
                            locationBeaconSignals.remove(newBeacon.getUID());
                        }
                    });
                    beaconSignal.setLocation(location);
                    beaconSignal.putSignalWithRSSI(newBeacon.getRssi(), newBeacon.getDistance());
                    locationBeaconSignals.put(newBeacon.getUID(), beaconSignal);
                }
            }
        }
        // Cleared so each ranged reading is applied exactly once.
        cacheBeacons.clear();
    }

    /**
     * Get the list of beacon objects sorted by the first object has the shortest avg distance to the last one has the longest avg distance
     * @param beaconSignalList
     * @return List of sorted beacon objects
     */
    private List<BeaconSignal> getSortingBeaconByDistance(List<BeaconSignal> beaconSignalList) {
        List<BeaconSignal> sortedBeaconSignals = new ArrayList<>(beaconSignalList);
        Collections.sort(sortedBeaconSignals, new Comparator<BeaconSignal>() {
            @Override
            public int compare(BeaconSignal lhs, BeaconSignal rhs) {
                return Double.compare(lhs.getDistanceAverage(), rhs.getDistanceAverage());
            }
        });
        return sortedBeaconSignals;
    }

    /**
     * Get the weight of each floor. Only the first 10 usable beacons of the list count; each adds a weight
     * to its floor that starts at 1 and decays by a factor of 0.9 per beacon.
     * Beacons in the floor filter list are skipped.
     *
     * @param beaconSignalList
     */
    private Map<String, Double> getFloorWeighting(List<BeaconSignal> beaconSignalList) {
        Map<String, Double> floorWeight = new HashMap<>();
        // A single live signal yields an empty map, which clears currentFloor and ends the round.
        if (beaconSignalList.size() > 1) {
            double decay = 1;
            int beaconsLeft = 10;
            for (BeaconSignal beaconSignal : beaconSignalList) {
                if(floorFilterList != null && floorFilterList.contains(beaconSignal.getUid())) {
                    continue;
                }

                if(beaconSignal.getLocation() == null || beaconSignal.getLocation().getFloorPlan() == null) {
                    continue;
                }

                double floorWeightTemp = 0;
                if (floorWeight.containsKey(beaconSignal.getLocation().getFloorPlan().getIdentifier())) {
                    floorWeightTemp = floorWeight.get(beaconSignal.getLocation().getFloorPlan().getIdentifier());
                }

                floorWeightTemp += decay;
                floorWeight.put(beaconSignal.getLocation().getFloorPlan().getIdentifier(), floorWeightTemp);
                decay *= 0.90f;
                beaconsLeft--;
                if (beaconsLeft <= 0) {
                    break;
                }
            }
        }
        return floorWeight;
    }

    /**
     * Debounces floor changes. The top-weighted floor becomes the candidate; each repeat
     * increments the counter, and any change resets it to 1. currentFloor moves only once the
     * counter exceeds the minimum (12), so a new floor must win 13 straight rounds. The very first
     * candidate starts at 12 and is adopted on its second straight win. An empty vote clears
     * currentFloor at once.
     */
    private void findStayingWhichFloor(Map<String, Double> floorWeight) {
        if (floorWeight.size() == 0) {
            currentFloor = null;
        } else {
            List<String> sortedFloorKeys = getSortedFloorKeys(floorWeight);

            // Index 0 holds the highest weight; ties keep HashMap key order, which is unspecified.
            FloorPlan newFloorPlan = floorPlansMap.get(sortedFloorKeys.get(0));

            if (lastFloorDetected != null) {
                double weight = Double.MIN_VALUE;
                if (floorWeight.containsKey(lastFloorDetected.getIdentifier())) {
                    weight = floorWeight.get(lastFloorDetected.getIdentifier());
                }

                if (newFloorPlan.getIdentifier().equals(lastFloorDetected.getIdentifier()) && weight > 0) {
                    numOfRepeatedFloor++;
                } else {
                    numOfRepeatedFloor = 1;
                    lastFloorDetected = newFloorPlan;
                }
            } else {
                numOfRepeatedFloor = getMinFloorAppearingTime();
                lastFloorDetected = newFloorPlan;
            }

            // Until the threshold is passed, currentFloor keeps the previous floor even though
            // lastFloorDetected already names the new one.
            if (this.numOfRepeatedFloor > getMinFloorAppearingTime()) {
                currentFloor = lastFloorDetected;
            }
        }
    }

    /**
     * Sort the list of floor keys from the given floor weight Map with weighting
     * @param floorWeight
     * @return List of sorted Map keys
     */
    private List<String> getSortedFloorKeys(Map<String, Double> floorWeight) {
        List<String> floorWeightValues = new ArrayList<>(floorWeight.keySet());

        Collections.sort(floorWeightValues, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                Double lWeight = floorWeight.get(lhs);
                Double rWeight = floorWeight.get(rhs);
                return rWeight.compareTo(lWeight);
            }
        });

        return floorWeightValues;
    }

    /**
     * Weighted average of new and old positions; the parameter alpha, not the field, is the weight
     * on the new point.
     */
    private PointF filterPosition(PointF newPosition, PointF oldPosition, double alpha){
        float x = (float) (alpha * newPosition.x + (1 - alpha) * oldPosition.x);
        float y = (float) (alpha * newPosition.y + (1 - alpha) * oldPosition.y);
        return new PointF(x,y);
    }

    /**
     * Within each floor, signals keep the order of the input list, so callers must sort again.
     */
    private Map<String, List<BeaconSignal>> getGroupBeaconSignalByFloor(List<BeaconSignal> beaconSignals) {
        Map<String, List<BeaconSignal>> beaconsWithFloor = new HashMap<>();

        for (BeaconSignal beaconSignal : beaconSignals) {
            if(beaconSignal.getLocation() == null || beaconSignal.getLocation().getFloorPlan() == null) {
                continue;
            }

            if (beaconsWithFloor.containsKey(beaconSignal.getLocation().getFloorPlan().getIdentifier())) {
                beaconsWithFloor.get(beaconSignal.getLocation().getFloorPlan().getIdentifier()).add(beaconSignal);
            } else {
                List<BeaconSignal> beaconList = new ArrayList<>();
                beaconList.add(beaconSignal);
                beaconsWithFloor.put(beaconSignal.getLocation().getFloorPlan().getIdentifier(), beaconList);
            }
        }

        return beaconsWithFloor;
    }

    /**
     * Falls back to 12 when the key is missing; the cast expects an Integer value.
     */
    private int getMinFloorAppearingTime() {
        if (this.configuration.containsKey(MIN_FLOOR_APPEARING_TIME)) {
            return (Integer) configuration.get(MIN_FLOOR_APPEARING_TIME);
        } else {
            return 12;
        }
    }

    /**
     * Falls back to 3 when the key is missing.
     */
    private int getMinPositioningSignalNumber() {
        if (this.configuration.containsKey(MIN_BEACON_FOR_POSITIONING)) {
            return (Integer) configuration.get(MIN_BEACON_FOR_POSITIONING);
        } else {
            return 3;
        }
    }

    /**
     * Buffers only; the readings are applied on the next onProcess run.
     */
    @Override
    public void didRangeBeacons(Collection<Beacon> beacons) {
        cacheBeacons.addAll(beacons);
    }

    @Override
    public void didChangeBluetoothPoweredState(boolean on) {

    }

    @Override
    public void didError(BeaconManagerError error) {

    }

    /**
     * Builds a rotation matrix from the event, reads pitch from it, and derives the azimuth from
     * either the raw matrix or one remapped for an upright device. The azimuth becomes a 0–360
     * degree bearing passed to notifyHeadingUpdate.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

            // Sixteen elements request a 4x4 matrix, which getRotationMatrixFromVector and
            // remapCoordinateSystem both accept.
            float[] mRotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            // Remap coordinate system
            float[] mRemappedMatrix = new float[16];
            float[] mOrientation = new float[3];

            //Remap to camera's point-of-view
            SensorManager.remapCoordinateSystem(mRotationMatrix,
                    SensorManager.AXIS_X,
                    SensorManager.AXIS_Z,
                    mRemappedMatrix);

            rotationVector[0] = event.values[0];
            rotationVector[1] = event.values[1];
            rotationVector[2] = event.values[2];

            SensorManager.getQuaternionFromVector(quaternion,rotationVector );

            SensorManager.getOrientation(mRotationMatrix, orientation);
            orientation[0] = -orientation[0];
            orientation[1] = -orientation[1];
            orientation[2] = -orientation[2];

            // Pitch is read after the sign flip; at 40 degrees or more the device is treated as
            // held upright.
            double pitchDegrees = Math.toDegrees(orientation[1]);

            if (pitchDegrees >= 40 ){
                mRemappedMatrix = new float[16];
                // Swapping the Y and Z axes makes the azimuth follow the direction the back of the
                // device points when upright.
                SensorManager.remapCoordinateSystem(mRotationMatrix,
                        SensorManager.AXIS_X,
                        SensorManager.AXIS_Z,
                        mRemappedMatrix);
            } else {
                mRemappedMatrix = mRotationMatrix;
            }
            mOrientation = new float[3];
            SensorManager.getOrientation(mRemappedMatrix, mOrientation);

            // Shifts the -180..180 azimuth into 0..360: for example -90 degrees becomes 270.
            currentBearing = (float) ((float) (Math.toDegrees(mOrientation[0]) + 360.0) % 360.0);
            notifyHeadingUpdate(currentBearing);
        }
    }

    /**
     * Builds one location-history sample: the fix in floor pixels and rounded lat/lng, plus
     * per-beacon readings. It then hands the sample to the shared DataService.
     */
    public void dataServiceLogging(TrilaterationLocation location, List<BeaconSignal> beaconSignals) {

        Map<String, Object> data = new HashMap<>();

        Map<String, Object> locationData = new HashMap<>();

        // Lift fixes (deviceType 1) log an empty floor name.
        String floor = location.getDeviceType() == 0 ? location.getFloorPlan().getName() : "";
        locationData.put("floor_id", floor);
        locationData.put("x", (int)location.getX());
        locationData.put("y", (int)location.getY());
        // Rounds to 8 decimals: multiply by 1e8, round, divide, so 1.234567891 becomes 1.23456789.
        double roundedLat = (double) (Math.round(location.getCoordinate().getLatitude() * 100000000)) / 100000000;
        double roundedLng = (double) (Math.round(location.getCoordinate().getLongitude()  * 100000000)) / 100000000;
        locationData.put("lat", roundedLat);
        locationData.put("lng", roundedLng);
        data.put("location", locationData);

        List<Map<String, Object>> beaconListData = new ArrayList<>();
        for (BeaconSignal beaconSignal : beaconSignals){
            Map<String, Object> beaconDetailData = new HashMap<>();

            beaconDetailData.put("uuid", beaconSignal.getUuid().toString());
            beaconDetailData.put("uid", beaconSignal.getUid());
            beaconDetailData.put("distance", beaconSignal.getLatestDistance());
            beaconDetailData.put("avg_distance", beaconSignal.getDistanceAverage());
            beaconDetailData.put("avg_rssi", beaconSignal.getRSSIAverage());
            beaconDetailData.put("rssi", beaconSignal.getLatestRSSI());
            // Pixel coordinates are truncated to int, so 12.9 is logged as 12.
            beaconDetailData.put("x", (int)beaconSignal.getLocation().getX());
            beaconDetailData.put("y", (int)beaconSignal.getLocation().getY());
            beaconDetailData.put("major", beaconSignal.getMajor());
            beaconDetailData.put("minor", beaconSignal.getMinor());

            beaconListData.add(beaconDetailData);
        }
        data.put("beacon_list", beaconListData);
        data.put("sbn_sdk_version", "2.0.6-SNAPSHOT");

        DataService.getSharedInstance(context).addSample(data, DataService.DataServiceTypeLocationHistory);
    }

    /**
     * Writes the fix and its input beacons as JSON to files/logs/location/<epoch seconds>.json.
     * Two calls in the same second write the same file. Most values are stored as strings, and any
     * failure is only logged.
     */
    public void debugLogging(TrilaterationLocation location, List<BeaconSignal> beaconSignals) {
        Long tsLong = System.currentTimeMillis()/1000;
        File logFile = new File(new File(new File(context.getFilesDir(), "logs"), "location"), tsLong.toString()+".json");
        try {
            JSONArray beaconArr = new JSONArray();
            for (BeaconSignal beaconSignal : beaconSignals) {
                Map<String, Object> beaconDetail = new HashMap<>();
                beaconDetail.put("avg_distance", beaconSignal.getDistanceAverage() + "");
                beaconDetail.put("avg_rssi", beaconSignal.getRSSIAverage() + "");
                beaconDetail.put("uid", beaconSignal.getUid());
                beaconDetail.put("rssi", beaconSignal.getLatestRSSI() + "");
                beaconDetail.put("distance", beaconSignal.getLatestDistance() + "");
                beaconDetail.put("uuid", beaconSignal.getUuid().toString());
                beaconDetail.put("x", beaconSignal.getLocation().getX());
                beaconDetail.put("y", beaconSignal.getLocation().getY());
                beaconArr.put(new JSONObject(beaconDetail));
            }
            Map<String, Object> output = new HashMap<>();
            output.put("x", location.getX() + "");
            output.put("y", location.getY() + "");
            output.put("lat", location.getCoordinate().getLatitude() + "");
            output.put("lon", location.getCoordinate().getLongitude() + "");
            String floor = location.getDeviceType() == 0 ? location.getFloorPlan().getIdentifier() : "";
            output.put("floor", floor);
            output.put("accuracy", location.getAccuracy() + "");

            JSONObject jsOutput = new JSONObject(output);
            JSONObject input = new JSONObject();
            input.put("beacons", beaconArr);
            JSONObject saveObj = new JSONObject();
            saveObj.put("input", input);
            saveObj.put("output", jsOutput);
            // FileUtils.write creates missing parent directories before writing.
            FileUtils.write(logFile, saveObj.toString());
        } catch (Exception e) {
            Log.e("TrilaterationAdapter", "failed to create debugLogging json: " + e.toString());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Stores the accuracy reported by the sensor; only the rotation vector is registered.
        this.headingAccuracy = accuracy;
    }

    @Override
    public int getHeadingAccuracy() {
        return this.headingAccuracy;
    }
}

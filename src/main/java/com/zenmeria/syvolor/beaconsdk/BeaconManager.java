/*
 * Ranges beacons for a caller-supplied set of first identifiers through the AltBeacon library and
 * delivers decoded results to registered notifiers and to the DataService sample queue.
 * startUpdate stores the identifiers and notifier, registers a Bluetooth state receiver and, when
 * Bluetooth is on, starts one ranging region per identifier and binds the beacon service. Binding
 * also arms a timer that reports BLE_NOT_FOUND unless beacons arrive first. Bluetooth state
 * broadcasts unbind and rebind the service, and the service-connect callback starts the regions if
 * none were started yet. Ranged beacons are filtered to the monitored identifiers, decoded by a
 * per-UUID, general or fallback decoder, and then fanned out.
 */
package com.zenmeria.syvolor.beaconsdk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.zenmeria.syvolor.analyticssdk.AnalyticsManager;
import com.zenmeria.syvolor.analyticssdk.DataService;
import com.zenmeria.syvolor.analyticssdk.internal.ActivityLifecycleHandler;
import com.zenmeria.syvolor.beaconsdk.decoder.BeaconDecodeResultListener;
import com.zenmeria.syvolor.beaconsdk.decoder.BeaconDecoder;
import com.zenmeria.syvolor.beaconsdk.decoder.BeaconDefaultDecoder;
import com.zenmeria.syvolor.common.Base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.apache.commons.collections4.Predicate;

@SuppressLint({"DefaultLocale", "NewApi"})
public class BeaconManager extends Base implements ActivityLifecycleHandler.LifecycleListener, RangeNotifier, BootstrapNotifier{

    // Receivers of errors, ranged beacons and Bluetooth power changes; the notifier passed to
    // startUpdate is appended here as well.
    private List<BeaconManagerNotifier> notifiers;
    private List<RegionBootstrap> bootstraps;
    // Milliseconds after a bind before BLE_NOT_FOUND is reported; the constructor sets 5000.
    private long timeout;
    private boolean enableMinorSecurity = false;
    private boolean enableLog = false;
    private int signalIndex = -1;
    // Used both to build the ranging regions and to filter ranged beacons; startUpdate stores the
    // caller's collection itself, so later changes to it affect filtering.
    private Collection<Identifier> monitoredIdentifiers;
    private boolean blePowerSaveMode = false;
    // General decoder, used only when no decoder is registered for the ranged region's UUID.
    private BeaconDecoder beaconDecoder = null;
    // Keyed by the first identifier of a region read as a UUID, as looked up in
    // didRangeBeaconsInRegion.
    private Map<UUID,BeaconDecoder> decodersByUuid = null;
    private BackgroundPowerSaver backgroundPowerSaver;

    private Context context;
    private org.altbeacon.beacon.BeaconManager altbeaconManager;
    private BeaconConsumer beaconConsumer;
    // The notifier from the last startUpdate; only it gets RANGING_NOT_START and BLE_NOT_FOUND,
    // while notifyError reaches the whole list.
    private BeaconManagerNotifier notifier;
    // Set once startUpdate passes its Bluetooth check; it makes repeated startUpdate calls return
    // early and lets stopUpdate tear down.
    private boolean ranging;
    // Regions already passed to startRangingBeaconsInRegion; while this is non-empty, the
    // service-connect callback starts nothing.
    private List<Region> rangingRegions;
    private Timer timeoutTimer;
    private IntentFilter bluetoothFilter;

    // Keeps bind and unbind paired, so the library is never bound or unbound twice in a row.
    private boolean bound = false;
    // Static, so the launch event and the lifecycle callbacks are set up once per process, by the
    // first instance only.
    private static boolean sdkInitialized = false;
    private BeaconDefaultDecoder fallbackDecoder;

    private static ActivityLifecycleHandler lifecycleHandler;

    protected static final String TAG = BeaconManager.class.getName();

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no notifiers the broadcast is ignored entirely, so Bluetooth turning off then
            // leaves the service bound.
            if (notifiers.size() == 0) {
                return;
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Bluetooth off: notifiers hear the error and the power change, the status is
                // logged as "0", and the service is unbound, which also cancels the timeout.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    notifyError(BeaconManagerError.BLUETOOTH_POWER_OFF);
                    notifyBluetoothPoweredState(false);
                    AnalyticsManager.logEvent("BEACON_MANAGER_Bluetooth_Status", new HashMap(){{
                        put("bluetooth_is_on","0");
                    }});
                    unbindBeaconService();
                }else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON){
                    // Binding runs before the notification, so if the device lacks BLE the
                    // exception skips the notification and the analytics event, and nothing is
                    // reported.
                    try{
                        bindBeaconService();
                        notifyBluetoothPoweredState(true);
                        AnalyticsManager.logEvent("BEACON_MANAGER_Bluetooth_Status", new HashMap(){{
                            put("bluetooth_is_on","1");
                        }});
                    }catch (BleNotAvailableException e){
                        // do nothings
                    }

                }
            }
        }
    };

    // Configures the shared library instance, including static settings that apply to every user
    // of the library in the process.
    public BeaconManager(Context context) {
        super(context);
        notifiers = new ArrayList<>();
        bootstraps = new ArrayList<>();
        monitoredIdentifiers = new ArrayList<Identifier>();
        timeout = 5000;
        rangingRegions = new ArrayList<>();
        decodersByUuid = new HashMap<>();
        this.context = context;
        fallbackDecoder = new BeaconDefaultDecoder(context);
        backgroundPowerSaver = new BackgroundPowerSaver(context);
        // RSSI is averaged over samples kept for 3000 ms, which smooths readings for distance.
        org.altbeacon.beacon.BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
        RangedBeacon.setSampleExpirationMilliseconds(3000);
        altbeaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(context);
        org.altbeacon.beacon.BeaconManager.setDebug(false);
        // Continuous one-second foreground scan cycles with no pause; setBlePowerSaveMode replaces
        // these.
        altbeaconManager.setForegroundScanPeriod(1000);
        altbeaconManager.setForegroundBetweenScanPeriod(0);
        // Also sets the background scan cycle to 1000 ms with no pause.
        setEnablePowerSaving(true);
        // Frames match when bytes 2-3 equal 0215; the first identifier is the 16 bytes 4-19, the
        // second and third are two bytes each, and byte 24 is the measured power.
        altbeaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        beaconConsumer = new BeaconServiceConsumer();
        bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        //if didn't initialize SDK
        if (!sdkInitialized) {
            sdkInitialized = true;
            HashMap params = new HashMap<String, Object>();
            params.put("module", "SBNBeaconSDK");
            params.put("module_version", "2.0.5");
            AnalyticsManager.logEvent("ALL_Launch", params);
            // The lifecycle handler holds the first instance only, so later instances never
            // receive the onApplication callbacks.
            lifecycleHandler = new ActivityLifecycleHandler(this);
            Application application = (Application) context.getApplicationContext();
            application.registerActivityLifecycleCallbacks(lifecycleHandler);
        }
    }

    // Routes the library's bind and unbind through the application context, so the binding does
    // not depend on an activity; only BeaconManager can create it.
    public class BeaconServiceConsumer implements BeaconConsumer
    {
        private BeaconServiceConsumer() {
        }

        @Override
        public Context getApplicationContext() {
            return context.getApplicationContext();
        }

        @Override
        public void unbindService(ServiceConnection serviceConnection) {
            context.getApplicationContext().unbindService(serviceConnection);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
            return context.getApplicationContext().bindService(intent,serviceConnection,i);
        }

        @Override
        public void onBeaconServiceConnect() {
            // The work runs on a new thread, not on the thread of the callback.
            Log.d("AppStarter", "Activating background region monitoring");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Removing before adding keeps one registration even when the service connects
                    // again after a rebind.
                    BeaconManager.this.getAltbeaconManager().removeRangeNotifier(BeaconManager.this);
                    BeaconManager.this.getAltbeaconManager().addRangeNotifier(BeaconManager.this);
                    // Regions are started here only when ranging was requested but none were
                    // started, as when startUpdate found Bluetooth off; regions already recorded
                    // are not started again.
                    if (BeaconManager.this.ranging && BeaconManager.this.rangingRegions.size() == 0){

                        if (BeaconManager.this.monitoredIdentifiers != null && BeaconManager.this.monitoredIdentifiers.size() > 0){

                            Region region = null;
                            boolean allSuccess = true;

                            for (Object object: BeaconManager.this.monitoredIdentifiers) {

                                if (object instanceof Identifier) {
                                    Identifier identifier = (Identifier)object;
                                    try {
                                        // The major and minor are null, so the region matches any
                                        // beacon with that first identifier.
                                        region = new Region(identifier.toString(), identifier, null, null);
                                        BeaconManager.this.getAltbeaconManager().startRangingBeaconsInRegion(region);
                                        BeaconManager.this.rangingRegions.add(region);
                                    } catch (RemoteException e) {
                                        allSuccess = false;
                                    }
                                }

                            }

                            // One failed region does not stop the others; a single
                            // RANGING_NOT_START goes to the startUpdate notifier only.
                            if (!allSuccess && BeaconManager.this.getNotifier() != null) {

                                BeaconManager.this.getNotifier().didError(BeaconManagerError.RANGING_NOT_START);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public List<BeaconManagerNotifier> getNotifiers() {
        return notifiers;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public BeaconManagerNotifier getNotifier() {
        return notifier;
    }

    public org.altbeacon.beacon.BeaconManager getAltbeaconManager() {
        return altbeaconManager;
    }

    public void addNotifier(BeaconManagerNotifier notifier) {
        notifiers.add(notifier);
    }

    public void removeNotifier(BeaconManagerNotifier notifier) {
        notifiers.remove(notifier);
    }

    // Power save scans for 10 s every 300 s; otherwise scans run in 1100 ms cycles with no pause.
    public void setBlePowerSaveMode(boolean blePowerSaveMode) {
        this.blePowerSaveMode = blePowerSaveMode;
        if (blePowerSaveMode) {
            altbeaconManager.setForegroundScanPeriod(10000);
            altbeaconManager.setForegroundBetweenScanPeriod(300000);
        } else {
            altbeaconManager.setForegroundScanPeriod(1100);
            altbeaconManager.setForegroundBetweenScanPeriod(0);
        }
    }

    public boolean isBlePowerSaveMode() {
        return blePowerSaveMode;
    }

    // The flag goes to the power saver, while the background scan cycle is reset to 1000 ms with
    // no pause whatever the argument.
    public void setEnablePowerSaving(boolean enablePowerSaving){
        backgroundPowerSaver.setEnable(enablePowerSaving);
        altbeaconManager.setBackgroundScanPeriod(1000);
        altbeaconManager.setBackgroundBetweenScanPeriod(0);
    }

    public boolean isEnablePowerSaving() {
        return backgroundPowerSaver.isEnable();
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public void setEnableScheduledScanJobs(boolean enableScheduledScanJobs) {
        altbeaconManager.setEnableScheduledScanJobs(enableScheduledScanJobs);
    }

    public void setEnableMinorSecurity(boolean enableMinorSecurity) {
        this.enableMinorSecurity = enableMinorSecurity;
    }

    public boolean isEnableMinorSecurity() {
        return enableMinorSecurity;
    }

    public BeaconDecoder getBeaconDecoder() {
        return beaconDecoder;
    }

    public void setBeaconDecoder(BeaconDecoder beaconDecoder) {
        this.beaconDecoder = beaconDecoder;
    }

    public void removeAllBeaconDecoders() {
        decodersByUuid.clear();
    }

    public void setBeaconDecoder(BeaconDecoder decoder, UUID uuid) {
        decodersByUuid.put(uuid,decoder);
    }

    public void enableForegroundServiceScanning(Notification notification, int notificationId) {
        altbeaconManager.enableForegroundServiceScanning(notification,notificationId);
    }

    public void disableForegroundServiceScanning() {
        altbeaconManager.disableForegroundServiceScanning();
    }

    // Returns null for an unregistered UUID, which makes ranging fall back to the general decoder.
    public BeaconDecoder getBeaconDecoder(UUID uuid) {
        if(decodersByUuid.containsKey(uuid)) {
            return decodersByUuid.get(uuid);
        }
        return null;
    }

    public void removeBeaconDecoder(UUID uuid) {
        if(decodersByUuid.containsKey(uuid)) {
            decodersByUuid.remove(uuid);
        }
    }

    // Without a notifier, RANGING_NOT_START and BLE_NOT_FOUND reach no one, and other events go
    // only to notifiers added with addNotifier.
    public boolean startUpdate(Collection<Identifier> monitorIdentifiers) {
        return startUpdate(monitorIdentifiers,null);
    }

    @SuppressLint("WrongConstant")
    public boolean startUpdate(Collection<Identifier> monitorIdentifiers, BeaconManagerNotifier notifier){
        if (ranging)
            return true;
        try {
            this.notifier = notifier;
            // A notifier already added with addNotifier is added again here and then receives each
            // list event twice.
            if(notifier != null)
                notifiers.add(notifier);
            monitoredIdentifiers = monitorIdentifiers;
            Log.d(TAG, "this:" + this + "monitoringUUIDList:" + monitoredIdentifiers);
            // Registered before the Bluetooth check, so a later switch-on can bind the service
            // even from the off branch.
            if (context != null)
                context.registerReceiver(bluetoothStateReceiver, bluetoothFilter);
            // A radio that is still turning on counts as on.
            if (isBluetoothOn()){

                ranging = true;
                if (monitoredIdentifiers != null && monitoredIdentifiers.size() > 0){

                    Iterator<Identifier> iterator = monitoredIdentifiers.iterator();
                    boolean allSuccess = true;
                    while (iterator.hasNext()) {
                        Identifier identifier = iterator.next();
                        try {
                            Region region = new Region(identifier.toString(), identifier, null, null);
                            altbeaconManager.startRangingBeaconsInRegion(region);
                            rangingRegions.add(region);

                        } catch (RemoteException e) {
                            // A RemoteException skips that region but the loop goes on; each
                            // failure leaves the region out of rangingRegions.
                            allSuccess = false;
                        }
                    }

                    if (!allSuccess && this.notifier != null) {
                        this.notifier.didError(BeaconManagerError.RANGING_NOT_START);
                    }

                }

                // Regions are queued before binding. If binding throws BleNotAvailableException,
                // the catch below leaves the ranging state, unregisters the receiver and reports
                // BLE_NOT_SUPPORTED.
                bindBeaconService();
                return true;
            }else{
                // With Bluetooth off, the receiver stays registered, so switching Bluetooth on
                // later binds the service, whose connection starts the regions.
                ranging = true;
                notifyError(BeaconManagerError.BLUETOOTH_POWER_OFF);
            }
        }
        catch (BleNotAvailableException exception){
            ranging = false;
            context.unregisterReceiver(bluetoothStateReceiver);
            unbindBeaconService();
            notifyError(BeaconManagerError.BLE_NOT_SUPPORTED);
        }
        return false;
    }

    // Does nothing unless startUpdate set ranging; the startUpdate notifier is dropped but
    // notifiers added with addNotifier stay.
    public void stopUpdate() {
        if (ranging) {
            if (notifier != null) {
                notifiers.remove(notifier);
                notifier = null;
            }
            for (RegionBootstrap regionBootstrap : bootstraps) {
                regionBootstrap.disable();
            }
            // Each region is stopped on its own and a RemoteException is ignored, so the remaining
            // regions are still stopped.
            for (Region region : rangingRegions) {
                try {
                    altbeaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {

                }
            }
            rangingRegions.clear();
            bootstraps.clear();
            // Pairs with the registration in startUpdate, which happens on every path that sets
            // ranging.
            context.unregisterReceiver(bluetoothStateReceiver);
            // Unbinds only while the service is bound.
            unbindBeaconService();
            ranging = false;
        }
    }

    private boolean hasBluetoothLe(){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @SuppressLint("MissingPermission")
    private boolean isBluetoothOn(){
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager)context.getSystemService(
                Context.BLUETOOTH_SERVICE)).getAdapter();
        return bluetoothAdapter != null &&
                (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON ||
                        bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON);
    }

    // Throws before touching bound when the device lacks the BLE feature, so a failed bind leaves
    // bound false.
    private void bindBeaconService(){
        if (!hasBluetoothLe())
            throw new BleNotAvailableException("");
        if  (!bound){
            bound = true;
            altbeaconManager.bind(beaconConsumer);
            // Unless ranged beacons, an unbind or a new bind cancel it first, BLE_NOT_FOUND fires
            // once after timeout ms (5000 by default).
            startTimeoutTimer();
        }
    }

    private void unbindBeaconService(){
        if (bound) {
            bound = false;
            altbeaconManager.unbind(beaconConsumer);
            stopTimeoutTimer();
        }
    }

    // Cancelling the previous timer first leaves at most one pending timeout; the task runs once,
    // on the timer's own thread.
    private void startTimeoutTimer(){
        stopTimeoutTimer();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reports only to the startUpdate notifier; with none, the timeout passes
                // silently.
                if (notifier != null)
                    notifier.didError(BeaconManagerError.BLE_NOT_FOUND);
            }
        }, timeout);
    }

    // Nulling the field lets the next start tell that no timer is pending.
    private void stopTimeoutTimer(){
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    // Region monitoring callbacks only log; ranging results arrive in didRangeBeaconsInRegion.
    @Override
    public void didDetermineStateForRegion(int i, Region region) {

    }

    @Override
    public void didEnterRegion(Region region) {
        Log.d(TAG, "didEnterRegion: " + region.getId1().toString());
    }

    @Override
    public void didExitRegion(Region region) {
        Log.d(TAG, "didExitRegion: " + region.getId1().toString());

    }

    @Override
    public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> rangedBeacons, Region region) {

        // Empty results, results arriving after an unbind and a null region are all ignored, so
        // the timeout keeps running in those cases.
        if (rangedBeacons.size() > 0 && bound && region != null){
            // Beacons were found, so the BLE_NOT_FOUND timeout is cancelled.
            stopTimeoutTimer();

            // Works on a copy, so removals never touch the library's collection.
            List<org.altbeacon.beacon.Beacon> beaconList = new ArrayList<>(rangedBeacons);

            Predicate predicate = new Predicate() {
                @Override
                public boolean evaluate(Object object) {
                    if (object instanceof org.altbeacon.beacon.Beacon){
                        org.altbeacon.beacon.Beacon rangedBeacon = (org.altbeacon.beacon.Beacon)object;
                        return monitoredIdentifiers.contains(rangedBeacon.getId1());
                    }
                    return false;
                }
            };

            // keep only beacons whose first identifier is monitored
            Iterator<org.altbeacon.beacon.Beacon> iterator = beaconList.iterator();
            while (iterator.hasNext()) {
                if (!predicate.evaluate(iterator.next())) {
                    iterator.remove();
                }
            }

            List<org.altbeacon.beacon.Beacon> copiedOfMonitoredBeacons = new ArrayList<>(beaconList);

            // decode beacon

            BeaconDecoder beaconDecoder = getBeaconDecoder(region.getId1().toUuid());

            if (beaconDecoder == null) {
                beaconDecoder = this.beaconDecoder;
            }

            if (beaconDecoder != null){

                List<org.altbeacon.beacon.Beacon> validBeaconList = new ArrayList<>();

                // Valid beacons are moved out of the copy; after a removal i is stepped back so
                // the element that slid into slot i is checked. E.g. [a, b] with a valid: a moves
                // out, i goes to -1 then 0, and b is checked next.
                for (int i = 0;i<copiedOfMonitoredBeacons.size();i++) {

                    if (beaconDecoder.isVaildBeacon(copiedOfMonitoredBeacons.get(i))) {
                        validBeaconList.add(copiedOfMonitoredBeacons.get(i));
                        copiedOfMonitoredBeacons.remove(i);
                        i -= 1;
                    }
                }

                // Only beacons that passed isVaildBeacon are decoded; invalid ones and failures
                // produce no notification.
                beaconDecoder.decodeBeacons(validBeaconList, new BeaconDecodeResultListener() {
                    @Override
                    public void onSuccess(Collection<Beacon> beacons, Collection<org.altbeacon.beacon.Beacon> invalidBeacons) {
                        notifyBeaconsRanged(beacons);
                    }

                    @Override
                    public void onFailure(Collection<org.altbeacon.beacon.Beacon> beacons) {

                    }
                });
            }else{
                // The fallback gets the monitored beacons without any validity check.
                fallbackDecoder.decodeBeacons(beaconList, new BeaconDecodeResultListener() {
                    @Override
                    public void onSuccess(Collection<Beacon> beacons, Collection<org.altbeacon.beacon.Beacon> invalidBeacons) {
                        notifyBeaconsRanged(beacons);
                    }

                    @Override
                    public void onFailure(Collection<org.altbeacon.beacon.Beacon> beacons) {

                    }
                });
            }

        }
    }

    // Builds one map per beacon, with its uid, UUID, RSSI, distance, major and minor, and queues
    // the list with the SDK version as a single beacon-type sample.
    private void uploadBeaconSamples(Collection<Beacon> beacons){
        HashMap params = new HashMap<String,Object>();
        ArrayList beaconSamples = new ArrayList();
        for (Beacon beacon: beacons){
            HashMap beaconParams = new HashMap<String,Object>();
            beaconParams.put("uid",beacon.getUID());
            beaconParams.put("uuid",beacon.getUUID().toString());
            beaconParams.put("rssi",beacon.getRssi());
            beaconParams.put("distance",beacon.getDistance());
            beaconParams.put("major",beacon.getMajor());
            beaconParams.put("minor",beacon.getMinor());
            beaconSamples.add(beaconParams);
        }
        params.put("beacon_list",beaconSamples);
        params.put("sbn_sdk_version","2.0.5");
        DataService.getSharedInstance(context).addSample(params, DataService.DataServiceTypeBeacon);
    }

    // Reaches every notifier in the list, unlike the timeout and ranging errors, which go only to
    // the startUpdate notifier.
    private void notifyError(BeaconManagerError error) {
        for (BeaconManagerNotifier notifier : notifiers){
            notifier.didError(error);
        }
    }

    // The sample is queued even when no notifier is registered.
    private void notifyBeaconsRanged(Collection<Beacon> beacons) {
        for (BeaconManagerNotifier notifier : notifiers) {
            notifier.didRangeBeacons(beacons);
        }
        uploadBeaconSamples(beacons);
    }

    private void notifyBluetoothPoweredState(boolean poweredOn){
        for (BeaconManagerNotifier notifier : notifiers) {
            notifier.didChangeBluetoothPoweredState(poweredOn);
        }
    }

    public void onApplicationStarted() {

    }

    public void onApplicationStopped() {

    }

    // Logs the current Bluetooth state on each resume, as "1" or "0", with the same event name as
    // the receiver.
    public void onApplicationResumed() {
        AnalyticsManager.logEvent("BEACON_MANAGER_Bluetooth_Status", new HashMap(){{
            put("bluetooth_is_on",isBluetoothOn() ? "1" : "0");
        }});
    }

    public void onApplicationPaused() {

    }
}

/*
 * Checks the engine manager's rules under Robolectric, moving the main looper's clock by hand with
 * idle and await so that timed steps can be asserted to the millisecond. Site detection is
 * observed through listener, which turns each enter, exit or change into one line in events, so
 * each site check compares a single list of strings. Several parts are one per process (the beacon
 * scanner, GoogleApiManager, the trace logger, and the static session and mock-data flags). Tests
 * that use them either clear their initialized flag so that they set up again on this test's
 * platform services, or save and restore the static fields they change.
 */
package com.garnoria.android.sdk.positioning.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.garnoria.android.sdk.positioning.R;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon.ABeaconScanner;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon.BeaconScanner;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon.BeaconSmoothFilter;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc.CellularManager;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc.GoogleApiManager;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLoggerJNI;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.PDR.SensorDataReplayPipe;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine.WifiReplay;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine.WifiScanner;
import com.garnoria.android.sdk.positioning.internal.offlineclient.model.ApSignal;
import com.garnoria.android.sdk.positioning.internal.offlineclient.model.BeaconSignal;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Settings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the manager's jobs rest on: site detection, the foreground engine service, the beacon
 * window and scan cycle, the Google fixes' stop, the recorded Wi-Fi and sensor replays.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled in call order by listener, and always compared whole, so one extra or missing site
     * event fails the assertion.
     */
    private final List<String> events = new ArrayList<>();
    private final EngineManager.SiteDetector.SiteDetectionListener listener = new EngineManager.SiteDetector.SiteDetectionListener() {
        @Override
        public void onSiteEntered(EngineManager.SiteDetector.Site site, Location location) {
            events.add("enter " + site.id);
        }

        @Override
        public void onSiteExited(EngineManager.SiteDetector.Site site, Location location) {
            events.add("exit " + site.id);
        }

        @Override
        public void onSiteChanged(EngineManager.SiteDetector.Site oldSite, EngineManager.SiteDetector.Site newSite, Location location) {
            // A switch between sites arrives as one event naming both ids, for example "change
            // south north", and not as an exit followed by an enter.
            events.add("change " + oldSite.id + " " + newSite.id);
        }
    };

    /**
     * Builds a GPS location at the given point with 5 m accuracy, stamped with both wall time and
     * the looper-driven elapsed realtime, so that code reading either clock sees it as current.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, and with it SystemClock, by millis, running each task
        // that falls due; this is what lets a 5 s delay be stepped through as 4999 ms and then 1
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, and with it the clock the SDK's threads wait on, until condition holds. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 100 ms looper time, so about 30 s of SDK time; the 10 ms real
        // sleep gives the SDK's background threads a turn between rounds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(10);
        }
        // Checked once more after the loop, so false means the condition still failed after the
        // last round.
        return condition.getAsBoolean();
    }

    @Test
    public void theNearestVenueWinsAndASiteIsChangedOrLeft5sAfterTheFirstFixThere() {
        EngineManager.SiteDetector detector = new EngineManager.SiteDetector();
        detector.setSiteDetectionListener(listener);
        // 500 m circles 222 m apart
        detector.addSite("south", "South", 22.300, 114.17, 500);
        detector.addSite("north", "North", 22.302, 114.17, 500);

        // 22.3004 is about 44 m from south and 178 m from north, so it is inside both circles; the
        // nearer one, south, is entered at once, with no 5 s wait.
        detector.processLocation(at(22.3004, 114.17));
        assertEquals(List.of("enter south"), events);

        // only north's circle, with a fix every second
        for (int i = 0; i < 4; i++) {
            // 22.305 is about 556 m from south, outside its 500 m, and about 333 m from north; the
            // repeated locations keep the switch pending but do not restart its 5 s clock.
            detector.processLocation(at(22.305, 114.17));
            idle(1000);
        }
        detector.processLocation(at(22.305, 114.17));
        // 4 × 1000 + 900 = 4900 ms since the first location in north, so there is still no change.
        idle(900);
        assertEquals(List.of("enter south"), events);
        // At exactly 5000 ms the change fires, as one event.
        idle(100);
        assertEquals(List.of("enter south", "change south north"), events);

        // back in south before the 5 s: nothing; then far from both
        detector.processLocation(at(22.299, 114.17));
        idle(2000);
        // Being in north again 2 s later drops that pending change; had it stood, it would have
        // fired at the 5 s mark, inside the 4 s idle below.
        detector.processLocation(at(22.305, 114.17));
        idle(4000);
        // 22.32 is about 2 km from north and 2.2 km from south, outside both circles, so an exit
        // from north starts pending.
        detector.processLocation(at(22.32, 114.17));
        idle(4999);
        assertEquals(List.of("enter south", "change south north"), events);
        // The exit is reported exactly 5000 ms after the first location outside both sites.
        idle(1);
        assertEquals(List.of("enter south", "change south north", "exit north"), events);
    }

    @Test
    public void stoppingKeepsTheSitesSoTheNextStartEntersItsSiteAgain() {
        // Fine location is granted so that the manager can request locations from the platform
        // LocationManager, whose shadow then delivers the simulated ones.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        EngineManager engines = new EngineManager(context, new Bundle());
        engines.setSiteDetectionListener(listener);
        engines.addSite("south", "South", 22.300, 114.17, 500);
        // start(true) is the replay case used in the next test; false runs on live locations from
        // the platform.
        engines.start(false);
        shadowOf(platform).simulateLocation(at(22.3004, 114.17));
        idle(1000);
        engines.stop();
        // After stop and start the site list is still there, and the current site starts over,
        // since the same point enters south a second time.
        engines.start(false);
        shadowOf(platform).simulateLocation(at(22.3004, 114.17));
        idle(1000);
        assertEquals(List.of("enter south", "enter south"), events);

        // a change to another site still pending when the manager stops is not reported
        engines.addSite("north", "North", 22.302, 114.17, 500);
        idle(1000);
        // 22.305 lies only in north's circle, so a change from south is pending when the stop
        // comes 1 s later.
        shadowOf(platform).simulateLocation(at(22.305, 114.17));
        idle(1000);
        engines.stop();
        // 6 s covers the 5 s delay of that pending change, so an empty tail in events shows the
        // stop dropped it.
        idle(6000);
        assertEquals(List.of("enter south", "enter south"), events);
        engines.destroy();
    }

    @Test
    public void aReplayOfTheRecordedFixesEndsWithTheStop() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // sessionId is static; it is saved here and restored in the finally so that later tests
        // keep their own value.
        String session = LCLocationManagerImpl.sessionId;
        // The trace logger is set up and started under the session "replay", the same id given to
        // sessionId, so the manager's run below is recorded under it.
        TraceLoggerJNI.getInstance().initialized(context, "replay");
        LCLocationManagerImpl.sessionId = "replay";
        TraceLoggerJNI.getInstance().start("replay");
        EngineManager engines = new EngineManager(context, new Bundle());
        try {
            engines.setSiteDetectionListener(listener);
            engines.addSite("south", "South", 22.300, 114.17, 500);
            engines.start(false);
            shadowOf(platform).simulateLocation(at(22.3004, 114.17));
            idle(1000);
            engines.stop();
            // Commits the recording made while the manager ran, including the location at 22.3004.
            TraceLoggerJNI.getInstance().commit();

            // the recorded fix would enter the site again
            engines.start(true);
            // Stopped straight after the replaying start, so the 5 s idle shows that no recorded
            // location reaches the listener once the manager has stopped.
            engines.stop();
            idle(5000);
            assertEquals(List.of("enter south"), events);
        } finally {
            engines.destroy();
            // Stopped and the session restored even when an assertion fails, so no recording stays
            // open for later tests.
            TraceLogger.getInstance().stop();
            LCLocationManagerImpl.sessionId = session;
        }
    }

    @Test
    public void theForegroundServiceCreatesTheEngineItIsAskedForAndNoOther() {
        Settings.EngineSetting.supportOutdoorPositioning = true;
        MapEngineFactory.Create(context, MapEngineFactory.MODE_FOREGROUND_SERVICE);
        NativeMapEngine engine = (NativeMapEngine) NativeMapEngine.Create(context, new HashMap<>());
        // The intent that one of the two Create calls above passed to startService; the service is
        // built from it as the platform would build it.
        Intent start = shadowOf(context).getNextStartedService();
        // Runs onCreate, then onStartCommand with start id 1, the path a started foreground
        // service goes through.
        EngineService service = Robolectric.buildService(EngineService.class, start).create().startCommand(0, 1).get();
        EngineService.EngineBinder binder = (EngineService.EngineBinder) service.onBind(start);
        // The status names the engine class that the start intent asked for.
        assertTrue(binder.getServiceStatus().contains("Engine: NativeMapEngine"));
        binder.initialize(false);
        // started again after a stop, the engine hears Google fixes again
        binder.start();
        binder.stop();
        binder.start();
        // true shows the engine is registered as a callback with the process-wide GoogleApiManager
        // after the start, stop and start sequence.
        assertTrue(GoogleApiManager.getInstance().removeCallback(engine));
        // The service went to the foreground with the SDK's notification, whose title is checked
        // below.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Garnoria Positioning", notification.extras.getString(Notification.EXTRA_TITLE));
        service.onDestroy();
        // destroyed without a start, the engine no longer hears the process-wide Google fix manager
        assertFalse(GoogleApiManager.getInstance().removeCallback(engine));

        // A class name that no engine is made for: the service still starts and binds, but reports
        // that it has no engine.
        Intent other = new Intent(context, EngineService.class).putExtra("EngineServiceWrapper.engineClassName", "OtherEngine");
        EngineService.EngineBinder none = (EngineService.EngineBinder) Robolectric.buildService(EngineService.class, other)
                .create().startCommand(0, 1).get().onBind(other);
        assertTrue(none.getServiceStatus().contains("Engine: None"));
        // Initializing with no engine throws, rather than doing nothing.
        assertThrows(IllegalStateException.class, () -> none.initialize(false));
    }

    @Test
    public void theEngineWrapperLetsGoOfItsServiceWhenDestroyedBeforeItConnects() {
        HashMap<String, Object> params = new HashMap<>();
        // Names the engine class that the wrapper's service is to create.
        params.put("EngineServiceWrapper.engineClassName", NativeMapEngine.class.getName());
        // the wrapper is one for the process: an earlier one goes first
        EngineServiceWrapper.create(context, params).destroy();
        // Destroyed at once, before the bind can connect on the main looper; the empty list of
        // bound connections shows that each bind was undone.
        EngineServiceWrapper.create(context, params).destroy();
        assertTrue(shadowOf(context).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void theBeaconWindowPassesOnlySignalsYoungerThanIt() {
        // Moves the clock a minute forward so that now minus 7 s, used below, is still a positive
        // elapsed time.
        idle(60000);
        // A window of 6000 ms, measured against each signal's elapsed-realtime stamp in
        // nanoseconds.
        BeaconSmoothFilter filter = new BeaconSmoothFilter(6000);
        List<List<BeaconSignal>> passed = new ArrayList<>();
        filter.addScanCallback(signals -> passed.add(new ArrayList<>(signals)));
        long now = SystemClock.elapsedRealtimeNanos();
        // Seen 1 s ago, well inside the window.
        BeaconSignal fresh = new BeaconSignal(-60, "aa:bb:cc:00:00:01", "11111111-2222-3333-4444-555555555555", 1, 2, now - 1000000000L);
        // Seen 7 s ago, 1 s past the 6 s window, so it must be dropped.
        BeaconSignal old = new BeaconSignal(-60, "aa:bb:cc:00:00:02", "11111111-2222-3333-4444-555555555555", 1, 3, now - 7000000000L);
        filter.onScanResult(List.of(fresh, old));
        // One callback call carrying only the fresh signal: what survives of each batch is passed
        // on as one list.
        assertEquals(List.of(List.of(fresh)), passed);
    }

    /** The beacon scanner, one for the process, set up again on this test's Bluetooth. */
    private ABeaconScanner beaconScanner(boolean bluetoothOn) {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(bluetooth()).setEnabled(bluetoothOn);
        ABeaconScanner scanner = ABeaconScanner.Create(context);
        // Clearing initialized makes initiate run again against this test's Bluetooth adapter
        // instead of keeping the state from an earlier test; initiate must report success.
        scanner.initialized = false;
        assertTrue(scanner.initiate(context));
        return scanner;
    }

    private BluetoothAdapter bluetooth() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private boolean scanning() {
        // Scanning here means the shadow LE scanner holds at least one registered scan callback.
        return !shadowOf(bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void theBeaconScannerStartedWithBluetoothOffScansOnceItIsTurnedOn() throws Exception {
        // no scanning while Bluetooth is off
        shadowOf(bluetooth()).setBleScanAlwaysAvailable(false);
        ABeaconScanner scanner = beaconScanner(false);
        scanner.startScan();
        // 3 s of looper time with Bluetooth off before it is turned on.
        idle(3000);
        shadowOf(bluetooth()).setEnabled(true);
        try {
            // The scanner has to notice the adapter turning on by itself; startScan is not called
            // a second time.
            assertTrue(await(this::scanning));
        } finally {
            scanner.stopScan();
            // Set back after the test so that later scans in this process see the always-available
            // flag on.
            shadowOf(bluetooth()).setBleScanAlwaysAvailable(true);
        }
    }

    @Test
    public void aStopAndStartWithinAScanWindowKeepsOneScanCycle() throws Exception {
        ABeaconScanner scanner = beaconScanner(true);
        // Reports are added from the scanner's side while the test thread reads, so a
        // copy-on-write list is used.
        List<Long> reports = new CopyOnWriteArrayList<>();
        BeaconScanner.BeaconScanCallBack reported = signals -> reports.add(SystemClock.elapsedRealtime());
        scanner.addScanCallback(reported);
        try {
            scanner.startScan();
            assertTrue(await(this::scanning));
            // Stop and start come straight after scanning begins, inside the first 4 s window.
            scanner.stopScan();
            scanner.startScan();
            // each window of 4 s is reported at its end, the next 6.5 s later
            assertTrue(await(() -> !reports.isEmpty()));
            // 3 s more of looper time after the first report, less than the 6.5 s gap to the next
            // one; a second report in this span would mean the stop and start left two scan cycles
            // running.
            for (int i = 0; i < 30; i++) {
                idle(100);
                Thread.sleep(10);
            }
            assertEquals(1, reports.size());
        } finally {
            scanner.stopScan();
            scanner.removeScanCallback(reported);
        }
    }

    @Test
    public void googleFixesKeptOnAtAStopForACallbackStopWhenItIsGoneAndTheScanStops() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // the Google fix manager is one for the process: set up again, on this test's location manager
        GoogleApiManager google = GoogleApiManager.getInstance();
        // Clearing initialized makes initiate bind to this test's LocationManager rather than to
        // one from an earlier test.
        google.initialized = false;
        google.initiate(context, false);
        GoogleApiManager.GoogleApiLocationUpdate callback = location -> { };
        google.startScan();
        google.attachCallback(callback);
        // Stopped while a callback is still attached, so the GPS request stays in place.
        google.stopScan();
        assertFalse(shadowOf(platform).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        google.removeCallback(callback);
        // With no callback left, the same stopScan removes the request.
        google.stopScan();
        assertTrue(shadowOf(platform).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aWifiRecordingReplaysItsScansWhateverElseItsRecordsCarry() throws Exception {
        File recording = new File(context.getCacheDir(), "wifiScanner.dat");
        // a record with the device before its samples, then one of access points seen a while ago
        // that carry a field the replay doesn't read
        Files.writeString(recording.toPath(), "1000\t{\"device\":\"phone\",\"samples\":[{\"mac\":\"02-00-00-00-00-01\","
                + "\"name\":\"net\",\"capab\":\"[ESS]\",\"dbm\":-45,\"freq\":2412,\"elap_ts\":900}]}\n"
                + "2000\t[{\"mac\":\"02:00:00:00:00:02\",\"name\":\"net\",\"dbm\":-60,\"freq\":5180,\"seenago\":100,\"std\":2.5}]\n");
        WifiReplay replay = new WifiReplay(Uri.fromFile(recording));
        List<String> scans = new CopyOnWriteArrayList<>();
        // Each scan becomes one string of "mac,dBm" pairs joined by ";".
        WifiScanner.ScanCallback heard = signals -> scans.add(signals.stream().map(ApSignal::toPairString).collect(Collectors.joining(";")));
        assertTrue(replay.initiate(context, WifiScanner.ScanOptions.DEFAULT));
        replay.addScanCallback(heard);
        replay.startPeriodicScan();
        try {
            assertTrue(await(() -> scans.size() >= 2));
            // One access point per scan, in record order, whatever extra fields each record
            // carries.
            assertEquals(List.of("02:00:00:00:00:01,-45", "02:00:00:00:00:02,-60"), scans.subList(0, 2));
        } finally {
            replay.removeScanCallback(heard);
        }
    }

    @Test
    public void aSensorReplayWhosePipeCannotBeOpenedFailsToInitiate() throws Exception {
        File recording = new File(context.getCacheDir(), "4.dat");
        // The recording for sensor 4 holds one record of three values.
        Files.writeString(recording.toPath(), "1000\t{\"vals\":[0.1,0.2,9.8]}\n");
        // a folder stands where the pipe file goes
        File pipe = new File(context.getDir(context.getString(R.string.tmp_path), Context.MODE_PRIVATE), "4.pipe");
        // A folder that is not empty, so that a plain File.delete cannot clear the spot the pipe
        // needs.
        assertTrue(new File(pipe, "kept").mkdirs());
        assertFalse(new SensorDataReplayPipe(4, Uri.fromFile(recording)).initiate(context));
    }

    @Test
    public void theSatelliteReplayTakesTheCountInViewFromItsRows() throws Exception {
        // a trace whose satellite row holds svid 7, constellation, dB-Hz, 23 in view and its time
        TraceLoggerJNI.getInstance().initialized(context, "");
        // The file name ends in the session id that is set below.
        File trace = new File(context.getCacheDir(), "tracelog/000000000000_trace-satellites.csv");
        assertTrue(trace.getParentFile().mkdirs());
        // The row's timestamp is 50 after the trace logger's start.
        Files.writeString(trace.toPath(), (TraceLoggerJNI.getInstance().getStartTimestamp() + 50) + ",12,1,7,1,40.0,23,100\n");
        String session = LCLocationManagerImpl.sessionId;
        LCLocationManagerImpl.sessionId = "trace-satellites";
        // usingMockData is static like sessionId; both are set back in the finally.
        LCLocationManagerImpl.usingMockData = true;
        CellularManager cellular = new CellularManager();
        try {
            cellular.initiate(context, false);
            cellular.startScan();
            // 0 means the replayed row has not been read yet.
            assertTrue(await(() -> cellular.getSatelliteCount() != 0));
            assertEquals(23, cellular.getSatelliteCount());
        } finally {
            cellular.stopMock();
            LCLocationManagerImpl.usingMockData = false;
            LCLocationManagerImpl.sessionId = session;
        }
    }
}

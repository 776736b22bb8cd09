/*
 * Robolectric tests for the permission screens PermissionRequest and BluetoothPermissionActivity.
 * They check which runtime permissions each screen asks for and what it does with the answer: post
 * a DetectionEvent, open the background-location screen, open battery-optimisation settings, or
 * just finish. The test subscribes to the default EventBus to count DetectionEvent posts. open
 * launches a screen with its IS_BACKGROUND_PERMISSION extra, and started drains the intents that
 * screen has launched since the last call.
 */
package com.zenmeria.zeelosdk.lite.location.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.zenmeria.zeelosdk.lite.location.event.DetectionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    public final List<DetectionEvent> detections = new ArrayList<>();

    @Subscribe
    public void onDetection(DetectionEvent event) {
        detections.add(event);
    }

    @Before
    public void listen() {
        // This static flag blocks a second background request, as the third open in
        // backgroundLocationIsAskedOnceAndOnlyWithARationale shows. It is cleared here so no test
        // starts as if a request were already made.
        PermissionRequest.isRequestingBackgroundPermission = false;
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Changes the application's permission state in Robolectric, which is what the screens'
     * permission checks read.
     */
    private static void grant(boolean granted, String... permissions) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        }
    }

    private static <T extends Activity> T open(Class<T> screen, boolean background) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("IS_BACKGROUND_PERMISSION", background);
        // setup runs the activity through its launch lifecycle, so whatever the screen requests or
        // starts on launch has already happened when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screens started by the given one, less the system's permission dialog. */
    private static List<Intent> started(Activity screen) {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns. A second call to started
        // therefore sees only intents launched after the first.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            // A permission request is recorded as a started activity with this action, so it is
            // skipped here.
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                intents.add(next);
            }
        }
        return intents;
    }

    @Test
    public void grantedLocationStartsDetectionThenAsksForBackgroundAndBattery() {
        grant(false, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PermissionRequest screen = open(PermissionRequest.class, false);
        ShadowActivity shadow = shadowOf(screen);
        // Foreground location is asked with request code 1001002, fine and coarse together.
        assertEquals(1001002, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadow.getLastRequestedPermission().requestedPermissions);

        // When both are granted, one DetectionEvent is posted, the screen finishes and it opens
        // PermissionRequest again with the background flag true.
        screen.onRequestPermissionsResult(1001002, shadow.getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, detections.size());
        assertTrue(screen.isFinishing());
        Intent background = started(screen).get(0);
        assertEquals(PermissionRequest.class.getName(), background.getComponent().getClassName());
        assertTrue(background.getBooleanExtra("IS_BACKGROUND_PERMISSION", false));

        // The battery settings intent appears only after the looper advances 2 s, so it is posted
        // with a delay. The earlier intents were already drained, so it comes first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent battery = started(screen).get(0);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The settings intent targets this app through a "package:" URI built from its package
        // name.
        assertEquals("package:" + screen.getPackageName(), battery.getDataString());
    }

    @Test
    public void deniedOrExplainedLocationStartsNothing() {
        grant(false, Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionRequest screen = open(PermissionRequest.class, false);
        // A denial finishes the screen without starting anything.
        screen.onRequestPermissionsResult(1001002, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        assertEquals(0, started(screen).size());

        // When a rationale should be shown for fine location, the screen finishes on launch
        // without asking at all.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        screen = open(PermissionRequest.class, false);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertTrue(screen.isFinishing());
        assertEquals(0, detections.size());
    }

    @Test
    public void backgroundLocationIsAskedOnceAndOnlyWithARationale() {
        // With no rationale flagged, background location is never asked and the screen simply
        // finishes.
        grant(false, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PermissionRequest screen = open(PermissionRequest.class, true);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertTrue(screen.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        screen = open(PermissionRequest.class, true);
        // With a rationale, the first open asks using PMP_BACKGROUND_PERMISSIONS_REQUEST_LOCATION.
        // The next open, with the static flag now set, asks nothing.
        assertEquals(PermissionRequest.PMP_BACKGROUND_PERMISSIONS_REQUEST_LOCATION, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen = open(PermissionRequest.class, true);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bluetoothAnswerLeadsToTheLocationScreenOrToDetection() {
        grant(false, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothPermissionActivity screen = open(BluetoothPermissionActivity.class, false);
        ShadowActivity shadow = shadowOf(screen);
        // Bluetooth is asked with request code 7000001.
        assertEquals(7000001, shadow.getLastRequestedPermission().requestCode);
        // Bluetooth denied and fine location still denied leads on to the foreground
        // PermissionRequest screen, with no detection yet.
        screen.onRequestPermissionsResult(7000001, shadow.getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(PermissionRequest.class.getName(), started(screen).get(0).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(0, detections.size());

        // Once fine location is held, any Bluetooth answer, even an empty one, posts a
        // DetectionEvent and opens the background-location screen.
        grant(true, Manifest.permission.ACCESS_FINE_LOCATION);
        screen = open(BluetoothPermissionActivity.class, false);
        screen.onRequestPermissionsResult(7000001, new String[0], new int[0]);
        assertEquals(1, detections.size());
        assertTrue(started(screen).get(0).getBooleanExtra("IS_BACKGROUND_PERMISSION", false));

        // Bluetooth already granted: no request, straight on to the location check.
        grant(true, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        screen = open(BluetoothPermissionActivity.class, false);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // The count rises to 2, one for each of the last two opens.
        assertEquals(2, detections.size());
        assertTrue(screen.isFinishing());
    }
}

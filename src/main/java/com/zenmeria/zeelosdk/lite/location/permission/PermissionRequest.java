/*
 * Activity with no layout of its own that asks for location permissions in one of two modes,
 * chosen by the IS_BACKGROUND_PERMISSION extra. Foreground mode requests fine and coarse location.
 * If fine location is already held, it instead posts DetectionEvent, may schedule a delayed task,
 * and starts another PermissionRequest in background mode. onRequestPermissionsResult repeats that
 * grant path after the user answers. Background mode asks for background location at most once per
 * process, guarded by a static flag.
 */
package com.zenmeria.zeelosdk.lite.location.permission;

import tasks.DelayedCheckTask;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.zenmeria.zeelosdk.lite.location.event.DetectionEvent;

import org.greenrobot.eventbus.EventBus;

public class PermissionRequest extends Activity {
    public final static int PMP_BACKGROUND_PERMISSIONS_REQUEST_LOCATION = 90001000;
    public final static String PMP_PERMISSION_DID_CHANGED = "PMP_PERMISSION_DID_CHANGED";
    public boolean isBackgroundPermission = false;
    public static boolean isRequestingPermission = false;
    /**
     * Static, so it is shared by all instances for the life of the process. It is set true just
     * before the background request, and nothing here sets it back. Once true, it also stops
     * foreground mode from chaining another background launch.
     */
    public static boolean isRequestingBackgroundPermission = false;
    public boolean enableBatteryPermission = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isBackgroundPermission = getIntent().getBooleanExtra("IS_BACKGROUND_PERMISSION", false);
        enableBatteryPermission = getIntent().getBooleanExtra("IS_ENABLE_BATTERY_PERMISSION", true);
        if (isBackgroundPermission) {
            // A background-mode launch while a request is already flagged closes at once instead
            // of asking again.
            if(!isRequestingBackgroundPermission) {
                int locationCheckBackground = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                if (locationCheckBackground != PackageManager.PERMISSION_GRANTED) {
                    // Sends the request only when the rationale check returns true; otherwise the
                    // activity closes without asking.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        isRequestingBackgroundPermission = true;
                        requestPermissions(new String[]{
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        }, PMP_BACKGROUND_PERMISSIONS_REQUEST_LOCATION);
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            // check if location permission is already granted
            int locationCheckFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationCheckFine != PackageManager.PERMISSION_GRANTED) {
                // check if should show up dialog to explain the permission
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // A true rationale closes the activity without asking; only a false one leads
                    // to the fine and coarse request below. This is the reverse of the background
                    // branch.
                    finish();
                } else {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION

                    }, 1001002);
                }
            } else {
                // finish() only marks the activity for closing, so the grant steps below still run
                // in this call.
                finish();
                // location permission granted: start detection
                EventBus.getDefault().post(new DetectionEvent());
                if(enableBatteryPermission) {
                    new Handler().postDelayed(new DelayedCheckTask(21, this), 2000);
                }
                // Skips the chained background launch once a background request has been flagged.
                if (!isRequestingBackgroundPermission) {
                    int bgPermissionCheck = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (bgPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // if not granted, request background permission
                        Intent intent = new Intent(this, PermissionRequest.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("IS_BACKGROUND_PERMISSION", true);
                        intent.putExtra("IS_ENABLE_BATTERY_PERMISSION", enableBatteryPermission);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Closing first does not stop the rest of this method. Results for the background request
        // code do nothing beyond this call.
        finish();
        if (requestCode == 1001002) {
            // An empty grantResults array means the request was interrupted. Index 0 is fine
            // location, the first permission requested, so a coarse-only grant does not start
            // detection.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // location permission granted: start detection
                EventBus.getDefault().post(new DetectionEvent());
                if (enableBatteryPermission) {
                    new Handler().postDelayed(new DelayedCheckTask(21, this), 2000);
                }
                if (!isRequestingBackgroundPermission) {
                    int bgPermissionCheck = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (bgPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // if not granted, request background permission
                        Intent intent = new Intent(this, PermissionRequest.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("IS_BACKGROUND_PERMISSION", true);
                        intent.putExtra("IS_ENABLE_BATTERY_PERMISSION", enableBatteryPermission);
                        startActivity(intent);
                    }
                }
            }
        }
    }
}

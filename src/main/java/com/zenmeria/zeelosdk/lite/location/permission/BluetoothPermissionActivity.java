/*
 * Activity with no layout of its own that obtains Bluetooth scan and connect permissions, then
 * hands off to the location flow. When either Bluetooth permission is missing, onCreate requests
 * both, and onRequestPermissionsResult runs checkLocationPermission; when both are already held,
 * onCreate runs it directly. checkLocationPermission either launches PermissionRequest for fine
 * location, or posts DetectionEvent, may schedule a delayed task, and launches PermissionRequest
 * in background mode if background location is missing. Both branches end in finish().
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

public class BluetoothPermissionActivity extends Activity {

    public final int bluetoothRequestCode;
    public boolean enableBatteryPermission;

    public BluetoothPermissionActivity() {
        bluetoothRequestCode = 7000001;
        enableBatteryPermission = true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as true, so the delayed task is scheduled unless the caller
        // passes false.
        enableBatteryPermission = getIntent().getBooleanExtra("IS_ENABLE_BATTERY_PERMISSION", true);
        int bluetoothScan = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
        int bluetoothConnect = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
        // A request is made if either permission is denied, and the location check follows its
        // result. With both already granted, the location check runs now.
        if (bluetoothScan == PackageManager.PERMISSION_DENIED || bluetoothConnect == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, bluetoothRequestCode);
        } else {
            checkLocationPermission();
            finish();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is never read, so the location step runs even when Bluetooth was refused.
        // Any other request code only closes the activity.
        if (requestCode == bluetoothRequestCode) {
            checkLocationPermission();
        }
        finish();
    }

    public final void checkLocationPermission() {
        int locationCheckFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationCheckFine != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, PermissionRequest.class);
            intent.putExtra("IS_ENABLE_BATTERY_PERMISSION", enableBatteryPermission);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // location permission granted: start detection
            EventBus.getDefault().post(new DetectionEvent());
            if(enableBatteryPermission) {
                // A Handler built with no argument binds to the calling thread's looper (the main
                // thread here) and runs the task 2000 ms later.
                new Handler().postDelayed(new DelayedCheckTask(20, this), 2000);
            }
            // Reached only when fine location is already held, so the background launch always
            // comes after the foreground grant.
            int locationCheckBackground = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (locationCheckBackground != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, PermissionRequest.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("IS_BACKGROUND_PERMISSION", true);
                intent.putExtra("IS_ENABLE_BATTERY_PERMISSION", enableBatteryPermission);
                startActivity(intent);
            }
        }
    }
}

/*
 * Turns motion sensor events into a heading and orientation angles, and reports the heading to a
 * map activity's web view as a javascript: call. The constructor registers either the rotation
 * vector sensor or, when that sensor is absent, the accelerometer and magnetometer.
 * onSensorChanged routes each event by sensor type: accelerometer and magnetometer readings are
 * smoothed and then combined by updateOrientation, while rotation vector and game rotation vector
 * events update rotationMatrix, quaternion and orientation directly. Both routes write the shared
 * azimuth, and the heading is posted only while listener is set.
 */
package app.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.util.Log;

import com.zenmeria.zeelosdk.lite.mapui.view.MeldeliaMapActivity;

import runnables.ActionRunnable;

public final class MotionManager implements SensorEventListener {
    public static MotionManager instance;
    /**
     * When null, heading updates only set azimuth and nothing is posted to the activity.
     */
    public MeldeliaMapActivity.OrientationListener listener;
    /**
     * Replaced by a new array on each rotation event rather than filled in place, so a caller
     * holding an earlier reference keeps the earlier values.
     */
    public float[] rotationMatrix = new float[16];
    /**
     * Filled in w, x, y, z order from the three components in gravity, with w derived from them.
     */
    public final float[] quaternion = new float[4];
    /**
     * Holds the first three values of the latest rotation vector or game rotation vector event,
     * which feed quaternion.
     */
    public final float[] gravity = new float[3];
    /**
     * Azimuth, pitch and roll in radians, negated from getOrientation; on the rotation vector
     * route index 0 is then replaced by the normalized heading.
     */
    public final float[] orientation = new float[3];
    /**
     * Both filtered arrays start at zero, so a steady reading has reached only about 64% of its
     * value after 50 samples (1 - 0.98^50).
     */
    public final float[] accelValues = new float[3];
    public final float[] magnetValues = new float[3];
    public final float[] rotationR = new float[16];
    public final float[] inclinationR = new float[16];
    public final float[] orientationAngles = new float[3];
    /**
     * Heading in degrees: whole degrees from -180 to 180 on the accelerometer route, and 0 up to
     * but excluding 360 on the rotation vector route.
     */
    public float azimuth;

    public MotionManager(MeldeliaMapActivity activity) {
        System.currentTimeMillis();
        this.azimuth = 0.0f;
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A period of 10000 microseconds asks for about 100 samples per second.
        Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (defaultSensor != null) {
            sensorManager.registerListener(this, defaultSensor, 10000);
        } else {
            // No rotation vector sensor: fall back to accelerometer and magnetometer
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 10000);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 10000);
        }
        // Starts rotationMatrix as identity, so a reader before the first rotation event sees no
        // rotation.
        float[] identity = this.rotationMatrix;
        identity[0] = 1.0f;
        identity[5] = 1.0f;
        identity[10] = 1.0f;
        identity[15] = 1.0f;
    }

    public final void updateOrientation() {
        SensorManager.getRotationMatrix(this.rotationR, this.inclinationR, this.accelValues, this.magnetValues);
        float[] remapped = new float[16];
        // This remap suits a device held upright rather than flat.
        SensorManager.remapCoordinateSystem(this.rotationR, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
        float[] angles = this.orientationAngles;
        SensorManager.getOrientation(remapped, angles);
        SensorManager.getInclination(this.inclinationR);
        // 57.29578 is degrees per radian, so an azimuth of 1.0 rad becomes 57.29578 and rounds to
        // 57.
        this.azimuth = (float) Math.round(angles[0] * 57.29578f);
        MeldeliaMapActivity.OrientationListener orientationListener = this.listener;
        if (orientationListener != null) {
            // Math.round gives a long that is widened to double, so the posted text reads like
            // jsBeaconOrientationUpdate('57.0').
            double round = Math.round(angles[0] * 57.29578f);
            MeldeliaMapActivity meldeliaMapActivity = orientationListener.activity;
            StringBuffer stringBuffer = new StringBuffer("javascript:jsBeaconOrientationUpdate('");
            stringBuffer.append(round);
            stringBuffer.append("')");
            meldeliaMapActivity.webView.post(new ActionRunnable(17, meldeliaMapActivity, stringBuffer, false));
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d("MotionManager", "onAccuracyChanged");
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;
        int type = sensorEvent.sensor.getType();
        // Other types are ignored.
        if (type != Sensor.TYPE_ACCELEROMETER) {
            if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                // Low-pass filter on the magnetometer readings
                for (int index = 0; index < 3; index++) {
                    // Each step keeps 98% of the old value and adds about 2% of the new one; an
                    // old value of 0 and a reading of 10 give 0.2.
                    magnetValues[index] = (magnetValues[index] * 0.98f) + (sensorEvent.values[index] * 0.019999981f);
                }
                updateOrientation();
                return;
            } else if (type != Sensor.TYPE_ROTATION_VECTOR) {
                if (type != Sensor.TYPE_GAME_ROTATION_VECTOR) {
                    return;
                }
                // Game rotation vector route: the heading comes from the quaternion, and azimuth
                // and listener are left alone.
                float[] vector = this.gravity;
                vector[0] = values[0];
                vector[1] = values[1];
                vector[2] = values[2];
                float[] matrix = new float[16];
                SensorManager.getRotationMatrixFromVector(matrix, values);
                float[] remapped = new float[16];
                SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, remapped);
                if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                    Matrix.rotateM(remapped, 0, -this.azimuth, 0.0f, 0.0f, 1.0f);
                }
                SensorManager.getQuaternionFromVector(this.quaternion, this.gravity);
                this.rotationMatrix = remapped;
                float[] q = new float[4];
                SensorManager.getQuaternionFromVector(q, sensorEvent.values);
                float x = q[1];
                float y = q[2];
                float z = q[3];
                // getQuaternionFromVector writes w first, so q[0] is w and q[1] to q[3] are x, y
                // and z.
                float w = q[0];
                float ww = w * w;
                float xx = x * x;
                float yy = y * y;
                float zz = z * z;
                Math.atan2((w * x + y * z) * 2.0d, ww - xx - yy + zz);
                Math.asin((x * z - w * y) * -2.0d);
                // Yaw about the z axis; a pure 90° z rotation (w = z ≈ 0.7071, x = y = 0) gives
                // atan2(1, 0) = π/2, stored below as -π/2.
                double yaw = Math.atan2((w * z + x * y) * 2.0d, ww + xx - yy - zz);
                float[] target = this.orientation;
                target[0] = (float) -yaw;
                float[] angles = new float[3];
                // Pitch and roll come from the unremapped matrix, not from the one stored in
                // rotationMatrix.
                SensorManager.getOrientation(matrix, angles);
                target[1] = -angles[1];
                target[2] = -angles[2];
            } else {
                float[] matrix = new float[16];
                SensorManager.getRotationMatrixFromVector(matrix, values);
                float[] remapped = new float[16];
                SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
                float[] vector = this.gravity;
                vector[0] = values[0];
                vector[1] = values[1];
                vector[2] = values[2];
                this.rotationMatrix = remapped;
                SensorManager.getQuaternionFromVector(this.quaternion, vector);
                float[] angles = new float[3];
                SensorManager.getOrientation(matrix, angles);
                float pitch;
                // The three orientation writes are made together under the lock on this object.
                synchronized (this) {
                    float[] target = this.orientation;
                    target[0] = -angles[0];
                    pitch = target[1] = -angles[1];
                    target[2] = -angles[2];
                }
                float[] tilted = new float[16];
                // pitch is the negated getOrientation pitch; angles[1] = -0.8 rad gives 0.8 rad ≈
                // 45.8°, so the heading is taken from the matrix remapped for an upright device,
                // while below 40° the unremapped matrix is used.
                if (Math.toDegrees(pitch) >= 40.0d) {
                    SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, tilted);
                    matrix = tilted;
                }
                angles[0] = 0.0f;
                angles[1] = 0.0f;
                angles[2] = 0.0f;
                SensorManager.getOrientation(matrix, angles);
                // Adding 360 before the modulo moves the -180 to 180 range into 0 up to 360: -90
                // becomes 270, and 30 becomes 390 and then 30.
                double degrees = (float) (Math.toDegrees(angles[0]) + 360.0d) % 360.0d;
                this.azimuth = (float) degrees;
                MeldeliaMapActivity.OrientationListener orientationListener = this.listener;
                if (orientationListener != null) {
                    MeldeliaMapActivity meldeliaMapActivity = orientationListener.activity;
                    StringBuffer stringBuffer = new StringBuffer("javascript:jsBeaconOrientationUpdate('");
                    // Unlike updateOrientation, the value is not rounded here, so the posted text
                    // can carry a fraction.
                    stringBuffer.append(degrees);
                    stringBuffer.append("')");
                    meldeliaMapActivity.webView.post(new ActionRunnable(17, meldeliaMapActivity, stringBuffer, false));
                }
                synchronized (this) {
                    // Replaces the negated azimuth written above with the normalized heading in
                    // radians, without the sign flip; 270° becomes about 4.712.
                    this.orientation[0] = (float) Math.toRadians(degrees);
                }
                return;
            }
        } else {
            // Low-pass filter on the accelerometer readings
            for (int index = 0; index < 3; index++) {
                accelValues[index] = (accelValues[index] * 0.98f) + (sensorEvent.values[index] * 0.019999981f);
            }
            updateOrientation();
        }
    }
}

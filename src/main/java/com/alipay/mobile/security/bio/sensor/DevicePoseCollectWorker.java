/*
 * Derives device orientation from the latest accelerometer and magnetometer readings and publishes
 * it in degrees as a "yaw,pitch,roll" string in the inherited currentSensorValue. Each event is
 * handled in a runnable posted through Tools.runOnIOThread. It overwrites the matching stored
 * reading, recomputes the rotation matrix and the azimuth, pitch and roll angles, then notifies
 * the timestamp listener. The two readings persist between events, so each result combines the
 * newest value of one sensor with the last value of the other.
 */
package com.alipay.mobile.security.bio.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.alipay.mobile.security.bio.utils.Tools;

public class DevicePoseCollectWorker extends ExtInfoSensorBaseCollectWorker {
    private final float[] accelerometerReading = new float[3];
    private final float[] magnetometerReading = new float[3];
    /**
     * Reused on every event, first as the output of getRotationMatrix and then as the input of
     * getOrientation.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];
    private float yaw;
    private float pitch;
    private float roll;

    public DevicePoseCollectWorker(SensorManager sensorManager, SensorCollectors.SensorType type, int maxCacheSize) {
        super(sensorManager, type, maxCacheSize);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The platform reuses the event once this returns, so its type and values are copied now.
        final int type = event.sensor.getType();
        final float[] values = event.values.clone();
        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                // An event of any other type changes neither reading but still recomputes and
                // republishes the angles.
                if (type == Sensor.TYPE_ACCELEROMETER) {
                    System.arraycopy(values, 0, accelerometerReading,
                            0, accelerometerReading.length);
                } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                    System.arraycopy(values, 0, magnetometerReading,
                            0, magnetometerReading.length);
                }
                // Update rotation matrix, which is needed to update orientation angles.
                SensorManager.getRotationMatrix(rotationMatrix, null,
                        accelerometerReading, magnetometerReading);


                SensorManager.getOrientation(rotationMatrix, orientationAngles);

                // getOrientation yields radians; for example 1.5708 in orientationAngles[0]
                // becomes a yaw of about 90.0.
                yaw = (float) Math.toDegrees(orientationAngles[0]);
                pitch = (float) Math.toDegrees(orientationAngles[1]);
                roll = (float) Math.toDegrees(orientationAngles[2]);

                // Built whole before it is stored, so a reader never sees a partial value.
                currentSensorValue = String.valueOf(yaw)
                        .concat(",").concat(String.valueOf(pitch)).concat(",")
                        .concat(String.valueOf(roll));
                if (getTimestampListener() != null) {
                    getTimestampListener().onTimestampSensorChanged();
                }
            }
        });
    }
}

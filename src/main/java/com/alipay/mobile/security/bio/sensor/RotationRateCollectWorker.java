package com.alipay.mobile.security.bio.sensor;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.alipay.mobile.security.bio.utils.Tools;

/**
 * Reports gyroscope rates converted from rad/s to degrees per second.
 */
public class RotationRateCollectWorker extends ExtInfoSensorBaseCollectWorker {
    public RotationRateCollectWorker(SensorManager sensorManager, SensorCollectors.SensorType type, int maxCacheSize) {
        super(sensorManager, type, maxCacheSize);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The platform reuses the event once this returns, so its values are copied now.
        final float[] values = event.values.clone();
        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                // The three values are written in r,y,p order, that is axes 2, 0, 1, and not in
                // the order they are read.
                // Example: 3.1416 rad/s becomes about 180.0 deg/s.
                double y = Math.toDegrees(values[0]);
                double p = Math.toDegrees(values[1]);
                double r = Math.toDegrees(values[2]);

                // Built whole before it is stored, so a reader never sees a partial value.
                currentSensorValue = String.valueOf(r)
                        .concat(",").concat(String.valueOf(y)).concat(",")
                        .concat(String.valueOf(p));
                if (getTimestampListener() != null) {
                    getTimestampListener().onTimestampSensorChanged();
                }
            }
        });
    }
}

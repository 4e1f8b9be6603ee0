/*
 * Listens to one or more Android sensors described by a SensorType and keeps the latest reading as
 * a comma-separated string for a collector to sample. The constructor resolves the default sensor
 * for each sub-type into parallel entity, name and type arrays. start registers this one listener
 * for all of them, stop unregisters them, and destroy also clears the entries so isLive turns
 * false. Each event is copied and turned into "x,y,z" in a posted runnable, after which the
 * optional TimestampListener is told, letting a collector append every worker's current value to
 * its cache.
 */
package com.alipay.mobile.security.bio.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.mobile.security.bio.utils.Tools;

import java.util.ArrayList;

public class ExtInfoSensorBaseCollectWorker implements SensorEventListener {
    /**
     * Passed to registerListener as a sampling period in microseconds: 20000 µs is 20 ms, a
     * requested rate of about 50 events a second.
     */
    private static final int SENSOR_RATEUS = 20000;
    /**
     * Filled by the collector through getSensorValueCache, which hands out this same list rather
     * than a copy.
     */
    private ArrayList<String> mSensorValueCache = new ArrayList();
    String[] mSensorName;
    int[] mSensorType;
    private Sensor[] mSensorEntity;
    private int mAlias;
    String mCustomName;
    private SensorManager mSensorManager;
    private TimestampListener mTimestampListener;
    /**
     * Written inside posted runnables by onSensorChanged or a subclass; stays null until the first
     * event has been handled.
     */
    String currentSensorValue;

    public ExtInfoSensorBaseCollectWorker(SensorManager sensorManager, SensorCollectors.SensorType type, int maxCacheSize) {
        // With a null manager or type no field is set, so start, stop and destroy do nothing.
        if(sensorManager != null && type != null) {
            mAlias = type.getAlias();
            mCustomName =type.getSensorName();
            mSensorManager = sensorManager;
            int i;
            SensorCollectors.SensorType[] types = type.getTypes();
            if(types == null) {
                types = new SensorCollectors.SensorType[] {type};
            }
            this.mSensorEntity = new Sensor[types.length];
            this.mSensorName = new String[types.length];
            this.mSensorType = new int[types.length];

            for(i = 0; i < types.length; ++i) {
                this.mSensorEntity[i] = sensorManager.getDefaultSensor(types[i].getSensorType());
                this.mSensorName[i] = types[i].getSensorName();
                this.mSensorType[i] = types[i].getSensorType();
                // The first sub-type with no default sensor ends the constructor: later slots stay
                // null, so isLive returns false and the collector ignores this worker.
                if(this.mSensorEntity[i] == null) {
                    BioLog.i("SensorCollectWorker: " + types[i].getSensorName() + " 注册失败.［" + System.currentTimeMillis() + "]");

                    for(int j = 0; j < i; ++j) {
                        this.mSensorManager.unregisterListener(this, this.mSensorEntity[j]);
                    }
                    return;
                }

                BioLog.i("SensorCollectWorker: " + types[i].getSensorName() + " 注册成功.［" + System.currentTimeMillis() + "]");
            }

            return;
        }
    }

    public TimestampListener getTimestampListener() {
        return mTimestampListener;
    }

    public void setTimestampListener(TimestampListener mTimestampListener) {
        this.mTimestampListener = mTimestampListener;
    }

    public void start() {
        if(mSensorManager != null) {
            for(int i = 0; i < this.mSensorEntity.length; ++i) {
                // One listener object serves every sensor, so events from all of them reach the
                // same onSensorChanged and overwrite the same currentSensorValue.
                this.mSensorManager.registerListener(this, this.mSensorEntity[i], SENSOR_RATEUS);
                BioLog.i("SensorCollectWorker: " + mCustomName + " : " + this.mSensorName[i] + " 开始采集数据.［" + System.currentTimeMillis() + "]");
            }

        }
    }

    public void destroy() {
        if(mSensorManager != null) {
            for(int i = 0; i < this.mSensorEntity.length; ++i) {
                try {
                    mSensorManager.unregisterListener(this, this.mSensorEntity[i]);
                } catch (Throwable throwable) {
                    BioLog.e(throwable);
                }
                // Clearing the entry makes isLive false from now on, so the collector stops
                // appending to this cache and SensorDataCache skips it.
                this.mSensorEntity[i] = null;
            }

            BioLog.i("SensorCollectWorker: " + mCustomName + " 停止采集数据.［" + System.currentTimeMillis() + "]");
        }
    }


    /**
     * Unlike destroy, keeps the sensor entries, so isLive stays true and start can register them
     * again.
     */
    public void stop() {
        if(mSensorManager != null) {
            for(int i = 0; i < this.mSensorEntity.length; ++i) {
                try {
                    mSensorManager.unregisterListener(this, this.mSensorEntity[i]);
                } catch (Throwable throwable) {
                    BioLog.e(throwable);
                }
            }

            BioLog.i("SensorCollectWorker: " + mCustomName + " 停止采集数据.［" + System.currentTimeMillis() + "]");
        }
    }

    public ArrayList<String> getSensorValueCache() {
        return this.mSensorValueCache;
    }

    public int getAlias() {
        return this.mAlias;
    }

    public String getCurrentSensorValue() {
        return currentSensorValue;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The platform reuses the event once this returns, so its values are copied now.
        final float[] values = event != null && event.values != null ? event.values.clone() : null;
        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                // Assumes at least three values per event; a shorter array throws, the exception
                // is printed, and currentSensorValue is set to "". A reader sees the old or the
                // new value, never an empty one in between.
                if(values != null) {
                    try {
                        // Example: values {0.5, 9.8, 1.2} give "0.5,9.8,1.2"; any values past the
                        // third are dropped.
                        float x = values[0];
                        float y = values[1];
                        float z = values[2];
                        currentSensorValue = String.valueOf(x)
                        .concat(",").concat(String.valueOf(y)).concat(",")
                        .concat(String.valueOf(z));
                    } catch (Throwable e) {
                        currentSensorValue = "";
                        e.printStackTrace();
                    }

                    // Notified after every non-null event, even when the value has just been set
                    // to "", and from inside the posted runnable.
                    if(mTimestampListener != null) {
                        mTimestampListener.onTimestampSensorChanged();
                    }
                }
            }
        });

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * True only when every slot holds a sensor; a failed lookup in the constructor or a destroy
     * call makes it false.
     */
    public boolean isLive() {
        for(int i = 0; i < mSensorEntity.length; ++i) {
            if(this.mSensorEntity[i] == null) {
                return false;
            }
        }

        return true;
    }

}

/*
 * Builds one worker per requested sensor type, using the pose and rotation-rate subclasses where
 * they apply, and makes the first live worker the clock. Each time that worker handles an event it
 * calls onTimestampSensorChanged. That call appends every live worker's current value, with one
 * shared wall-clock time, to that worker's cache, so all caches grow together at the trigger's
 * rate. Callers start, then stop or destroy, and read the caches afterwards through getListeners.
 */
package com.alipay.mobile.security.bio.sensor;

import android.content.Context;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public class SensorCacheCollector implements TimestampListener {
    private SensorCollectors.SensorType[] mSensorTypes;
    private Context mContext;
    private List<ExtInfoSensorBaseCollectWorker> mListeners = new ArrayList<>();
    private ExtInfoSensorBaseCollectWorker mTimestampWorker;
    /**
     * Per-worker cache limit; the first worker found at it stops collection for all.
     */
    private static final int MAX_SENSOR_ITEM_CNT = 2000;

    public SensorCacheCollector(SensorCollectors.SensorType[] mSensorTypes, Context mContext) {
        this.mSensorTypes = mSensorTypes;
        this.mContext = mContext;
        //初始化所有的传感器监听
        final SensorManager sensorManager =
                (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        for (SensorCollectors.SensorType sensorType : mSensorTypes) {
            if (sensorType == SensorCollectors.SensorType.DEVICEPOSE) {
                mListeners.add(new DevicePoseCollectWorker(sensorManager, sensorType, MAX_SENSOR_ITEM_CNT));
            } else if (sensorType == SensorCollectors.SensorType.GYROSCOPE) {
                mListeners.add(new RotationRateCollectWorker(sensorManager, sensorType, MAX_SENSOR_ITEM_CNT));
            } else  {
                mListeners.add(new ExtInfoSensorBaseCollectWorker(sensorManager, sensorType, MAX_SENSOR_ITEM_CNT));
            }
        }
        // 选取第一个可以用的传感器作为触发器
        for (ExtInfoSensorBaseCollectWorker worker : mListeners) {
            // If no worker is live, no listener is set and nothing is ever appended.
            if (worker.isLive()) {
                worker.setTimestampListener(this);
                mTimestampWorker = worker;
                break;
            }
        }

    }


    public void startCacheCollector() {

        for (ExtInfoSensorBaseCollectWorker worker : mListeners) {
            worker.start();
        }

    }

    public void destroyCacheCollector() {
        stopCacheCollector();
        for (ExtInfoSensorBaseCollectWorker worker : mListeners) {
            worker.destroy();
        }
    }

    public void stopCacheCollector() {

        if (mTimestampWorker != null) {
            // Detached first, so runnables still waiting to run find no listener and append
            // nothing more.
            mTimestampWorker.setTimestampListener(null);
        }

        for (ExtInfoSensorBaseCollectWorker worker : mListeners) {
            worker.stop();
        }

    }

    public List<ExtInfoSensorBaseCollectWorker> getListeners() {
        return mListeners;
    }

    @Override
    public void onTimestampSensorChanged() {
        // 所有的传感器数据都以该时间组织在一起
        long timestamp = System.currentTimeMillis();
        for (ExtInfoSensorBaseCollectWorker worker : mListeners) {
            // A full cache stops collection, yet the loop goes on and still appends to workers
            // below the limit during this pass.
            if (worker.getSensorValueCache().size() >= MAX_SENSOR_ITEM_CNT) {
                stopCacheCollector();
            } else {
                if (worker.isLive()) {
                    try {
                        // Example: value "0.5,9.8,1.2" at 1000 ms stores "0.5,9.8,1.2,1000"; a
                        // null or empty value gives an entry with two fields, which
                        // SensorDataCache drops.
                        worker.getSensorValueCache().add(worker.getCurrentSensorValue() + "," + timestamp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }


}

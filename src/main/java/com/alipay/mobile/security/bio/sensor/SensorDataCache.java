/*
 * Turns the collectors' caches of "a,b,c,time" strings into a nested map of per-axis string lists.
 * addSensorItem snapshots each live worker's cache under its alias: accelerometer, gyroscope and
 * linear acceleration go to the motion map, alias 201 goes to the orientation list, and others are
 * dropped. toSensorDataMap then parses them through SensorValues, rounding numbers to at most four
 * decimals and turning times into offsets from the first entry. It lays the results out as
 * deviceOrientation and deviceMotion entries.
 */
package com.alipay.mobile.security.bio.sensor;

import android.hardware.Sensor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SensorDataCache {
    private ArrayList<String> mDeviceOrientation = new ArrayList<>();
    private HashMap<Integer, ArrayList<String>> mDeviceMotion = new HashMap<>();
    /**
     * Locale.ROOT keeps the dot as the decimal separator on any device; "#.####" keeps up to four
     * fraction digits without trailing zeros, so 1.234567 gives "1.2346" and 2.50 gives "2.5".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT));

    public void addSensorItem(ArrayList<String> sensorStringList, int sensorType){
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_GYROSCOPE:
            // Copied, so appends the workers make later don't change this snapshot; a repeat call
            // for the same type replaces the earlier list.
            case Sensor.TYPE_LINEAR_ACCELERATION: mDeviceMotion.put(sensorType, new ArrayList<String>(sensorStringList)); break;
            case 201:
                mDeviceOrientation = new ArrayList<String>(sensorStringList); break;
            default:
        }

    }

    public void addSensorItem(List<ExtInfoSensorBaseCollectWorker> workers){
        for (ExtInfoSensorBaseCollectWorker worker: workers) {
            if (worker.isLive()) {
                // The alias, not the Android sensor type, selects the slot; workers that are not
                // live are skipped.
                addSensorItem(worker.getSensorValueCache(), worker.getAlias());
            }
        }

    }

    /**
     * Splits entries into parallel x, y, z and optional t lists; a null entry or one without
     * exactly four fields is skipped, so x, y and z stay the same length.
     */
    class SensorValues {
        private List<String> x = new LinkedList<>();
        private List<String> y = new LinkedList<>();
        private List<String> z = new LinkedList<>();
        private List<String> t = new LinkedList<>();

        public SensorValues(ArrayList<String> cache, boolean needTime){
            if (cache !=null && cache.size() != 0) {
                for (String sensorItem : cache) {
                    if ( sensorItem == null ) {
                        continue;
                    }
                    String[] sensorItemArray = sensorItem.split(",");
                    if (sensorItemArray.length != 4) {
                        continue;
                    }
                    x.add(formatDecimal(sensorItemArray[0]));
                    y.add(formatDecimal(sensorItemArray[1]));
                    z.add(formatDecimal(sensorItemArray[2]));
                    // 第一个时间作为基准做差值处理
                    if (needTime) {
                        // The first time is kept as read and later ones become offsets from it:
                        // times 1000, 1020, 1045 give "1000", "20", "45".
                        if (t.isEmpty()) {
                            t.add(sensorItemArray[3]);
                        } else {

                            t.add(getTimeDiff(sensorItemArray[3], t.get(0)));
                        }
                    }

                }
            }

        }
    }

    class DeviceMotion {
        private int[] sensorTypes = new int[]{
                Sensor.TYPE_LINEAR_ACCELERATION,
                Sensor.TYPE_ACCELEROMETER,
                Sensor.TYPE_GYROSCOPE
        };
        private HashMap<Integer, SensorValues> deviceMotionValues = new HashMap<>();
        private boolean needTime = true;
        //通过第一个有采集到的数据的传感器取得时间信息
        private List<String> timestamp = new ArrayList<>();

        public DeviceMotion(HashMap<Integer, ArrayList<String>> sensorCache) {
            // Only the three motion types are parsed; the HashMap's key order is unspecified, so
            // which of them supplies the timestamps can vary.
            for (Integer key : sensorCache.keySet()) {
                for (int sensorType: sensorTypes) {
                    if (key == sensorType) {
                        SensorValues sensorValues = new SensorValues(sensorCache.get(key), needTime);
                        deviceMotionValues.put(key, sensorValues);
                        // The first sensor with times donates its t list; needTime false then
                        // stops later sensors from building their own.
                        if (timestamp.size() == 0 && sensorValues.t.size() != 0) {
                            timestamp = sensorValues.t;
                            needTime = false;
                        }
                        break;
                    }
                }
            }
            // Missing types get empty lists, so toSensorDataMap can read all three without a null
            // check.
            for (int sensorType : sensorTypes) {
                if (!deviceMotionValues.containsKey(sensorType)) {
                    SensorValues emptyValues = new SensorValues(null, false);
                    deviceMotionValues.put(sensorType, emptyValues);
                }
            }

        }

    }
    class DeviceOrientation {

        private SensorValues deviceOrientationValues;

        public DeviceOrientation(ArrayList<String> cache) {
            // Starts with empty lists for a null or empty cache, so the orientation keys always
            // map to lists.
            deviceOrientationValues = new SensorValues(null,false);
            if (cache != null && cache.size() != 0) {
                deviceOrientationValues = new SensorValues(cache,true);
            }
        }
    }


    public LinkedHashMap<String, Object> toSensorDataMap() {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();

            DeviceOrientation deviceOrientation = new DeviceOrientation(mDeviceOrientation);
            DeviceMotion deviceMotion = new DeviceMotion(mDeviceMotion);

            // A plain HashMap, so the order of alpha, beta, gamma and timestamp is unspecified,
            // while the outer LinkedHashMaps keep insertion order.
            HashMap<String, Object> deviceOrientationMap = new HashMap<>();
            deviceOrientationMap.put("alpha", deviceOrientation.deviceOrientationValues.x);
            deviceOrientationMap.put("beta", deviceOrientation.deviceOrientationValues.y);
            deviceOrientationMap.put("gamma", deviceOrientation.deviceOrientationValues.z);
            deviceOrientationMap.put("timestamp", deviceOrientation.deviceOrientationValues.t);

            map.put("deviceOrientation", deviceOrientationMap);

            LinkedHashMap<String, Object> deviceMotionMap = new LinkedHashMap<>();
            HashMap<Integer, SensorValues> sensorValuesHashMap = deviceMotion.deviceMotionValues;

            HashMap<String, Object> accelerationMap = new HashMap<>(); // 加速度
            // acceleration comes from linear acceleration and accelerationIncludingGravity from
            // the accelerometer; the lists are put in as they are, not copied.
            accelerationMap.put("x", sensorValuesHashMap.get(Sensor.TYPE_LINEAR_ACCELERATION).x);
            accelerationMap.put("y", sensorValuesHashMap.get(Sensor.TYPE_LINEAR_ACCELERATION).y);
            accelerationMap.put("z", sensorValuesHashMap.get(Sensor.TYPE_LINEAR_ACCELERATION).z);

            HashMap<String, Object> accelerationIncludingGravityMap = new HashMap<>(); // 有重力的加速度
            accelerationIncludingGravityMap.put("x", sensorValuesHashMap.get(Sensor.TYPE_ACCELEROMETER).x);
            accelerationIncludingGravityMap.put("y", sensorValuesHashMap.get(Sensor.TYPE_ACCELEROMETER).y);
            accelerationIncludingGravityMap.put("z", sensorValuesHashMap.get(Sensor.TYPE_ACCELEROMETER).z);

            HashMap<String, Object> rotationRateMap = new HashMap<>(); // 旋转率
            rotationRateMap.put("alpha", sensorValuesHashMap.get(Sensor.TYPE_GYROSCOPE).x);
            rotationRateMap.put("beta", sensorValuesHashMap.get(Sensor.TYPE_GYROSCOPE).y);
            rotationRateMap.put("gamma", sensorValuesHashMap.get(Sensor.TYPE_GYROSCOPE).z);

            deviceMotionMap.put("acceleration", accelerationMap);
            deviceMotionMap.put("accelerationIncludingGravity", accelerationIncludingGravityMap);
            deviceMotionMap.put("rotationRate", rotationRateMap);
            deviceMotionMap.put("timestamp", deviceMotion.timestamp);

            map.put("deviceMotion", deviceMotionMap);
            return map;

    }
    public String getTimeDiff(String time, String base) {
        try {
            // Returns null for an unparseable value, and that null is still added to the time
            // list.
            long timeDiff = Long.parseLong(time) - Long.parseLong(base);
            return String.valueOf(timeDiff);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String formatDecimal(String decimal) {
        double value = 0;
        try {
            value = Double.parseDouble(decimal);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // An unparseable field becomes "-1" rather than dropping the entry, so the lists stay
            // aligned.
            return "-1";
        }
        return decimalFormat.format(value);
    }
}

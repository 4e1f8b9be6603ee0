package com.alipay.mobile.security.bio.sensor;

import android.hardware.Sensor;

/**
 * The sensors that can be collected.
 */
public class SensorCollectors {
    /**
     * A sensor, or a group of them (device pose: accelerometer and magnetometer), with its alias in
     * the sensor data map (the Android type for a single sensor) and its name.
     */
    public enum SensorType {
        ACCELEROMETER(Sensor.TYPE_ACCELEROMETER, "accelerometer"),
        MAGNETIC_FIELD(Sensor.TYPE_MAGNETIC_FIELD, "magneticField"),
        GYROSCOPE(Sensor.TYPE_GYROSCOPE, "gyroscope"),
        LINEAR_ACCELERATION(Sensor.TYPE_LINEAR_ACCELERATION, "linearAcceleration"),
        /**
         * A group's alias only keys it in the sensor data map. getSensorType also returns it, so
         * check getTypes first.
         */
        DEVICEPOSE(201, "devicePose", ACCELEROMETER, MAGNETIC_FIELD);

        private final int alias;
        private final String name;
        private final SensorType[] types;

        SensorType(int alias, String name, SensorType... types) {
            this.alias = alias;
            this.name = name;
            // An empty varargs array is stored as null, so getTypes is null exactly for single
            // sensors.
            this.types = types.length == 0 ? null : types;
        }

        public int getAlias() {
            return alias;
        }

        public String getSensorName() {
            return name;
        }

        /** The sensors of a group, or null for a single sensor. */
        public SensorType[] getTypes() {
            return types;
        }

        /** The Android Sensor.TYPE_* of a single sensor. */
        public int getSensorType() {
            // The same value as getAlias; for a group it is not an Android sensor type.
            return alias;
        }
    }
}

package com.alipay.mobile.security.bio.sensor;

/**
 * Told on each event of the clock sensor, when every sensor's latest value is to be recorded.
 */
public interface TimestampListener {
    /**
     * Called once per clock-sensor event, not on events of the other sensors.
     */
    void onTimestampSensorChanged();
}

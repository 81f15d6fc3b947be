/*
 * Detects shakes from the default accelerometer and calls the listener when a decaying sum of
 * changes in acceleration magnitude goes above 10. start registers the listener once and stop
 * unregisters it. Each sensor event updates the magnitude, the difference from the previous
 * reading and the running sum.
 */
package com.alvolor.helpchatter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    private final ShakeListener listener;
    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * These are reset in start to Earth's gravity, so the first reading from a device at rest
     * gives a difference near zero.
     */
    private float smoothedDelta;
    private float currentMagnitude;
    private float previousMagnitude;

    public interface ShakeListener {
        void onShake();
    }

    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    public void stop() {
        if (sensor != null && sensorManager != null) {
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
            sensor = null;
        }
    }

    public boolean start(SensorManager sensorManager) {
        // An already started detector returns true without registering a second time.
        if (sensor != null) {
            return true;
        }

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            smoothedDelta = 0;
            currentMagnitude = SensorManager.GRAVITY_EARTH;
            previousMagnitude = SensorManager.GRAVITY_EARTH;
        }

        return sensor != null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float ax = event.values[0], ay = event.values[1], az = event.values[2];

        previousMagnitude = currentMagnitude;
        currentMagnitude = (float)Math.sqrt(ax * ax + ay * ay + az * az);
        float delta = currentMagnitude - previousMagnitude;
        // Each step keeps 90% of the old sum and adds the new difference. A jump from 9.8 to 21
        // gives 11.2 and fires at once, while steady rises of 3 give 3, 5.7, 8.13 and 10.3, firing
        // on the fourth. The listener is called on every event while the sum stays above 10.
        smoothedDelta = smoothedDelta * 0.9f + delta;

        if (smoothedDelta > 10) {
            listener.onShake();
        }
    }
}

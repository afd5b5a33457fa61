/*
 * Adds orientation, accelerometer and pressure sensors to the shadow sensor manager and gets a
 * Wi-Fi position with step updates enabled. It then feeds sensor events by hand. One step at a
 * heading of 90 degrees must move the published position 0.6 m along x, with y unchanged.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class SensorsTest extends LocatingTestBase {

    @Test
    public void aStepMovesTheFixAlongTheHeadingAndTheSensorBatchPublishesIt() throws InterruptedException {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sm);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        for (Sensor s : new Sensor[]{orientation, accelerometer, pressure}) {
            shadowOf(s).setName("sensor " + s.getType());
            sensors.addSensor(s);
        }
        setWifi(true);
        manager.enablePDR(true);
        startOffline();
        scanAt(1, 1);
        LocatingResult fix = await(3).getData().getParcelable("Data3");
        // Events only reach registered listeners, so the test waits until the manager listens to
        // the accelerometer before sending any.
        waitFor(() -> sensors.hasListener(manager.mSensors, accelerometer));
        // no more Wi-Fi fixes
        manager.isStep(true);
        settle();

        messages.clear();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{90, 0, 0}).build());
        // The angle is the orientation event's first value.
        assertEquals(90, manager.getAngle(), 0);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{1013}).build());
        // the accelerometer's swing makes one step
        for (float a : new float[]{9.8f, 12, 8, 12}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{a, a, a}).build());
        }
        assertEquals(1, manager.mSensors.mStepCount);
        Thread.sleep(1100);
        // After more than a second, this next accelerometer event is what publishes the stepped
        // position.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 9.8f, 9.8f}).build());
        // 0.6 m east
        LocatingResult moved = await(3).getData().getParcelable("Data3");
        assertTrue(moved.x > fix.x);
        assertEquals(fix.y, moved.y, 1e-9);
        assertEquals(0.6, com.belnezo.indoor.library.MapUtils.distance(fix.x, fix.y, moved.x, moved.y), 0.01);
    }
}

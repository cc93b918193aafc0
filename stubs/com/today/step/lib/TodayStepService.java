// Replaces the TodayStepCounter library's TodayStepService: counts the steps that the
// step-counter sensor reports since the service was created, and answers them through its binder.
package com.today.step.lib;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

public class TodayStepService extends Service implements SensorEventListener {
    private float firstReading = -1;
    private volatile int steps;

    private final ISportStepInterface.Stub binder = new ISportStepInterface.Stub() {
        @Override
        public int getCurrentTimeSportStep() {
            return steps;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounter != null) {
            sensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /** The step counter reports its total since boot: the first reading is where this count starts. */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (firstReading < 0) {
            firstReading = event.values[0];
        }
        steps = (int) (event.values[0] - firstReading);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        super.onDestroy();
    }
}

/*
 * Checks the step-counter plugin against the stub TodayStepService. Before each test, Robolectric
 * gets a step-counter sensor, and bindService gets the created service's binder. The tests then
 * send method calls and sensor totals. Every call drains the main looper, so bound-service
 * callbacks and replies arrive before the assertions. Step counts are differences between sensor
 * totals, counted from the first reading after the service exists.
 */
package com.elroro.flutter_step_counter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.bf.wristbandshop.DartSide;
import com.bf.wristbandshop.MainActivity;
import com.today.step.lib.TodayStepService;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class FlutterStepCounterPluginTest {
    /**
     * DartSide records an error as "error " plus its code, and this is the code expected when
     * getStep comes before startStep.
     */
    private static final String NOT_STARTED = "error 服务未启动";

    private Application app;
    private BinaryMessenger messenger;
    private ShadowSensorManager sensors;
    private Sensor stepCounter;
    private final DartSide dart = new DartSide();

    /** Does the system's part: a step-counter sensor, and the service that binding reaches. */
    @Before
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.registrarFor("test").messenger();
        app = activity.getApplication();
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(stepCounter);
        TodayStepService service = Robolectric.buildService(TodayStepService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TodayStepService.class), service.onBind(null));
    }

    private void call(String method) {
        messenger.call("flutter_step_counter", method, null, dart);
        // Without this idle, replies or service connections posted to the main thread would arrive
        // after the assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void steps(float total) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[]{total}).build());
    }

    @Test
    public void getPlatformVersionAnswersTheRelease() {
        call("getPlatformVersion");
        // The expected text ties this test to the SDK level Robolectric runs under; another level
        // gives another release.
        assertEquals(Collections.singletonList("Android 15"), dart.received);
    }

    @Test
    public void getStepAnswersTheStepsSinceStartStep() {
        call("startStep");
        assertEquals(new ComponentName(app, TodayStepService.class), shadowOf(app).getNextStartedService().getComponent());
        steps(1000);
        steps(1042);
        call("getStep");
        // startStep replies null, and getStep gives 1042 − 1000 = 42, because the first reading is
        // the baseline.
        assertEquals(Arrays.asList(null, 42), dart.received);
    }

    @Test
    public void getStepIsAnErrorBeforeStartStepAndOtherMethodsAreNotImplemented() {
        call("getStep");
        call("reset");
        // A method the plugin does not know, such as reset, gets notImplemented.
        assertEquals(Arrays.asList(NOT_STARTED, "notImplemented"), dart.received);
    }

    @Test
    public void stopStepStopsAndUnbindsTheService() {
        call("startStep");
        call("stopStep");
        assertEquals(new ComponentName(app, TodayStepService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        call("getStep");
        // The replies are null from startStep, null from stopStep, then the not-started error
        // again, since stopping drops the service.
        assertEquals(Arrays.asList(null, null, NOT_STARTED), dart.received);
    }

    @Test
    public void stepChangePushesTheStepsAfterTwoSecondsUntilCancelled() throws InterruptedException {
        call("startStep");
        steps(5000);
        steps(5007);
        messenger.listen("step_change", null, dart);
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        // After 1.2 seconds only startStep's null is present, so no step event has come yet.
        assertEquals(Collections.singletonList(null), dart.received);
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        messenger.cancel("step_change", null);
        // By 3.2 seconds one event of 5007 − 5000 = 7 has arrived. Cancelling then ends the
        // stream.
        assertEquals(Arrays.asList(null, 7, "endOfStream"), dart.received);
    }
}

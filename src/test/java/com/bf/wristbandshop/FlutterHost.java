/*
 * Drives the app from a script, for trying it by hand. It launches MainActivity, adds a
 * step-counter sensor and points binding at a created TodayStepService. Then it reads the script
 * line by line and turns each command into a messenger call or a simulated system event. After
 * every command, the main looper is drained, so replies and events print in order, labelled by
 * channel and method.
 */
package com.bf.wristbandshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.bf.notificationplugin.NotificationService;
import com.today.step.lib.TodayStepService;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The start, an example that plays the host: launches MainActivity under Robolectric, does the
 * system's part for the services, then plays the Dart side and the system's events from the
 * script named by -Dscript, one command a line, and prints each reply and event as it comes.
 * Run as: mvn -q test -Dtest=FlutterHost -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHost {

    /**
     * Overriding receive prints instead of recording, which also skips DartSide's off-main-thread
     * mark.
     */
    private static DartSide printing(String label) {
        return new DartSide() {
            @Override
            protected void receive(Object message) {
                System.out.println(label + ": " + message);
            }
        };
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = activity.getApplication();
        BinaryMessenger messenger = activity.registrarFor("FlutterHost").messenger();
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(stepCounter);
        TodayStepService stepService = Robolectric.buildService(TodayStepService.class).create().get();
        // Without this, bindService would find no service; with it, binding to TodayStepService
        // gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TodayStepService.class), stepService.onBind(null));
        // The service is created only so that "notify" can hand it notifications directly.
        NotificationService notifications = Robolectric.buildService(NotificationService.class).create().get();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // The line splits into at most three words, so the third keeps its spaces. For
            // example, "notify com.tencent.mm hi there" gives the text "hi there". A blank line
            // falls to the default case, and a command missing its argument throws and ends the
            // run.
            String[] words = line.trim().split("\\s+", 3);
            switch (words[0]) {
                case "call":
                    // No arguments are sent; a reply prints as, for example, "flutter_step_counter
                    // getStep: 42".
                    messenger.call(words[1], words[2], null, printing(words[1] + " " + words[2]));
                    break;
                case "listen":
                    messenger.listen(words[1], null, printing(words[1]));
                    break;
                case "cancel":
                    messenger.cancel(words[1], null);
                    break;
                case "setting":
                    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", words[1]);
                    break;
                case "settings":
                    // The command takes the latest activity started for result and answers it with
                    // the script's result code. For example, "settings -1" answers RESULT_OK.
                    ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
                    System.out.println("opened " + opened.intent + " for " + opened.requestCode);
                    shadowOf(activity).receiveResult(opened.intent, Integer.parseInt(words[1]), null);
                    break;
                case "grant":
                case "deny":
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    // The array starts as zeros, which equal PERMISSION_GRANTED, so "grant"
                    // reports every permission granted.
                    int[] results = new int[request.requestedPermissions.length];
                    if (words[0].equals("grant")) {
                        // The grant also goes to the application, so later permission checks pass.
                        // "deny" does not revoke earlier grants.
                        shadowOf(app).grantPermissions(request.requestedPermissions);
                    } else {
                        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                    }
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    break;
                case "ring":
                    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, words[1]);
                    break;
                case "notify":
                    Notification notification = new Notification();
                    // Without a third word, the ticker is null.
                    notification.tickerText = words.length > 2 ? words[2] : null;
                    notifications.onNotificationPosted(new StatusBarNotification(words[1], words[1], 1, null,
                            Process.myUid(), 0, notification, Process.myUserHandle(), null, 0));
                    break;
                case "steps":
                    // The value is a total since boot: "steps 1000" then "steps 1042" leaves the
                    // service counting 42.
                    sensors.sendSensorEventToListeners(
                            SensorEventBuilder.newBuilder(stepCounter, new float[]{Float.parseFloat(words[1])}).build());
                    break;
                case "wait":
                    // The sleep uses real time, so timed pushes such as step_change's can come due
                    // before the idle below.
                    Thread.sleep(Long.parseLong(words[1]));
                    break;
                case "back":
                    activity.finish();
                    // MainActivityTest expects false here, with the task moved to back instead.
                    System.out.println("finishing " + activity.isFinishing());
                    break;
                default:
                    System.out.println("unknown command: " + line);
            }
            // This runs everything posted to the main looper, so a command's replies print before
            // the next line is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Starts MainActivity under Robolectric and checks that both plugins' channels answer on its
 * messenger. It also checks that finishing the activity only sends its task to the back.
 */
package com.bf.wristbandshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startAnswersOnBothPluginsChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.registrarFor("test").messenger();
        DartSide dart = new DartSide();
        messenger.call("notification_plugin", "isPermission", null, dart);
        messenger.call("flutter_step_counter", "stopStep", null, dart);
        messenger.listen("notification_plugin/listener", null, dart);
        messenger.cancel("notification_plugin/listener", null);
        messenger.listen("step_change", null, dart);
        messenger.cancel("step_change", null);
        // The expected list is: false from isPermission with no listener setting, null from
        // stopStep, and one endOfStream from cancelling step_change. The notification listener
        // adds nothing.
        assertEquals(Arrays.asList(false, null, "endOfStream"), dart.received);
    }

    @Test
    public void backKeepsTheAppRunning() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.finish();
        // finish() must not finish the activity; it should move the task back instead.
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}

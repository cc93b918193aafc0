/*
 * Checks, under Robolectric, how the notification plugin behaves inside a launched MainActivity.
 * On the method channel it covers permission queries and the listener-settings round trip. On the
 * listener stream it covers the service start, the phone-permission request, and the events for
 * ringing calls and posted notifications. Each test launches the activity and takes its messenger,
 * the shadowed TelephonyManager and a created NotificationService, then plays both the Dart side
 * and the system. Replies and events collect in one DartSide, so each assertion compares the whole
 * list in arrival order.
 */
package com.bf.notificationplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.bf.wristbandshop.DartSide;
import com.bf.wristbandshop.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
    /**
     * The event channel that listen and cancel go through.
     */
    private static final String LISTENER = "notification_plugin/listener";
    /**
     * Index 0 is CALL_PHONE, and the grant arrays in the permission-result test follow this order.
     */
    private static final String[] PHONE_PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    /**
     * One ringing-call event as the tests expect it: a source label, the number that ring() sets,
     * and an empty text.
     */
    private static final List<Object> RING = Collections.singletonList(Arrays.asList("Phone", "13800138000", ""));

    private MainActivity activity;
    private BinaryMessenger messenger;
    private ShadowTelephonyManager telephony;
    private ServiceController<NotificationService> service;
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty list.
     */
    private final DartSide dart = new DartSide();

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stub registrar is the activity itself, so this is the messenger the plugins
        // registered on.
        messenger = activity.registrarFor("test").messenger();
        telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        // The service is only created, never bound or started by the system; the tests hand it
        // notifications directly.
        service = Robolectric.buildService(NotificationService.class).create();
    }

    /**
     * The system keeps this secure setting as colon-separated component names. A fresh DartSide
     * per call means the returned list holds only this call's reply.
     */
    private List<Object> isPermissionWith(String enabledListeners) {
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners", enabledListeners);
        DartSide reply = new DartSide();
        messenger.call("notification_plugin", "isPermission", null, reply);
        return reply.received;
    }

    private void post(String packageName, String ticker, RemoteViews contentView) {
        Notification notification = new Notification();
        notification.tickerText = ticker;
        notification.contentView = contentView;
        post(packageName, notification);
    }

    private void post(String packageName, Notification notification) {
        // Only the package and the notification vary. The record always has id 1, no tag, this
        // process's uid and user, and post time 0.
        service.get().onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 0));
    }

    private void ring() {
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
    }

    @Test
    public void isPermissionTrueForAListenerOfThisPackage() {
        // The setting has two entries, and only the second names this app's NotificationService;
        // that one entry is enough for true.
        assertEquals(Collections.singletonList(true),
                isPermissionWith("com.example/.Other:com.bf.wristbandshop/com.bf.notificationplugin.NotificationService"));
    }

    @Test
    public void isPermissionFalseForAnotherPackageOrNone() {
        assertEquals(Collections.singletonList(false), isPermissionWith("com.example/com.example.Listener"));
        assertEquals(Collections.singletonList(false), isPermissionWith(""));
    }

    @Test
    public void startSetOpensTheListenerSettingsAndAnswersWhenTheyReturn() {
        messenger.call("notification_plugin", "startSet", null, dart);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, opened.intent.getAction());
        // The settings screen opens for result with request code 100, and no reply is sent until a
        // result arrives.
        assertEquals(100, opened.requestCode);
        assertTrue(dart.received.isEmpty());
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);

        messenger.call("notification_plugin", "startSet", null, dart);
        // The second started activity is never fetched, so the first intent is reused to deliver
        // the OK result.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        // Two calls give two replies, recorded in order: true, then false.
        assertEquals(Arrays.asList(true, false), dart.received);
    }

    @Test
    public void listeningRestartsTheListenerAndAsksForPhonePermissions() {
        messenger.listen(LISTENER, null, dart);
        ComponentName listener = new ComponentName(activity, NotificationService.class);
        // Listening enables the NotificationService component and starts it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                activity.getPackageManager().getComponentEnabledSetting(listener));
        assertEquals(listener, shadowOf(activity).getNextStartedService().getComponent());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The phone permissions are not held, so listening requests them with code 110 and
        // registers no call-state listener yet.
        assertEquals(110, request.requestCode);
        assertArrayEquals(PHONE_PERMISSIONS, request.requestedPermissions);
        assertNull(telephony.getListener());
    }

    @Test
    public void aRingingCallIsSentOnceWhenThePermissionsAreHeldEvenAfterListeningAgain() {
        shadowOf(activity.getApplication()).grantPermissions(PHONE_PERMISSIONS);
        messenger.listen(LISTENER, null, dart);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Cancel, then listen again. The single RING below shows that the ring reaches Dart once,
        // not once per listen.
        messenger.cancel(LISTENER, null);
        messenger.listen(LISTENER, null, dart);
        ring();
        assertEquals(RING, dart.received);
    }

    @Test
    public void theAnswerForCallPhoneDecidesThePhoneListener() {
        messenger.listen(LISTENER, null, dart);
        // Request code 110 with CALL_PHONE denied and READ_PHONE_STATE granted leaves no phone
        // listener.
        activity.onRequestPermissionsResult(110, PHONE_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(telephony.getListener());
        // The reverse answer, with CALL_PHONE granted, is enough for the ringing call to be sent.
        activity.onRequestPermissionsResult(110, PHONE_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        ring();
        assertEquals(RING, dart.received);
    }

    @Test
    public void notificationsOfTheKnownSourcesAreSent() {
        messenger.listen(LISTENER, null, dart);
        // Each event holds a source label, a title and a text. Here com.tencent.mm maps to WeiXin
        // and com.tencent.tim to QQ, and the ticker becomes the text.
        post("com.tencent.mm", "hello", null);
        post("com.tencent.tim", "hi", null);
        RemoteViews contentView = new RemoteViews(activity.getPackageName(), 0);
        contentView.setTextViewText(1, "title");
        // This contentView has text but no ticker, and the expected event still has an empty title
        // and text.
        post("com.android.mms", null, contentView);
        post("com.android.mms", new Notification.Builder(activity, "sms").setContentTitle("Anna").setContentText("At 8").build());
        // A package outside the known sources sends nothing.
        post("com.example.other", "ignored", null);
        assertEquals(Arrays.asList(Arrays.asList("WeiXin", "", "hello"), Arrays.asList("QQ", "", "hi"),
                Arrays.asList("SMS", "", ""), Arrays.asList("SMS", "Anna", "At 8")), dart.received);
    }

    @Test
    public void cancellingOrDestroyingTheServiceEndsTheEvents() {
        shadowOf(activity.getApplication()).grantPermissions(PHONE_PERMISSIONS);
        messenger.listen(LISTENER, null, dart);
        messenger.cancel(LISTENER, null);
        assertEquals(new ComponentName(activity, NotificationService.class),
                shadowOf(activity).getNextStoppedService().getComponent());
        // Cancel stopped the service, so this notification must not reach the list.
        post("com.tencent.mm", "after cancel", null);

        messenger.listen(LISTENER, null, dart);
        service.destroy();
        // Destroying the service leaves the call-state listener registered. Even so, the ring
        // below must send nothing.
        assertNotNull(telephony.getListener());
        ring();
        // Cancel on this channel sends no endOfStream either, so the list stays empty.
        assertTrue(dart.received.isEmpty());
    }
}

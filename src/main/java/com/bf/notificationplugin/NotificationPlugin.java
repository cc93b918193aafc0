/*
 * Bridges Flutter to Android notification access and to a stream of notification and incoming-call
 * events. The method channel answers "isPermission" by scanning the secure setting that lists
 * enabled notification listeners for this app's package, and "startSet" by opening the listener
 * settings screen and keeping its Result until onActivityResult sees request code 100. On the
 * event channel, onListen rebinds and starts NotificationService and hands it the sink through a
 * static field; once both phone permissions are granted (request 110), it registers a call-state
 * listener. onCancel clears the sink and stops the service, and each event is a three-item list.
 */
package com.bf.notificationplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class NotificationPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, EventChannel.StreamHandler, PluginRegistry.RequestPermissionsResultListener {
    private PluginRegistry.Registrar _registrar;
    /**
     * Result of the latest startSet call, answered by onActivityResult when the settings screen
     * returns.
     */
    private Result setCall;

    /**
     * Call-state listener currently registered with TelephonyManager, kept so a later
     * setPhoneListener can unregister it.
     */
    private PhoneCallListener callListener;

    /**
     * Registering both listeners here is what routes activity results and permission results to
     * this instance.
     */
    public NotificationPlugin(PluginRegistry.Registrar registrar) {
        this._registrar = registrar;
        this._registrar.addActivityResultListener(this);
        this._registrar.addRequestPermissionsResultListener(this);
    }

    /**
     * One instance serves both channels, so Dart must call methods on "notification_plugin" and
     * listen on "notification_plugin/listener".
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final NotificationPlugin plugin = new NotificationPlugin(registrar);
        MethodChannel channel = new MethodChannel(registrar.messenger(), "notification_plugin");
        channel.setMethodCallHandler(plugin);
        EventChannel eventChannel = new EventChannel(registrar.messenger(), "notification_plugin/listener");
        eventChannel.setStreamHandler(plugin);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if ("isPermission".equals(call.method)) {
            isPermission(result);
        } else if ("startSet".equals(call.method)) {
            startSet(result);
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void isPermission(Result result) {
        boolean hasPermission = false;
        String pkgName = _registrar.activity().getPackageName();
        // The setting is a colon-separated list of flattened component names, e.g.
        // "a.b/.Svc:c.d/.L" splits into two entries; only the package part is compared, so any
        // listener component of this app counts.
        final String flat = Settings.Secure.getString(_registrar.activity().getContentResolver(), "enabled_notification_listeners");
        // Null or empty when no listener is enabled, which leaves the answer false.
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                // Entries that do not parse are skipped rather than failing the check.
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        hasPermission = true;
                        break;
                    }
                }
            }
        }
        result.success(hasPermission);
    }

    private void startSet(Result result) {
        Intent intent;
        // The constant exists only from API 22, so older versions build the intent from the
        // literal action string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        } else {
            intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        }
        // Request code 100 must match the check in onActivityResult, or the stored Result is never
        // answered.
        _registrar.activity().startActivityForResult(intent, 100);
        setCall = result;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("ZYC", "requestCode=" + requestCode + ", resultCode=" + resultCode);
        if (requestCode == 100) {
            if (setCall != null) {
                Log.e("ZYC", "onActivityResult");
                // RESULT_CANCELED is answered true and any other code false; the reply does not
                // re-read the setting, which isPermission does.
                if (resultCode == Activity.RESULT_CANCELED) {
                    setCall.success(true);
                } else {
                    setCall.success(false);
                }
            }
            // Returning true consumes request 100 so other result listeners do not handle it.
            return true;
        }
        return false;
    }

    /**
     * Disabling and then re-enabling the listener component with DONT_KILL_APP prompts the system
     * to unbind and rebind NotificationService.
     */
    private void toggleNotificationListenerService() {

        PackageManager pm = _registrar.activity().getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(_registrar.activity(), NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(_registrar.activity(), NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        toggleNotificationListenerService();

        Log.e("ZYC", "listenerNotification");
        Activity activity = _registrar.activity();
        Intent mIntent = new Intent(activity, NotificationService.class);
        activity.startService(mIntent);
        // The service reads this static field on every notification, so events flow only after it
        // is set.
        NotificationService.eventSink = events;

        // Runtime permissions exist only from API 23. If either permission is missing, both are
        // requested and the call listener is set later from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("ZYC", "callPhone1");
            if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.e("ZYC", "callPhone2");
                activity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE}, 110);
                return;
            }
        }
        Log.e("ZYC", "callPhone3");
        setPhoneListener();
    }

    private void setPhoneListener() {
        Activity activity = _registrar.activity();
        Log.e("ZYC", "callPhone4");
        // Without an attached activity no listener is registered and nothing is reported.
        if (activity != null) {
            Log.e("ZYC", "callPhone5");
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Service.TELEPHONY_SERVICE);
            // The listener of an earlier listen is unregistered first, so a call is sent once.
            if (callListener != null) {
                telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
            }
            callListener = new PhoneCallListener();
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onCancel(Object arguments) {
        Log.e("ZYC", "onCancel");
        // Clearing the sink makes both the service and the call listener drop further events, even
        // while the call listener stays registered.
        NotificationService.eventSink = null;
        Intent mIntent = new Intent(_registrar.activity(), NotificationService.class);
        _registrar.activity().stopService(mIntent);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("ZYC", "callPhone7" + requestCode);
        // Only grantResults[0], the CALL_PHONE entry, decides; an empty array, as from a dismissed
        // dialog, registers no listener.
        if (requestCode == 110) {
            if (grantResults != null && grantResults.length > 0) {
                Log.e("ZYC", "callPhone8");
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("ZYC", "callPhone9");
                    setPhoneListener();
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Reports only ringing calls, as ["Phone", number, ""]; the other states are just logged.
     */
    public class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            Log.e("ZYC", "callPhone" + state + ",number=" + phoneNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:// 闲置
                    Log.e("ZYC", "电话挂掉");
                    break;

                case TelephonyManager.CALL_STATE_RINGING: // 响铃
                    Log.e("ZYC", "电话响铃" + phoneNumber);

                    // The sink is null after onCancel or after the service is destroyed, and then
                    // the ring is not forwarded.
                    if (NotificationService.eventSink != null) {
                        List<Object> mDatas = new ArrayList<Object>();
                        mDatas.add("Phone");
                        mDatas.add(phoneNumber);
                        mDatas.add("");
                        NotificationService.eventSink.success(mDatas);
                    }

                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK: // 摘机通话
                    Log.e("ZYC", "电话通话" + phoneNumber);
                    break;

                default:
                    break;
            }
            super.onCallStateChanged(state, phoneNumber);
        }
    }
}

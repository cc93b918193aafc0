// Stand-in for the Flutter engine's v1 FlutterActivity (not the engine, no Dart): an Activity
// that registers plugins and hands its activity and permission results to their listeners.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlutterActivity extends Activity implements PluginRegistry, PluginRegistry.Registrar {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
    private final List<RequestPermissionsResultListener> permissionsResultListeners = new ArrayList<>();

    @Override
    public Registrar registrarFor(String pluginKey) {
        // Any key, even one already used, returns this activity; Flutter's v1 registry throws
        // IllegalStateException for a key already in use.
        return this;
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public Context context() {
        return this;
    }

    @Override
    public BinaryMessenger messenger() {
        return messenger;
    }

    @Override
    public Registrar addActivityResultListener(ActivityResultListener listener) {
        activityResultListeners.add(listener);
        return this;
    }

    @Override
    public Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        permissionsResultListeners.add(listener);
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : activityResultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (RequestPermissionsResultListener listener : permissionsResultListeners) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

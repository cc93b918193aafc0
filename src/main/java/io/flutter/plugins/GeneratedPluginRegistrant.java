/*
 * Gives each plugin the registrar that its key yields from the registry. The stub FlutterActivity
 * yields itself for every key, so both plugins get the same registrar and messenger.
 */
package io.flutter.plugins;

import com.bf.notificationplugin.NotificationPlugin;
import com.elroro.flutter_step_counter.FlutterStepCounterPlugin;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Registers the app's plugins, each under its own class name.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
        NotificationPlugin.registerWith(registry.registrarFor("com.bf.notificationplugin.NotificationPlugin"));
        FlutterStepCounterPlugin.registerWith(registry.registrarFor("com.elroro.flutter_step_counter.FlutterStepCounterPlugin"));
    }
}

// Stand-in for the Flutter engine's messenger (not the engine): keeps each channel's handler by
// name and takes the Dart side's traffic, a method call, a listen or a cancel, without a codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** The Dart side calls METHOD on CHANNEL; the reply reaches RESULT. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        // A channel with no handler throws NullPointerException here; in Flutter the Dart side
        // gets a MissingPluginException instead.
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }

    /** The Dart side listens on CHANNEL; its events reach SINK. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        streamHandlers.get(channel).onListen(arguments, sink);
    }

    /** The Dart side cancels its stream on CHANNEL. */
    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}

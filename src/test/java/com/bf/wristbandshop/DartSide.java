package com.bf.wristbandshop;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the app's Dart side: takes each reply and event that reaches it over a channel.
 */
public class DartSide implements MethodChannel.Result, EventChannel.EventSink {
    public final List<Object> received = new CopyOnWriteArrayList<>();

    protected void receive(Object message) {
        received.add(message);
    }

    @Override
    public void success(Object result) {
        receive(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        receive("error " + errorCode);
    }

    @Override
    public void notImplemented() {
        receive("notImplemented");
    }

    @Override
    public void endOfStream() {
        receive("endOfStream");
    }
}

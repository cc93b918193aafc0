/*
 * Stands in for the Dart side of the channels, both as a method-call result and as an event sink.
 * Every callback funnels into receive(). receive() records the value, marked when it arrived off
 * the main looper, so tests compare one ordered list.
 */
package com.bf.wristbandshop;

import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the app's Dart side: takes each reply and event that reaches it over a channel, marking
 * any that comes off the main thread, which the engine rejects.
 */
public class DartSide implements MethodChannel.Result, EventChannel.EventSink {
    /**
     * A copy-on-write list lets other threads add while the test thread reads.
     */
    public final List<Object> received = new CopyOnWriteArrayList<>();

    protected void receive(Object message) {
        // For example, an event of 7 sent from another thread is stored as "off the main thread:
        // 7", so an assertion expecting 7 fails.
        received.add(Looper.myLooper() == Looper.getMainLooper() ? message : "off the main thread: " + message);
    }

    @Override
    public void success(Object result) {
        receive(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // Only the code is kept, as "error CODE"; the message and details are dropped.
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

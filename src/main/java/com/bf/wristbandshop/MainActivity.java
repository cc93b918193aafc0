/*
 * Flutter host activity that registers generated plugins on creation and moves its task to the
 * back instead of finishing.
 */
package com.bf.wristbandshop;

import android.os.Bundle;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);
    }

    @Override
    public void finish() {
        moveTaskToBack(false);
    }

}

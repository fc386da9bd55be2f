/*
 * Launches MainActivity from the package's launch intent and keeps its controller, the activity
 * and the engine's binary messenger, so tests can drive the lifecycle and call Dart channels.
 * Every helper goes through the one messenger built here.
 */
package com.valmetec.taviplayer;

import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as Android would and plays the Dart UI through the Flutter stand-in. */
final class App {
    /**
     * Kept so tests can pause, stop, restart or deliver new intents to the same activity after
     * launch.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final BinaryMessenger dart;

    App() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start, resume and visible, so the Flutter
        // engine exists before the messenger is read.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** The reply's value; fails on an error or "not implemented". */
    Object call(String channel, String method, Object... keysAndValues) {
        BinaryMessenger.Reply reply = dart.send(channel, method, args(keysAndValues));
        // Either failure mode fails the test with the method name; a successful null value passes
        // through unchanged.
        if (reply.notImplemented || reply.errorCode != null) throw new AssertionError(method + ": " + reply.errorCode);
        return reply.value;
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Reads pairs: ("package", "x") becomes {package=x}. An odd count throws on the missing
        // value, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return args;
    }
}

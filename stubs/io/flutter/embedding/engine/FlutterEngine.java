// Stand-in for the Flutter embedding's FlutterEngine (the Flutter engine is not served as a
// package): it runs no Dart code and only holds the DartExecutor whose messenger carries the
// channels between the app and the Dart side that a run plays.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {}

    public DartExecutor getDartExecutor() { return dartExecutor; }
}

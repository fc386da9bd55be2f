// Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is not served as a
// package). It is an Activity whose androidx Lifecycle follows onCreate..onDestroy, and which makes
// a FlutterEngine in onCreate and hands it to configureFlutterEngine, as the real one does. No Dart
// code runs: a run plays the Dart UI through the engine's BinaryMessenger.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private FlutterEngine engine;

    @Override public Lifecycle getLifecycle() { return lifecycle; }

    public FlutterEngine getFlutterEngine() { return engine; }

    /** Where the app registers its channels; the real one registers plugins here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        engine = new FlutterEngine(this);
        configureFlutterEngine(engine);
    }

    @Override protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}

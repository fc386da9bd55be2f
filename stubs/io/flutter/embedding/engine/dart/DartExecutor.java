// Stand-in for the Flutter embedding's DartExecutor (the Flutter engine is not served as a
// package): it only hands out the BinaryMessenger that joins the channels to the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() { return binaryMessenger; }
}

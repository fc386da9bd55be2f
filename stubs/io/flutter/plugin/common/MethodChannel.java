// Stand-in for Flutter's MethodChannel (the Flutter engine is not served as a package): a named
// channel on a BinaryMessenger whose handler answers the Dart side's calls, and which sends the
// app's own calls to Dart.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) { messenger.setHandler(name, handler); }

    public void invokeMethod(String method, Object arguments) { messenger.toDart(name, new MethodCall(method, arguments)); }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}

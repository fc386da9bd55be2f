// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served as a package). The
// real one carries encoded messages between Dart and Android; here the run plays the Dart UI:
// send() delivers a method call to the channel's handler and returns the reply, and sentTo()
// lists the calls that the app made to Dart on a channel.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> toDart = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    void toDart(String channel, MethodCall call) {
        toDart.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    /** The Dart side calls method on channel; a channel with no handler answers not implemented. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** The calls that the app made to Dart on channel, oldest first. */
    public List<MethodCall> sentTo(String channel) {
        return toDart.getOrDefault(channel, new ArrayList<>());
    }

    /** What the Dart side receives for one call: a value, an error or "not implemented". */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered, notImplemented;
        public Object value;
        public String errorCode;

        private void answer() {
            if (answered) throw new IllegalStateException("Reply already submitted");
            answered = true;
        }

        @Override public void success(Object result) { answer(); value = result; }

        @Override public void error(String code, String message, Object details) { answer(); errorCode = code; }

        @Override public void notImplemented() { answer(); notImplemented = true; }
    }
}

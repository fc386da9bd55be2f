// Stand-in for Flutter's MethodCall (the Flutter engine is not served as a package): a method
// name and its arguments, read by key when they are a Map.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (!(arguments instanceof Map)) throw new ClassCastException("arguments are not a Map");
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}

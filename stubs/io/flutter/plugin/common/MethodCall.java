/*
 * Stand-in for Flutter's MethodCall (io.flutter.plugin.common): one call on a method channel, its
 * method name and its arguments.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    /** The method name. */
    public final String method;
    /** The arguments: null, a Map, or a single value. */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** One named argument: null when there are no arguments; the arguments must be a Map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}

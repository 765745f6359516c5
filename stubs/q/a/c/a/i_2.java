/*
 * Stand-in for the obfuscated name of Flutter's MethodCall (io.flutter.plugin.common): one call on
 * a method channel, its method name and its arguments.
 */
package q.a.c.a;

import java.util.Map;

public final class i_2 {
    /** The method name. */
    public final String a;
    /** The arguments: null, a Map, or a single value. */
    public final Object b;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    /** One named argument: null when there are no arguments; the arguments must be a Map. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        if (b == null) {
            return null;
        }
        return (T) ((Map<?, ?>) b).get(key);
    }
}

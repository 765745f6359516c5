/*
 * Stand-in for the obfuscated Kotlin runtime name of kotlin.jvm.internal.Intrinsics; each call
 * hands on to the real kotlin-stdlib.
 */
package r.x.c;

import kotlin.jvm.internal.Intrinsics;

public final class h_2 {
    private h_2() {
    }

    /** Throws when a non-null parameter is null. */
    public static void e(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** Null-safe equality. */
    public static boolean a(Object x, Object y) {
        return Intrinsics.areEqual(x, y);
    }
}

/*
 * Stand-in for the obfuscated Kotlin runtime name of kotlin.jvm.functions.Function1: a
 * one-argument function, called as i(arg); invoke hands on to it.
 */
package r.x.b;

import kotlin.jvm.functions.Function1;

public interface l_2<P, R> extends Function1<P, R> {
    R i(P arg);

    @Override
    default R invoke(P arg) {
        return i(arg);
    }
}

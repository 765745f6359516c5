/*
 * Stand-in for the obfuscated Kotlin runtime name of kotlin.coroutines.Continuation; it hands on
 * to the real kotlin-stdlib type.
 */
package r.u;

import kotlin.coroutines.Continuation;

public interface d<T> extends Continuation<T> {
}

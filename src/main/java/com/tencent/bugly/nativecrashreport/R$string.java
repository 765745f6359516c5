/*
 * Holds the generated integer resource identifier for the app_name string; the private constructor
 * prevents instances.
 */
package com.tencent.bugly.nativecrashreport;

public final class R$string {

    public static final int app_name = 2131558450;

    private R$string() {
    }
}

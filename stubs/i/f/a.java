/*
 * Stand-in for an obfuscated outside start-up call (i.f.a.k) that MainApplication makes first.
 * What the outside library set up is not known and nothing in the app depends on it, so the
 * stand-in does nothing.
 */
package i.f;

import android.app.Application;

public final class a {
    private a() {
    }

    public static void k(Application application) {
    }
}

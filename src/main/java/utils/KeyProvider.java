/*
 * Returns the Base64 text of a 16-byte random key, creating and storing it on first use; later
 * calls read the stored text back.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * This install's own storage key, made once with SecureRandom and kept in SharedPreferences.
 */
public class KeyProvider {
    private static final String PREFS_NAME = "bsy_storage_key";
    private static final String KEY_NAME = "key";

    /**
     * Synchronized on the class so two first calls cannot each create and store a different key.
     */
    public static synchronized String getKey(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = preferences.getString(KEY_NAME, null);
        if (key == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // commit writes synchronously, so the key is stored before anything is encrypted with
            // it.
            preferences.edit().putString(KEY_NAME, key).commit();
        }
        return key;
    }
}

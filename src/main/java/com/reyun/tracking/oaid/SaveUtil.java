package com.reyun.tracking.oaid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores single string values in a named SharedPreferences file.
 */
public class SaveUtil {

	public static void writeDateToShared(Context context, String file, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		sp.edit().putString(key, value).apply();
	}

	/**
	 * Returns the stored value, or an empty string when none is set.
	 */
	public static String readDateFromShared(Context context, String file, String key) {
		SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}
}

/*
 * Each helper opens the same private preferences file by name and reads or writes one key.
 */
package jy.DangMaLa.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Get and put of single values in the app's one preferences file (used by Config).
 */
public class PreferenceUtil {
    private static final String PREFERENCE_NAME = "dangmala_config";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously on the calling thread, and its success flag is ignored. Each
        // put uses its own editor, so every value is saved separately.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        // defValue comes back when the key is absent; a key saved with another type makes
        // SharedPreferences throw ClassCastException.
        return getPreferences(context).getString(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }
}

package etaxi.com.taxilibrary.utils.basic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the base library's settings helper: one SharedPreferences file of the app. It needs
 * the application context once, from MyApplication.
 */
public class PreferencesUtils {

    private static final String NAME = "preferences";
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static boolean putString(String key, String value) {
        return preferences().edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static boolean putBoolean(String key, boolean value) {
        return preferences().edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key) {
        return getInt(key, -1);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static boolean putInt(String key, int value) {
        return preferences().edit().putInt(key, value).commit();
    }

    public static long getLong(String key) {
        return getLong(key, -1);
    }

    public static long getLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static boolean putLong(String key, long value) {
        return preferences().edit().putLong(key, value).commit();
    }
}

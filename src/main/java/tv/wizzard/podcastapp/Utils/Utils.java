/*
 * Static helpers for emptiness, connectivity and typed access to the default shared preferences.
 */
package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import tv.wizzard.podcastapp.LibsynApp;

public class Utils {

    /**
     * True for null, an empty string or an empty Uri.
     */
    public static boolean empty(Object o) {
        if (o == null) return true;
        if (o instanceof CharSequence) return ((CharSequence) o).length() == 0;
        // A Uri counts as empty only when its string form is empty, and any other non-null object
        // is never empty.
        if (o instanceof Uri) return o.toString().length() == 0;
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(LibsynApp.getContext());
    }

    public static String readStringPreference(String key) {
        // Missing keys give defaults: "" for strings, false for booleans, and -1 for longs and for
        // ints unless another int default is passed.
        return prefs().getString(key, "");
    }

    public static boolean readBooleanPreference(String key) {
        return prefs().getBoolean(key, false);
    }

    public static long readLongPreference(String key) {
        return prefs().getLong(key, -1);
    }

    public static int readIntPreference(String key) {
        return readIntPreference(key, -1);
    }

    public static int readIntPreference(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void saveStringPreference(String value, String key) {
        // The save methods take the value before the key. apply updates the in-memory preferences
        // at once and writes to disk in the background, so a read right afterwards sees the new
        // value.
        prefs().edit().putString(key, value).apply();
    }

    public static void saveBooleanPreference(boolean value, String key) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void saveLongPreference(long value, String key) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void saveIntPreference(int value, String key) {
        prefs().edit().putInt(key, value).apply();
    }
}

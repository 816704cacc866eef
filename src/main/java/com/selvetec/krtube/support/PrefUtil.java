/*
 * Reads and writes single string and int values in the app-private "gspref" preferences file,
 * opening it on every call.
 */
package com.selvetec.krtube.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences Util
 */
public class PrefUtil {
    public static String getStringSharedPreference(Context context, String key) {
        // All helpers share the "gspref" file.
        SharedPreferences prefs = context.getSharedPreferences("gspref", Context.MODE_PRIVATE);
        // A missing key yields "", so an unset key cannot be told apart from a stored empty
        // string.
        return prefs.getString(key, "");
    } // getStringSharedPreference ()

    public static void setStringSharedPreference(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("gspref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, value);
        // apply queues the disk write in the background; the new value is readable at once.
        ed.apply();
    } // setStringSharedPreference ()

    public static int getIntSharedPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("gspref", Context.MODE_PRIVATE);
        // A missing key yields -1, which callers must not also store as a real value.
        return prefs.getInt(key, -1);
    } // getIntSharedPreference ()

    public static void setIntSharedPreference(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences("gspref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, value);
        ed.apply();
    } // setIntSharedPreference ()
}

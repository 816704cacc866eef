/*
 * Debug logging that prints only while Common.IS_LOG is set, prefixing each message with a
 * timestamp and the calling file and method.
 */
package com.selvetec.krtube.support;

import android.util.Log;

import com.selvetec.krtube.Common;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Simple Log Util
 */
public class CLog {
    private static String TAG = "JEH";
    public static void d(String message){
        if (Common.IS_LOG)
            Log.d(TAG, buildLogMsg(message));
    }

    public static void d(String tag, String message){
        if (Common.IS_LOG)
            Log.d(tag, buildLogMsg(message));
    }

    private static String buildLogMsg(String message) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(System.currentTimeMillis());
        // Frame 4 is read as the caller of d, past the stack-query frames, buildLogMsg and d;
        // adding a call level shifts which method is named.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
        return "[ " + date +" "+ ste.getFileName().replace(".java", "") + "_" + ste.getMethodName() + "() ]" + message;
    } //buildLogMsg ()
}

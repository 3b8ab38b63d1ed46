/*
 * Forwards each call unchanged to the android.util.Log method of the same name, with the same tag,
 * message and throwable.
 */
package com.lanvotec.util;

import android.util.Log;

public class KTLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}

/*
 * Wraps android.util.Log so that messages and stack traces are logged under the tag "L" only in
 * debug builds and dropped otherwise.
 */
package com.dorlavex.core.utils;

import android.util.Log;

import com.dorlavex.main.BuildConfig;

public class L {

    public static void log(String message) {
        if (BuildConfig.DEBUG) {
            Log.d("L", message);
        }
    }

    public static void printStackTrace(Throwable throwable) {
        if (BuildConfig.DEBUG) {
            Log.e("L", throwable.getMessage(), throwable);
        }
    }
}

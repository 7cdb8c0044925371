/*
 * Stand-in for the outside SDK's logger, which no registry here serves: only the member that
 * PermissionRequestFragment calls, writing each line to Android's log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}

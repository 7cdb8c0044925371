/*
 * Thin wrapper over android.util.Log in which debug and error differ only in log level.
 */
package com.priterex.permissionskit.common;

import android.util.Log;

/**
 * Writes the kit's messages to Android's log under one tag.
 */
public class Logger {

    // Set from the start, so that a Permission built before any PermissionsKit can log.
    public static Logger Default = new Logger("Permissions Kit");

    /**
     * Final, so an instance keeps its tag; the public Default field can still be replaced.
     */
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}

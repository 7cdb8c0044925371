/*
 * Turns kit Permission values into Android manifest permission names through a fixed lookup, then
 * combines the live grant check with a stored asked-before flag to pick a status.
 * toManifestPermission is the single mapping point, and the preference helpers are keyed by its
 * output, so the flag is stored under the manifest name rather than the kit's value. getStatus can
 * only return Denied after setPermissionsAsRequested has been called for that name.
 */
package com.priterex.permissionskit;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.HashMap;

/**
 * Maps the kit's permissions to Android's and remembers which of them were asked before.
 */
public class PermissionUtility {

    /**
     * Name of the private preferences file; each key in it is a manifest permission name, set to
     * true once that name has been asked for.
     */
    private static final String PREFERENCES_NAME = "com.priterex.permissionskit.requested";

    // Keyed by the Permission's value string; a value that is not listed is a manifest name already.
    private static final HashMap<String, String> MANIFEST_PERMISSIONS = new HashMap<>();

    static {
        MANIFEST_PERMISSIONS.put("ACCESS_INTERNET", Manifest.permission.INTERNET);
        MANIFEST_PERMISSIONS.put("ACCESS_NETWORK_STATE", Manifest.permission.ACCESS_NETWORK_STATE);
        MANIFEST_PERMISSIONS.put("ACCESS_WIFI_STATE", Manifest.permission.ACCESS_WIFI_STATE);
        MANIFEST_PERMISSIONS.put("ACCESS_LOCAL_NETWORK", "android.permission.ACCESS_LOCAL_NETWORK");
        MANIFEST_PERMISSIONS.put("ACCESS_FINE_LOCATION", Manifest.permission.ACCESS_FINE_LOCATION);
        MANIFEST_PERMISSIONS.put("ACCESS_COARSE_LOCATION", Manifest.permission.ACCESS_COARSE_LOCATION);
        MANIFEST_PERMISSIONS.put("ACCESS_LOCATION_IN_BACKGROUND", Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MANIFEST_PERMISSIONS.put("PUSH_NOTIFICATIONS", Manifest.permission.POST_NOTIFICATIONS);
        MANIFEST_PERMISSIONS.put("READ_MEDIA_LIBRARY_IMAGES", Manifest.permission.READ_MEDIA_IMAGES);
        MANIFEST_PERMISSIONS.put("READ_MEDIA_LIBRARY_VIDEOS", Manifest.permission.READ_MEDIA_VIDEO);
        MANIFEST_PERMISSIONS.put("READ_MEDIA_LIBRARY_AUDIO", Manifest.permission.READ_MEDIA_AUDIO);
        // This value and the next map to the same manifest name, so they share one grant and one
        // asked-before flag.
        MANIFEST_PERMISSIONS.put("ADD_MEDIA_LIBRARY_CONTENT", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MANIFEST_PERMISSIONS.put("WRITE_MEDIA_LIBRARY_CONTENT", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MANIFEST_PERMISSIONS.put("IN_APP_PURCHASES", "com.android.vending.BILLING");
        MANIFEST_PERMISSIONS.put("USE_CAMERA", Manifest.permission.CAMERA);
        MANIFEST_PERMISSIONS.put("RECORD_AUDIO", Manifest.permission.RECORD_AUDIO);
        MANIFEST_PERMISSIONS.put("VIBRATE", Manifest.permission.VIBRATE);
        MANIFEST_PERMISSIONS.put("ACCESS_BLUETOOTH", Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * A value missing from the table is returned as is, so new
     * Permission("android.permission.READ_CONTACTS") maps to that same string; a null permission
     * throws on toString.
     */
    public static String toManifestPermission(Permission permission) {
        String value = permission.toString();
        return MANIFEST_PERMISSIONS.getOrDefault(value, value);
    }

    /**
     * Keeps order and length: index i of the result names permissions[i], and duplicates stay
     * duplicated.
     */
    public static String[] toManifestPermissions(Permission[] permissions) {
        String[] manifestPermissions = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            manifestPermissions[i] = toManifestPermission(permissions[i]);
        }
        return manifestPermissions;
    }

    public static void setPermissionsAsRequested(Context context, String manifestPermission) {
        // apply() updates the in-memory preferences at once and writes to disk later, so an
        // immediate getStatus already sees the flag.
        getPreferences(context).edit().putBoolean(manifestPermission, true).apply();
    }

    public static boolean isPermissionsRequestedEarlier(Context context, String manifestPermission) {
        // Defaults to false for a name never stored, which is what makes a first-time status
        // Unknown.
        return getPreferences(context).getBoolean(manifestPermission, false);
    }

    public static PermissionStatus getStatus(Context context, Permission permission) {
        String manifestPermission = toManifestPermission(permission);
        // A grant wins over the stored flag: camera asked and denied, then granted in settings,
        // reads Authorized.
        if (context.checkSelfPermission(manifestPermission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.Authorized;
        }
        // The flag is never cleared here, so a grant revoked after an earlier request reads
        // Denied, not Unknown.
        return isPermissionsRequestedEarlier(context, manifestPermission) ? PermissionStatus.Denied : PermissionStatus.Unknown;
    }

    private static SharedPreferences getPreferences(Context context) {
        // Every helper goes through here, so all flags land in one file private to the app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

/*
 * Callback for a finished request; both arguments are parallel arrays, matched index for index.
 */
package com.priterex.permissionskit;

/**
 * Handed in by the app; gets one status per requested permission, in the request's order.
 */
public interface IPermissionRequestListener {
    void onSuccess(Permission[] permissions, PermissionStatus[] statuses);
}

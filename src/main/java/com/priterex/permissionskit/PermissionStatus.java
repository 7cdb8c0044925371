/*
 * Result of one permission check: not yet asked, granted, or refused.
 */
package com.priterex.permissionskit;

public enum PermissionStatus {
    Unknown,
    Authorized,
    Denied
}

/*
 * Receives a permission request's outcome: the whole group granted, or not.
 */
package com.solvotro.common.permission;

public interface PermissionCallback {
    void onGranted();

    void onDenied();
}

/*
 * Stand-in for TedPermission (io.github.ParkSangGwon:tedpermission), written from the app's calls, because no
 * registry serves it.
 */
package com.gun0912.tedpermission;

import java.util.List;

/** Told once per check(), on the main thread: all granted, or which of the asked permissions were denied. */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}

/*
 * Receives the answer of Permission.check(), either granted or with the refused permissions.
 */
package tv.ip.permission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}

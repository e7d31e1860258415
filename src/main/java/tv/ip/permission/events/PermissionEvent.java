/*
 * Permission's subscriber reads hasPermission to pick onPermissionGranted; otherwise it passes
 * getDeniedPermissions, as the same list object, to onPermissionDenied.
 */
package tv.ip.permission.events;

import java.util.ArrayList;

/**
 * The outcome of one permission request, posted by PermissionActivity.
 */
public class PermissionEvent {
    private final boolean permission;
    private final ArrayList<String> deniedPermissions;

    public PermissionEvent(boolean permission, ArrayList<String> deniedPermissions) {
        this.permission = permission;
        // The list is stored as given, not copied.
        this.deniedPermissions = deniedPermissions;
    }

    public boolean hasPermission() {
        return permission;
    }

    public ArrayList<String> getDeniedPermissions() {
        return deniedPermissions;
    }
}

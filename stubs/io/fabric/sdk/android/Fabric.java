// Stand-in for Fabric, which no registry serves here: nothing initialises it in this build.
package io.fabric.sdk.android;

public class Fabric {
    public static boolean isInitialized() {
        return false;
    }
}

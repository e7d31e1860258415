package tv.ip.my.controller;

/**
 * A screen that shows the cloud-stream player controls.
 */
public interface IClsEvents {
    /** Shows the controls that the player's current state allows. */
    void setupClsControls();

    /** Disables the controls while a command is pending. */
    void lockClsControls();

    void unlockClsControls();
}

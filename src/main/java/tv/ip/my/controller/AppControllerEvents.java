package tv.ip.my.controller;

import tv.ip.platform.NotificationParams;

/**
 * The events that AppController hands to the screens that registered with addDelegate. Every
 * callback does nothing here: a screen overrides the ones it shows.
 */
public class AppControllerEvents {
    public void onNotification(NotificationParams params) {
    }

    public void onMASRequestStarted(NotificationParams params) {
    }

    public void onMASRequestCompleted(NotificationParams params) {
    }

    public void onMASMissingAuthentication() {
    }

    public void onSMSCode(String smsCode) {
    }

    public void onConnectionFailed() {
    }

    public void onDisconnected() {
    }

    public void onOffline() {
    }

    public void onDeprecatedAppVersionDetected() {
    }

    public void onAppInBackground() {
    }

    public void onAppInForeground() {
    }

    /** The channel screen must leave its channel and close. */
    public void onNeedClose() {
    }
    /** A cloud-stream upload has sent progress percent of media's file. */
    public void onCloudStreamUpload(tv.ip.my.model.ClsMedia media, int progress) {
    }

    /** The sponsored-internet notice: shown or not, trustable or not, and the operator's text. */
    public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
    }
}

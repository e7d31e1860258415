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

    /** A user came online. */
    public void onUserISON(String nick) {
    }

    /** A user went offline. */
    public void onUserISOFF(String nick) {
    }

    /**
     * One of my private or group messages changed state (a NotificationStatus); readList = true when
     * it holds for every message of mine in that conversation up to messageId.
     */
    public void onPrivateMessageStatusChange(long messageId, NotificationParams.NotificationStatus status, boolean readList) {
    }

    /** A member confirmed the delivery or the reading of one of my group messages. */
    public void onGroupMessageConfirm() {
    }

    /** The sponsored data state to show (SponsorInfoFragment). */
    public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
    }
}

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

    /** A user came online (ISON). */
    public void onUserISON(String nick) {
    }

    /** A user went offline (ISOFF). */
    public void onUserISOFF(String nick) {
    }

    /** The operator's sponsorship of the connection: whether it is on, trusted, and by whom. */
    public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
    }

    /** The favourite channel list finished loading (AppController.getFavoriteChannels). */
    public void onFavoriteChannelList(boolean success) {
    }
}

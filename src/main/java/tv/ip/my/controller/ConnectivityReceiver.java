/*
 * Ignores the intent's action and extras, so any broadcast routed to this receiver triggers a
 * network-change notification.
 */
package tv.ip.my.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.ip.my.util.NetworkObservable;

/**
 * Passes the connectivity broadcasts on to NetworkObservable's observers.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // No connectivity details are passed along, so observers must query the new network state
        // themselves.
        NetworkObservable.getInstance().notifyNetworkChanged();
    }
}

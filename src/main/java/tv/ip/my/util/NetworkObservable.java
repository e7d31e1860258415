/*
 * One shared Observable; setChanged comes first because Observable skips notifyObservers unless it
 * is marked changed.
 */
package tv.ip.my.util;

import java.util.Observable;

/**
 * Tells its observers that the network changed.
 */
public class NetworkObservable extends Observable {
    private static final NetworkObservable sInstance = new NetworkObservable();

    public static NetworkObservable getInstance() {
        return sInstance;
    }

    public void notifyNetworkChanged() {
        setChanged();
        notifyObservers();
    }
}

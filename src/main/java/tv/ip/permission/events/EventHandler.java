/*
 * A single process-wide instance; post calls each subscriber synchronously on the posting thread,
 * in registration order.
 */
package tv.ip.permission.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small event bus: each posted event goes to every subscriber registered at that moment.
 */
public class EventHandler {
    public interface Subscriber {
        void onEvent(Object event);
    }

    private static final EventHandler sInstance = new EventHandler();
    /**
     * Copy-on-write: post walks a snapshot, so a subscriber may unregister itself mid-post, and
     * one added during a post misses that event.
     */
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public static EventHandler getInstance() {
        return sInstance;
    }

    public void register(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void unregister(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        for (Subscriber subscriber : subscribers) {
            subscriber.onEvent(event);
        }
    }
}

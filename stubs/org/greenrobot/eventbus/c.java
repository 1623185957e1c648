package org.greenrobot.eventbus;

/**
 * Stand-in for the app's shrunk name of EventBus's default bus: a() is the bus, d(Object) posts.
 * It hands on to the real EventBus (org.greenrobot:eventbus).
 */
public class c {
    private static final c INSTANCE = new c();

    public static c a() {
        return INSTANCE;
    }

    public void d(Object event) {
        EventBus.getDefault().post(event);
    }
}

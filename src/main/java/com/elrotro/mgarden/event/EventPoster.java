/*
 * Wraps one static Otto Bus shared by the whole process, so any object can register, unregister
 * and post through static calls. A handler receives only posts made while its object is
 * registered.
 */
package com.elrotro.mgarden.event;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's event bus: subscribers mark their handlers with Otto's @Subscribe.
 */
public class EventPoster {
    /**
     * ThreadEnforcer.ANY accepts calls from any thread, and Otto runs handlers on the posting
     * thread.
     */
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    public static void register(Object subscriber) {
        bus.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public static void post(Object event) {
        bus.post(event);
    }
}

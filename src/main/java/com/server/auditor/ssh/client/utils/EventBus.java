/*
 * Callers post and register through getInstance, so the whole process shares one bus and its
 * subscribers.
 */
package com.server.auditor.ssh.client.utils;

/** The app's one event bus: greenrobot's default EventBus. */
public final class EventBus {

    private EventBus() {
    }

    public static org.greenrobot.eventbus.EventBus getInstance() {
        return org.greenrobot.eventbus.EventBus.getDefault();
    }
}

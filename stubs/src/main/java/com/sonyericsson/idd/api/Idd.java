/*
 * Stand-in for the diagnostics API of the phone: it keeps the events that it is given, where a
 * test can read them, and sends nothing.
 */
package com.sonyericsson.idd.api;

import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the probe events of the app.
 */
public final class Idd {

    private static final List<MessageLite> sEvents = new ArrayList<MessageLite>();

    private Idd() {
    }

    /**
     * Adds an event.
     *
     * @param event the probe message
     */
    public static synchronized void addEvent(MessageLite event) {
        sEvents.add(event);
    }

    /**
     * @return the events added so far, oldest first
     */
    public static synchronized List<MessageLite> getEvents() {
        return new ArrayList<MessageLite>(sEvents);
    }
}

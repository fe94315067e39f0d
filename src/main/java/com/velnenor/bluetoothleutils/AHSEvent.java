/*
 * Holds one event as three ints (a code, a value and a payload), set only by the constructor and
 * read back through getters.
 */
package com.velnenor.bluetoothleutils;

/**
 * Class to represent a ahs event
 */
public class AHSEvent {
    private int mEventCode;
    private int mEventValue;
    private int mEventPayload;

    public AHSEvent(int code, int value, int payload) {
        mEventCode = code;
        mEventValue = value;
        mEventPayload = payload;
    }

    public int getEventCode() {
        return mEventCode;
    }

    public int getEventValue() {
        return mEventValue;
    }

    public int getEventPayload() {
        return mEventPayload;
    }
}

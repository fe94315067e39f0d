/*
 * Holds one log string and an uptime count, both set only by the constructor and read back through
 * getters.
 */
package com.velnenor.bluetoothleutils;

/**
 * Class to represent a ahs log
 */
public class AHSLog {
    private String mLog;
    private int mUptime;

    public AHSLog(String log, int uptime) {
        mLog = log;
        mUptime = uptime;
    }

    public String getLog() {
        return mLog;
    }

    public int getUptime() {
        return mUptime;
    }
}

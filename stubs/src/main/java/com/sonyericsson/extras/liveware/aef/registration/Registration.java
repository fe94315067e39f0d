/*
 * Stand-in for the companion app's SDK class of the same name: the content URIs of the tables of
 * its registration provider, which the host app writes and reads. Only what the app uses.
 */
package com.sonyericsson.extras.liveware.aef.registration;

import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.registration.deviceinfo.DeviceInfo;

/**
 * URIs of the registration provider's tables, under {@link DeviceInfo#BASE_URI}.
 */
public final class Registration {

    private Registration() {
    }

    /** The host applications. */
    public interface HostApp {
        /** URI of the host_application table. */
        Uri URI = Uri.withAppendedPath(DeviceInfo.BASE_URI, "host_application");
    }

    /** The accessories of the host applications. */
    public interface Device {
        /** URI of the device table. */
        Uri URI = Uri.withAppendedPath(DeviceInfo.BASE_URI, "device");
    }

    /** The displays of the accessories. */
    public interface Display {
        /** URI of the display table. */
        Uri URI = Uri.withAppendedPath(DeviceInfo.BASE_URI, "display");
    }

    /** The sensors of the accessories. */
    public interface Sensor {
        /** URI of the sensor table. */
        Uri URI = Uri.withAppendedPath(DeviceInfo.BASE_URI, "sensor");
    }

    /** The sensor types. */
    public interface SensorType {
        /** URI of the sensor_type table. */
        Uri URI = Uri.withAppendedPath(DeviceInfo.BASE_URI, "sensor_type");
    }

    /** The key pads. */
    public interface KeyPad {
        /** URI of the keypad table. */
        Uri URI = Uri.withAppendedPath(DeviceInfo.BASE_URI, "keypad");
    }

    /** The inputs of the accessories. */
    public interface Input {
        /** URI of the input table. */
        Uri URI = Uri.withAppendedPath(DeviceInfo.BASE_URI, "input");
    }

    /** The taps of the accessories. */
    public interface Tap {
        /** URI of the tap table. */
        Uri URI = Uri.withAppendedPath(DeviceInfo.BASE_URI, "tap");
    }

    /** The registered extensions. */
    public interface Extension {
        /** URI of the extension table. */
        Uri URI = Uri.withAppendedPath(DeviceInfo.BASE_URI, "extension");
    }
}

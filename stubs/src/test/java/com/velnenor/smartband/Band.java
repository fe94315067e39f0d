/*
 * Stand-in for the band: a GATT peer on Robolectric's Bluetooth shadows. It serves the services
 * and characteristics of the band's profiles, answers reads from its own state, keeps what the
 * app writes, and notifies characteristics whose 0x2902 descriptor the app enabled, one value
 * at a time, as the host harness pumps it.
 */
package com.velnenor.smartband;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.velnenor.bluetoothleutils.BLEConstants;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.bluetoothleutils.profiles.BatteryProfile;
import com.velnenor.bluetoothleutils.profiles.DeviceInformationProfile;
import com.velnenor.bluetoothleutils.profiles.GenericAccessProfile;
import com.velnenor.bluetoothleutils.profiles.LinkLossProfile;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The band, in normal mode or, after a mode write of 3, in DFU mode.
 */
public class Band implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    /** The band's address. */
    public static final String ADDRESS = "00:11:22:AA:BB:CC";

    /** The appearance of the band in normal mode. */
    public static final int APPEARANCE = 1088;

    private static final UUID CCCD = BLEConstants.Descriptors.CLIENT_CHARACTERISTIC_CONFIGURATION;

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final String mAddress;
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Map<UUID, List<byte[]>> mWrites = new HashMap<>();
    private final Deque<Runnable> mEvents = new ArrayDeque<>();
    private final List<byte[]> mLog = new ArrayList<>();
    private final Map<UUID, Integer> mReads = new HashMap<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;

    /** A band in normal mode, in range of the phone, with the firmware given. */
    public Band(String firmware) {
        mAddress = ADDRESS;
        service(GenericAccessProfile.GENERIC_ACCESS_SERVICE_UUID,
                chara(GenericAccessProfile.DEVICE_NAME_UUID, READ, text("SWR10")),
                chara(GenericAccessProfile.APPEARANCE_UUID, READ, uint(APPEARANCE, 2)));
        service(DeviceInformationProfile.DEVICE_INFORMATION_SERVICE_UUID,
                chara(DeviceInformationProfile.FIRMWARE_REVISION_UUID, READ, text(firmware)),
                chara(DeviceInformationProfile.SOFTWARE_REVISION_UUID, READ, text("1.0.0")),
                chara(DeviceInformationProfile.HARDWARE_REVISION_UUID, READ, text("HW2")));
        service(BatteryProfile.BATTERY_SERVICE_UUID,
                chara(BatteryProfile.BATTERY_LEVEL_UUID, READ | NOTIFY, uint(80, 1)));
        service(LinkLossProfile.LINK_LOSS_SERVICE_UUID,
                chara(LinkLossProfile.ALERT_LEVEL_UUID, READ | WRITE, uint(0, 1)));
        service(AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                chara(AHServiceProfile.PROTOCOL_VERSION_UUID, READ, uint(1, 1)),
                chara(AHServiceProfile.MODE_UUID, READ | WRITE, uint(0, 1)),
                chara(AHServiceProfile.DATA_UUID, READ | NOTIFY, uint(0, 4)),
                chara(AHServiceProfile.NOTIFICATION_UUID, WRITE, new byte[16]),
                chara(AHServiceProfile.USER_TARGET_UUID, WRITE, uint(0, 4)),
                chara(AHServiceProfile.ALARM_UUID, READ | WRITE, uint(0, 4)),
                chara(AHServiceProfile.ACCELEROMETER_DATA_UUID, WRITE | NOTIFY, uint(0, 4)),
                chara(AHServiceProfile.CURRENT_TIME_UUID, READ | WRITE, uint(0, 4)),
                chara(AHServiceProfile.EVENT_UUID, NOTIFY, uint(0, 4)),
                chara(AHServiceProfile.AHS_CONTROL_POINT_UUID, WRITE, uint(0, 1)),
                chara(AHServiceProfile.DEBUG_UUID, NOTIFY, uint(0, 4)),
                chara(AHServiceProfile.AHS_AUTO_NIGHT_MODE_UUID, READ | WRITE, uint(0, 4)));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
        shadowOf(device).setName("SWR10");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** The text as UTF-8 bytes. */
    public static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The value as little-endian bytes. */
    public static byte[] uint(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    private BluetoothGattCharacteristic chara(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic chara = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ
                        | BluetoothGattCharacteristic.PERMISSION_WRITE);
        chara.setValue(value);
        if ((properties & NOTIFY) != 0) {
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            chara.addDescriptor(cccd);
        }
        mCharacteristics.put(uuid, chara);
        return chara;
    }

    private void service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic chara : characteristics) {
            service.addCharacteristic(chara);
        }
        mServices.add(service);
    }

    @Override
    public synchronized void onNewGattConnection(BluetoothGatt gatt) {
        mGatt = gatt;
        mEvents.add(this::connect);
    }

    private void connect() {
        ShadowBluetoothGatt shadow = shadowOf(mGatt);
        if (!(shadow.getGattCallback() instanceof Relay)) {
            mApp = shadow.getGattCallback();
            shadow.setGattCallback(new Relay());
        }
        for (BluetoothGattService service : mServices) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic chara : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(chara);
            }
        }
        shadow.notifyConnection(mAddress);
    }

    /** Runs the band's next pending event; false when there is none. */
    public boolean pump() {
        Runnable event;
        synchronized (this) {
            event = mEvents.poll();
        }
        if (event != null) {
            event.run();
        }
        return event != null;
    }

    /** The band's current value of a characteristic. */
    public synchronized byte[] value(UUID uuid) {
        return mCharacteristics.get(uuid).getValue();
    }

    /** Sets the band's value of a characteristic, without notifying. */
    public synchronized void set(UUID uuid, byte[] value) {
        mCharacteristics.get(uuid).setValue(value);
    }

    /** The values that the app wrote to a characteristic, oldest first. */
    public synchronized List<byte[]> written(UUID uuid) {
        List<byte[]> writes = mWrites.get(uuid);
        return writes == null ? new ArrayList<byte[]>() : new ArrayList<>(writes);
    }

    /** How often the app read a characteristic. */
    public synchronized int reads(UUID uuid) {
        return mReads.getOrDefault(uuid, 0);
    }

    /** Whether the app enabled the characteristic's notifications. */
    public synchronized boolean notifying(UUID uuid) {
        BluetoothGattDescriptor cccd = mCharacteristics.get(uuid).getDescriptor(CCCD);
        return cccd != null && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                cccd.getValue());
    }

    /**
     * Notifies a new value, when the app enabled notifications; it reaches the app when the
     * harness pumps the band.
     */
    public synchronized void notify(final UUID uuid, final byte[] value) {
        if (notifying(uuid)) {
            mEvents.add(() -> {
                BluetoothGattCharacteristic chara = mCharacteristics.get(uuid);
                chara.setValue(value);
                mApp.onCharacteristicChanged(mGatt, chara);
            });
        }
    }

    /**
     * Notifies an event: the uptime or payload, then the event word with its code in the top
     * byte and its value below.
     */
    public void event(int code, int value, int payload) {
        byte[] event = new byte[8];
        System.arraycopy(uint(payload, 4), 0, event, 0, 4);
        System.arraycopy(uint(((long) code << 24) | value, 4), 0, event, 4, 4);
        notify(AHServiceProfile.EVENT_UUID, event);
    }

    /** Sets and notifies the battery level. */
    public void setBattery(int level) {
        set(BatteryProfile.BATTERY_LEVEL_UUID, uint(level, 1));
        notify(BatteryProfile.BATTERY_LEVEL_UUID, uint(level, 1));
    }

    /** Drops the link, as when the band goes out of range. */
    public synchronized void dropLink() {
        mEvents.add(() -> shadowOf(mGatt).notifyDisconnection(mAddress));
    }

    /** Logs pages of lifelog, each a header of its time in AHS seconds and its entries. */
    public synchronized void log(byte[]... pages) {
        mLog.addAll(Arrays.asList(pages));
    }

    /** Takes an app's write to a characteristic. */
    protected void onWrite(BluetoothGattCharacteristic chara) {
    }

    /**
     * Takes an app's read of a characteristic: a read of the data streams the log, page by page,
     * then the end of transmission, and forgets what it sent.
     */
    protected synchronized void onRead(BluetoothGattCharacteristic chara) {
        mReads.merge(chara.getUuid(), 1, Integer::sum);
        if (AHServiceProfile.DATA_UUID.equals(chara.getUuid())) {
            for (byte[] page : mLog) {
                notify(AHServiceProfile.DATA_UUID, page);
            }
            notify(AHServiceProfile.DATA_UUID,
                    new byte[] {(byte) 0xff, (byte) 0xee, (byte) 0xee, (byte) 0xee});
            mLog.clear();
        }
    }

    /** Passes the GATT callbacks on to the app, seeing its writes and reads on the way. */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chara,
                int status) {
            onRead(chara);
            mApp.onCharacteristicRead(gatt, chara, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chara,
                int status) {
            synchronized (Band.this) {
                mWrites.computeIfAbsent(chara.getUuid(), k -> new ArrayList<>())
                        .add(chara.getValue().clone());
            }
            onWrite(chara);
            mApp.onCharacteristicWrite(gatt, chara, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            mApp.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mApp.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}

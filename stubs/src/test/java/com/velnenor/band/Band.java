/*
 * Stand-in for the band: a GATT peer on Robolectric's Bluetooth shadows. It serves the services
 * and characteristics of the band's profiles, answers reads from its own state, keeps what the
 * app writes, and notifies characteristics whose 0x2902 descriptor the app enabled, one value
 * at a time, as the host harness pumps it.
 */
package com.velnenor.band;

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
import com.velnenor.bluetoothleutils.profiles.DFUProfile;
import com.velnenor.bluetoothleutils.profiles.DeviceInformationProfile;
import com.velnenor.bluetoothleutils.profiles.GenericAccessProfile;
import com.velnenor.bluetoothleutils.profiles.LinkLossProfile;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

    /** The band's model name. */
    public static final String NAME = "Wristband";

    /** The appearance of the band in normal mode. */
    private static final int APPEARANCE = 1088;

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
    private final List<BluetoothGattService> mDfuServices = new ArrayList<>();
    private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private int mExpected;
    private int mImageSize;
    private int mCrc;
    private int mPacketsPerReceipt;
    private int mPackets;
    private boolean mInDfu;
    private boolean mLinkDown;
    private boolean mFailValidation;
    private boolean mFailDiscovery;
    private int mDiscoveries;
    private UUID mFailRead;
    private String mFirmware;
    private String mImageFirmware;
    private int mDropLinkAt = -1;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;

    /** A band in normal mode, in range of the phone, with the firmware given. */
    public Band(String firmware) {
        mAddress = ADDRESS;
        mFirmware = firmware;
        service(GenericAccessProfile.GENERIC_ACCESS_SERVICE_UUID,
                chara(GenericAccessProfile.DEVICE_NAME_UUID, READ, text(NAME)),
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
                chara(AHServiceProfile.DEBUG_UUID, READ | NOTIFY, uint(3600, 4)),
                chara(AHServiceProfile.AHS_AUTO_NIGHT_MODE_UUID, READ | WRITE, uint(0, 4)));
        List<BluetoothGattService> normal = new ArrayList<>(mServices);
        mServices.clear();
        service(GenericAccessProfile.GENERIC_ACCESS_SERVICE_UUID,
                chara(GenericAccessProfile.APPEARANCE_UUID, READ, uint(0, 2)));
        service(DFUProfile.DFU_SERVICE_UUID,
                chara(DFUProfile.DFU_CONTROL_POINT_UUID, WRITE | NOTIFY, uint(0, 1)),
                chara(DFUProfile.DFU_PACKET_UUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, uint(0, 4)));
        mDfuServices.addAll(mServices);
        mServices.clear();
        mServices.addAll(normal);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** The text as UTF-8 bytes. */
    private static byte[] text(String text) {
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
        mCharacteristics.putIfAbsent(uuid, chara);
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
        for (BluetoothGattService service : mInDfu ? mDfuServices : mServices) {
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
    private synchronized void notify(final UUID uuid, final byte[] value) {
        if (notifying(uuid) && !mLinkDown) {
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

    /**
     * Drops the link, as when the band goes out of range: what the band had yet to send is lost,
     * and it takes no writes until the app connects again.
     */
    public synchronized void dropLink() {
        mLinkDown = true;
        mEvents.clear();
        mEvents.add(() -> shadowOf(mGatt).notifyDisconnection(mAddress));
    }

    /** Logs pages of lifelog, each a header of its time in AHS seconds and its entries. */
    public synchronized void log(byte[]... pages) {
        mLog.addAll(Arrays.asList(pages));
    }

    /** The firmware that the band runs. */
    public synchronized String firmware() {
        return mFirmware;
    }

    /** The image that the band received in DFU mode so far. */
    public synchronized byte[] image() {
        return mImage.toByteArray();
    }

    /** Whether the band is in DFU mode. */
    public synchronized boolean inDfu() {
        return mInDfu;
    }

    /** The firmware version of the image that the app sends. */
    public synchronized void imageOf(String firmware) {
        mImageFirmware = firmware;
    }

    /** Makes the band drop the link once it has received so many bytes of an image. */
    public synchronized void dropLinkAt(int bytes) {
        mDropLinkAt = bytes;
    }

    /** Makes the band refuse the next image that it validates. */
    public synchronized void failValidation() {
        mFailValidation = true;
    }

    /** Makes every discovery of the band's services fail. */
    public synchronized void failDiscovery() {
        mFailDiscovery = true;
    }

    /** How many times the app discovered the band's services. */
    public synchronized int discoveries() {
        return mDiscoveries;
    }

    /** Makes the band fail the next read of the characteristic. */
    public synchronized void failNextRead(UUID uuid) {
        mFailRead = uuid;
    }

    /**
     * Reboots the band into the other mode: it drops the link, and serves the other mode's
     * services when the app connects again.
     */
    private void reboot(final boolean dfu) {
        mLinkDown = true;
        mEvents.clear();
        mEvents.add(() -> {
            ShadowBluetoothGatt shadow = shadowOf(mGatt);
            for (BluetoothGattService service : mInDfu ? mDfuServices : mServices) {
                shadow.removeDiscoverableService(service);
            }
            mInDfu = dfu;
            for (BluetoothGattService service : mInDfu ? mDfuServices : mServices) {
                shadow.addDiscoverableService(service);
            }
            shadow.notifyDisconnection(mAddress);
        });
    }

    /**
     * Crashes on purpose: the crash report goes out on the debug characteristic in 16 parts of
     * 20 bytes: uptime, failure, line, error code, file name, then the stack.
     */
    private void crash() {
        ByteBuffer report = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN);
        report.putInt(3600).putShort((short) 1).putShort((short) 42).putInt(7);
        report.put(Arrays.copyOf(text("main.c"), 32));
        for (int frame = 0; report.remaining() > 0; frame++) {
            report.putInt(0x1000 + 4 * frame);
        }
        for (int part = 0; part < 16; part++) {
            notify(AHServiceProfile.DEBUG_UUID,
                    Arrays.copyOfRange(report.array(), part * 20, part * 20 + 20));
        }
    }

    private void respond(int opCode, int status, byte... more) {
        byte[] response = new byte[3 + more.length];
        response[0] = DFUProfile.CONTROL_OP_CODE.RESPONSE;
        response[1] = (byte) opCode;
        response[2] = (byte) status;
        System.arraycopy(more, 0, response, 3, more.length);
        notify(DFUProfile.DFU_CONTROL_POINT_UUID, response);
    }

    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    /**
     * Takes an app's write to a characteristic: a mode of 3 reboots the band into DFU mode, where
     * it takes the image size, its CRC, the image in packets with a receipt every so many
     * packets, then validates the image and activates it, rebooting into normal mode.
     */
    private synchronized void onWrite(BluetoothGattCharacteristic chara) {
        byte[] value = chara.getValue();
        UUID uuid = chara.getUuid();
        if (AHServiceProfile.MODE_UUID.equals(uuid) && value[0] == 3) {
            reboot(true);
        } else if (AHServiceProfile.AHS_CONTROL_POINT_UUID.equals(uuid) && value[0] == 0) {
            crash();
        } else if (DFUProfile.DFU_CONTROL_POINT_UUID.equals(uuid)) {
            switch (value[0]) {
                case DFUProfile.CONTROL_OP_CODE.START_DFU:
                case DFUProfile.CONTROL_OP_CODE.RECEIVE_INT:
                    mExpected = value[0];
                    break;
                case DFUProfile.CONTROL_OP_CODE.PACKET_RECEIVED_NOTIFICAITON:
                    mPacketsPerReceipt = (value[1] & 0xff) | (value[2] & 0xff) << 8;
                    break;
                case DFUProfile.CONTROL_OP_CODE.RECEIVE_FW:
                    mImage.reset();
                    mPackets = 0;
                    break;
                case DFUProfile.CONTROL_OP_CODE.RECEIVED_IMAGE_SIZE:
                    respond(value[0], DFUProfile.RESPONSE_CODE.SUCCESS, uint(mImage.size(), 4));
                    break;
                case DFUProfile.CONTROL_OP_CODE.VALIDATE:
                    boolean valid = !mFailValidation && crc16(mImage.toByteArray()) == mCrc;
                    mFailValidation = false;
                    respond(value[0], valid ? DFUProfile.RESPONSE_CODE.SUCCESS
                            : DFUProfile.RESPONSE_CODE.CRC_ERROR);
                    break;
                case DFUProfile.CONTROL_OP_CODE.ACTIVATE_N_RESET:
                    mFirmware = mImageFirmware;
                    set(DeviceInformationProfile.FIRMWARE_REVISION_UUID, text(mFirmware));
                    reboot(false);
                    break;
                case DFUProfile.CONTROL_OP_CODE.SYS_RESET:
                    reboot(false);
                    break;
                default:
                    break;
            }
        } else if (DFUProfile.DFU_PACKET_UUID.equals(uuid)) {
            if (mExpected == DFUProfile.CONTROL_OP_CODE.START_DFU) {
                mImageSize = (value[0] & 0xff) | (value[1] & 0xff) << 8
                        | (value[2] & 0xff) << 16 | (value[3] & 0xff) << 24;
                respond(mExpected, DFUProfile.RESPONSE_CODE.SUCCESS);
                mExpected = 0;
            } else if (mExpected == DFUProfile.CONTROL_OP_CODE.RECEIVE_INT) {
                mCrc = (value[0] & 0xff) | (value[1] & 0xff) << 8;
                respond(mExpected, DFUProfile.RESPONSE_CODE.SUCCESS);
                mExpected = 0;
            } else {
                mImage.write(value, 0, value.length);
                mPackets++;
                if (mImage.size() == mDropLinkAt) {
                    mDropLinkAt = -1;
                    dropLink();
                } else if (mImage.size() >= mImageSize) {
                    respond(DFUProfile.CONTROL_OP_CODE.RECEIVE_FW,
                            DFUProfile.RESPONSE_CODE.SUCCESS);
                } else if (mPackets % mPacketsPerReceipt == 0) {
                    byte[] receipt = new byte[5];
                    receipt[0] = DFUProfile.CONTROL_OP_CODE.PKT_RCPT_NOTIF;
                    System.arraycopy(uint(mImage.size(), 4), 0, receipt, 1, 4);
                    notify(DFUProfile.DFU_CONTROL_POINT_UUID, receipt);
                }
            }
        }
    }

    /**
     * Takes an app's read of a characteristic: a read of the data streams the log, page by page,
     * then the end of transmission, and forgets what it sent.
     */
    private synchronized void onRead(BluetoothGattCharacteristic chara) {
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
            synchronized (Band.this) {
                mLinkDown &= newState != BluetoothGatt.STATE_CONNECTED;
            }
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            boolean failed;
            synchronized (Band.this) {
                failed = mFailDiscovery;
                mDiscoveries++;
            }
            mApp.onServicesDiscovered(gatt, failed ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chara,
                int status) {
            boolean failed;
            synchronized (Band.this) {
                failed = chara.getUuid().equals(mFailRead);
                mFailRead = failed ? null : mFailRead;
            }
            onRead(chara);
            mApp.onCharacteristicRead(gatt, chara, failed ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chara,
                int status) {
            boolean lost;
            synchronized (Band.this) {
                lost = mLinkDown;
                if (!lost) {
                    mWrites.computeIfAbsent(chara.getUuid(), k -> new ArrayList<>())
                            .add(chara.getValue().clone());
                    onWrite(chara);
                }
            }
            mApp.onCharacteristicWrite(gatt, chara, lost ? BluetoothGatt.GATT_FAILURE : status);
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

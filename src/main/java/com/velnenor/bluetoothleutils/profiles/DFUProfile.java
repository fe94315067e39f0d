package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.velnenor.bluetoothleutils.DFUControlPointResponse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.UUID;

/**
 * Device Firmware Update Service are defined by Nordic Semiconductor ASA.
 */
public class DFUProfile {

    /**
     * Only the low 32 bits differ between the four DFU UUIDs; each one is the 8-digit prefix
     * concatenated with this shared suffix.
     */
    private static final String NORDIC_BASE_UUID_STRING = "-1212-efde-1523-785feabcd123";
    public static final UUID DFU_SERVICE_UUID = UUID.fromString(
            "00001530" + NORDIC_BASE_UUID_STRING);
    public static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString(
            "00001531" + NORDIC_BASE_UUID_STRING);
    public static final UUID DFU_PACKET_UUID = UUID.fromString(
            "00001532" + NORDIC_BASE_UUID_STRING);
    public static final UUID DFU_STATUS_REPORT_UUID = UUID.fromString(
            "00001533" + NORDIC_BASE_UUID_STRING);


    /**
     * Assigned Numbers for Op Code
     */
    public static interface CONTROL_OP_CODE {
        public static final int START_DFU = 1;
        public static final int RECEIVE_INT  = 2;
        public static final int RECEIVE_FW = 3;
        public static final int VALIDATE = 4;
        public static final int ACTIVATE_N_RESET  = 5;
        public static final int SYS_RESET = 6;

        public static final int RECEIVED_IMAGE_SIZE = 7;
        public static final int PACKET_RECEIVED_NOTIFICAITON = 8;

        /**
         * PKT_RCPT_NOTIF and RESPONSE are op codes the peripheral sends back. They are read from
         * the first byte of a notification, not written.
         */
        public static final int PKT_RCPT_NOTIF = 17;
        public static final int RESPONSE = 16;
    }

    /**
     * Assigned Numbers for Response Code
     */
    public static interface RESPONSE_CODE {
        public static final int SUCCESS = 1;
        public static final int INVALID_STATE = 2;
        public static final int NOT_SUPPORTED = 3;
        public static final int DATA_SIZE_EXCEEDS_LIMIT = 4;
        public static final int CRC_ERROR = 5;
        public static final int OPERATION_FAILED = 6;
    }

    /**
     * A category list of human readable name corresponding to DFU Control Point UUID
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(DFU_SERVICE_UUID, "Device Firmware Update Service");
        sUUIDNameMap.put(DFU_CONTROL_POINT_UUID, "Control Point");
        sUUIDNameMap.put(DFU_PACKET_UUID, "Packet");
        sUUIDNameMap.put(DFU_STATUS_REPORT_UUID, "Status Report");
    }

    /**
     * Returns the UUID name map
     *
     * @return sUUIDNameMap
     */
    public static HashMap<UUID, String> getsUUIDNameMap() {
        return sUUIDNameMap;
    }

    /**
     * @param service the corresponding service to find
     * @return BluetoothGattCharacteristic for control point UUID is implemented in the DFU profile
     */
    public static BluetoothGattCharacteristic getControlPointChara(BluetoothGattService service) {
        return service.getCharacteristic(DFU_CONTROL_POINT_UUID);
    }

    /**
     * Set control point operation code
     *
     * @param characteristic  the corresponding characteristic to find
     * @param commandOpCode  one of the CONTROL_OP_CODE.. interface
     * @return {@link android.bluetooth.BluetoothGattCharacteristic} characteristic
     */
    public static BluetoothGattCharacteristic setControlPoint(
                                                    BluetoothGattCharacteristic characteristic,
                                                    int commandOpCode) {

        // FORMAT_UINT8 writes only the low byte at offset 0, so an op code above 255 is truncated.
        // Null is returned when the characteristic cannot hold the value.
        if (characteristic.setValue(commandOpCode, BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
            return characteristic;
        } else {
            return null;
        }
    }

    /**
     * @param service service from the profile that is desired to read
     * @return BluetoothGattCharacteristic for PACKET UUID is implemented in the DFU profile
     */
    public static BluetoothGattCharacteristic getPacketChara(BluetoothGattService service) {
        return service.getCharacteristic(DFU_PACKET_UUID);
    }

    public static BluetoothGattCharacteristic setImageSize(
                                                    BluetoothGattCharacteristic characteristic,
                                                    int imageSize) {

        // The size is written as four little-endian bytes at offset 0. Negative ints therefore
        // come out as their unsigned bit pattern.
        if (characteristic.setValue(imageSize, BluetoothGattCharacteristic.FORMAT_UINT32, 0)) {
            return characteristic;
        } else {
            return null;
        }
    }

    /**
     *
     * @param characteristic {@link android.bluetooth.BluetoothGattCharacteristic} to set
     * @param data byte[] with maximum 20 bytes
     * @return the characteristic, or null if the value could not be set
     * @throws IllegalArgumentException if data is null or greater than 20 bytes
     */
    public static BluetoothGattCharacteristic setPacket(BluetoothGattCharacteristic characteristic,
            byte[] data) throws IllegalArgumentException {

        // A null array is rejected here with the same exception as an oversized one, so callers
        // never reach setValue with null. Exactly 20 bytes is allowed.
        if (data == null || data.length > 20) {
            throw new IllegalArgumentException("the data argument cannot contain more " +
                    "than 20 bytes");
        }

        // The whole characteristic value is replaced by data, so any earlier op code or length is
        // discarded.
        if (characteristic.setValue(data)) {
            return characteristic;
        } else {
            return null;
        }
    }

    /**
     * this method is useful when writing the characteristic for initiating the DFU procedure.
     * As well as in the middel of the DFU procedure
     *
     * @param characteristic {@link android.bluetooth.BluetoothGattCharacteristic} to set
     * @param numberPackages number of packets between each packet receipt notification
     * @return the characteristic, or null if the value could not be set
     */
    public static BluetoothGattCharacteristic setPeriodicUpdate(
                                                    BluetoothGattCharacteristic characteristic,
                                                    int numberPackages) {
        // The value is reset to three zero bytes first so the UINT16 write at offset 1 has
        // room. For example, numberPackages 10 yields bytes 08 0A 00.
        characteristic.setValue(new byte[3]);
        // set the 8 bit operation op code.
        if (!characteristic.setValue(DFUProfile.CONTROL_OP_CODE.PACKET_RECEIVED_NOTIFICAITON,
                BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
            return null;
        }
        // set the number of packages
        if (!characteristic.setValue(numberPackages, BluetoothGattCharacteristic.FORMAT_UINT16, 1)) {
            return null;
        }

        return characteristic;
    }

    public static BluetoothGattCharacteristic setCRCChecksum(
                                                  BluetoothGattCharacteristic characteristic,
                                                  int crc) {
        // The value is reset to two bytes so any longer previous value does not leave trailing
        // bytes after the CRC.
        characteristic.setValue(new byte[2]);
        if (characteristic.setValue(crc, BluetoothGattCharacteristic.FORMAT_UINT16, 0)) {
            return characteristic;
        }

        return null;
    }

    /**
     * Byte 0 of a control point notification carries the op code, which is RESPONSE for replies.
     */
    public static int readControlPointOPCode(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    /**
     * @param characteristic {@link android.bluetooth.BluetoothGattCharacteristic} to set
     *
     * @return {@link com.velnenor.bluetoothleutils.DFUControlPointResponse} class
     * with two fields. First one is
     *  the operation code and second is the response code
     */
    public static DFUControlPointResponse readControlPointResponse(
                                              BluetoothGattCharacteristic characteristic) {

        // Byte 0 holds the RESPONSE op code and is skipped. Byte 1 is the request op code being
        // answered and byte 2 is a RESPONSE_CODE value.
        return new DFUControlPointResponse(
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2));
    }

    /**
     * Reads the number of bytes received, the little-endian 32-bit integer that follows the
     * response's op code, request op code and response code.
     */
    public static int readReceivedNumberOfBytes(BluetoothGattCharacteristic characteristic) {
        // A value shorter than 7 bytes makes wrap throw IndexOutOfBoundsException.
        ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue(), 3, 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }


}

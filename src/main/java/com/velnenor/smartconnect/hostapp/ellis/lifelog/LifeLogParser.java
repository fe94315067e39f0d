package com.velnenor.smartconnect.hostapp.ellis.lifelog;

import com.velnenor.bluetoothleutils.profiles.ProfileUtils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Parses a stream of chunks made of 4-byte records. A chunk starting with byte 0 carries an 8-byte
 * header whose bytes 4 to 7 are a little-endian seconds timestamp; every later record is offset in
 * minutes from that timestamp.
 */
public class LifeLogParser {
    /**
     * Byte array to signal that transmission is over
     */
    private static final byte[] EOF;

    /**
     * Byte array to signal that data should be ignored. This page is empty
     */
    private static final byte[] EMPTY_PAGE;

    /**
     * Byte array for an empty entry. This is used to determine if an entry should be logged
     */
    private static final byte[] EMPTY_ENTRY;

    /**
     * Byte array to signal that data should be ignored. This page is not valid.
     */
    private static final byte[] INVALID_ENTRY;

    /**
     * Byte that signals that a new page of lifelogData is sent.
     */
    private static final int NEW_PAGE = 0x00;

    static {
        // Invalid page marker: 0x01 followed by three 0xEE bytes.
        INVALID_ENTRY = new byte[4];
        INVALID_ENTRY[0] = 1;
        Arrays.fill(INVALID_ENTRY, 1, INVALID_ENTRY.length,
                (byte) 0xee);
        // End of transmission marker: 0xFF followed by three 0xEE bytes.
        EOF = new byte[4];
        EOF[0] = (byte) 0xff;
        Arrays.fill(EOF, 1, EOF.length,
                (byte) 0xee);

        // EMPTY_PAGE and EMPTY_ENTRY hold the same four 0xFF bytes; one is matched against the
        // chunk start, the other against each record.
        EMPTY_PAGE = new byte[4];
        Arrays.fill(EMPTY_PAGE, (byte) 0xff);

        EMPTY_ENTRY = new byte[4];
        Arrays.fill(EMPTY_ENTRY, (byte) 0xff);
    }

    /**
     * Parsed lifeLog data.
     */
    private LifeLog mLifeLog = new LifeLog();

    /**
     * Time stamp for current lifeLog data.
     */
    private Date mTimestamp = null;

    /**
     * Boolean to determine if the lifelog is completed during parsing.
     */
    private boolean mLifeLogComplete = false;

    /**
     * Chunks must arrive in order, because records without their own header use the timestamp from
     * the last page header. Null or empty input is ignored.
     */
    public void addLifeLogData(byte[] lifeLogData) {
        if (lifeLogData != null
                && (lifeLogData.length != 0)) {
            HostAppLog.d("^^^^^^^^^^^ New lifelog data ^^^^^^^^^^^");
            HostAppLog.d("Data: " + ProfileUtils.convertByteArrayToMAC(lifeLogData));
            // copyOfRange pads with zeros past the end, so a chunk shorter than four bytes is
            // compared as zero-padded. Such a chunk starting with 0 is treated as a new page.
            byte[] startData = Arrays.copyOfRange(lifeLogData, 0, 4);
            HostAppLog.d("First four bytes: " + ProfileUtils.convertByteArrayToMAC(startData));
            // Check if last packet
            boolean isEOF = Arrays.equals(startData, EOF);
            boolean isEmptyPage = Arrays.equals(startData, EMPTY_PAGE);
            boolean isInvalidPage = Arrays.equals(startData, INVALID_ENTRY);

            // Completion is set by EOF, by an invalid page, or by records arriving before any
            // header. Later chunks are still parsed, because the flag is never checked here.
            if (isEOF) {
                // All pages are completed
                mLifeLogComplete = true;
                HostAppLog.d("End of transmission");
            } else if (isEmptyPage) {
                // Padded data.
                HostAppLog.d("End of page");
            } else {

                if (isInvalidPage) {
                    mLifeLogComplete = true;
                    HostAppLog.d("Invalid page");
                } else {

                    // The header is stripped only from a chunk whose first byte is 0. A header
                    // chunk shorter than eight bytes is zero-padded by copyOfRange.
                    if (lifeLogData[0] == NEW_PAGE) {
                        // A new page is received
                        byte[] headerData = Arrays.copyOfRange(lifeLogData, 4, 8);
                        // Extract the timestamp
                        int timeInSeconds = ByteBuffer.wrap(headerData)
                                .order(ByteOrder.LITTLE_ENDIAN).getInt();
                        mTimestamp = ProfileUtils.convertAHSSecondsToDate(timeInSeconds);
                        HostAppLog.d("Header data: " + ProfileUtils.convertByteArrayToMAC(headerData));
                        HostAppLog.d("Header timestamp: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(mTimestamp));
                        // Remove the start/Header data
                        lifeLogData = Arrays.copyOfRange(lifeLogData, 8,
                                lifeLogData.length);
                    }

                    HostAppLog.d("Data after header extraction: " + ProfileUtils.convertByteArrayToMAC(lifeLogData));

                    // Trailing bytes that do not fill a whole four-byte record are dropped. For
                    // example, 18 bytes after the header give 4 entries.
                    if (mTimestamp != null) {
                        int totalEntries = lifeLogData.length
                                / 4;

                        for (int i = 0; i < totalEntries; i++) {
                            // Extract one entry
                            byte[] data = Arrays
                                    .copyOfRange(lifeLogData,
                                            i * 4,
                                            (i + 1) * 4);
                            HostAppLog.d("Data after copy: " + ProfileUtils.convertByteArrayToMAC(data));
                            // Validate entry data
                            if (Arrays.equals(data, EMPTY_ENTRY)
                                    || (data[0] & 0xFF) == 0xFF) {
                                // Empty entry
                                HostAppLog.d("Empty entry!");
                            } else {
                                // A 1 minute entry
                                LifeLogEntry entry = new LifeLogEntry(mTimestamp, data);
                                HostAppLog.d(entry.toString());
                                mLifeLog.add(entry);
                            }
                        }
                        HostAppLog.d("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
                    } else {
                        HostAppLog.d("Invalid timestamp");
                        mLifeLogComplete = true;
                    }
                }
            }
        }
    }

    public LifeLog getLifeLog() {
        return mLifeLog;
    }

    public boolean isLifeLogComplete() {
        return mLifeLogComplete;
    }
}

package com.velnenor.smartconnect.hostapp.ellis.utils;

import android.content.Context;
import android.os.DropBoxManager;

import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Handles the crash and status data reporting.<br>
 * When calling {@link #sendStatus(Context, String, long, String, String, String, String)} or
 * {@link #sendCrash(Context, String, String, String, String, byte[])}, the data will be
 * formatted and reported to ACC via dropbox service.
 */
public class MTBFUtils {

    private static ByteBuffer sData = null;

    /**
     * Counts packets added to sData; kept in step with it by removeCrashReports.
     */
    private static int reportCount = 0;

    private static final int REPORT_COUNT = 16;

    private static final int REPORT_SIZE = 20;

    /**
     * Sends a status message to ACC through a DropBox message.
     * 
     * @param context The context needed for the {@link DropBoxManager}.
     * @param accessoryName The accessory name to send in the status message.
     * @param uptime The uptime to send in the message.
     * @param sw The software version to send in the message.
     * @param appVersion The app version (not sent in the message).
     * @param swHostApp The host app version to send in the message.
     * @param mac The MAC address to send in the message.
     */
    public static void sendStatus(Context context, String accessoryName, long uptime, String sw,
            String appVersion, String swHostApp, String mac) {
        StringBuilder msg = new StringBuilder();
        msg.append("accname: ").append(accessoryName).append("\n");
        msg.append("type: ").append("status").append("\n");
        msg.append("sw: ").append(sw).append("\n");
        msg.append("sw_hostapp: ").append(swHostApp).append("\n");
        msg.append("uptime: ").append(uptime).append("\n");
        msg.append("mac: ").append(mac).append("\n");
        sendDropBoxData(context, msg.toString());
    }

    /**
     * Sends the crash data from the accessory to ACC through a DropBox message.
     * The crash data is only sent if REPORT_COUNT number of packets have been
     * received via this method. Also subsequent calls to this method will be
     * affected by this same condition, e.g. the first time it is called it will
     * return with no action until REPORT_COUNT packets have been received.<br>
     * <br>
     * A packet with a wrong length discards all packets collected so far.<br>
     * <br>
     * The report to ACC is sent in a single DropBox report with the lines
     * accname, type, sw, sw_hostapp, uptime, mac, log, failure,
     * filename (name:line), error_code and stack.
     */
    public static void sendCrash(Context context, String accessoryName, String sw, String swHostApp,
            String mac, byte[] data) {

        // Any packet that is not exactly 20 bytes drops all collected packets and restarts the
        // count from zero.
        if (data.length != REPORT_SIZE) {
            HostAppLog.d("Wrong length for MTBF crash report: " + data.length);
            removeCrashReports();
            return;
        }

        if (sData == null) {
            // 16 packets of 20 bytes give a 320-byte buffer, read little-endian.
            sData = ByteBuffer.allocate(REPORT_SIZE * REPORT_COUNT);
            sData.order(ByteOrder.LITTLE_ENDIAN);
        }

        sData.put(data);
        reportCount++;

        // The report is parsed only once all 16 packets have arrived in order.
        if (reportCount == REPORT_COUNT) {

            sData.rewind();

            // Layout: 4-byte uptime, 2-byte failure, 2-byte line, 4-byte error code, 32-byte name;
            // that is 44 bytes, leaving 276 bytes as 69 stack words.
            int uptime = sData.getInt();
            short failure = sData.getShort();
            short line_number = sData.getShort();
            int errCode = sData.getInt();
            byte[] filenameBuf = new byte[32];
            sData.get(filenameBuf);
            String filename = "";
            try {
                // The name is cut at the first NUL; bytes after it are ignored.
                filename = new String(filenameBuf, "UTF-8").split("\0")[0];
            } catch (UnsupportedEncodingException e) {
                HostAppLog.d("MTBFUtils.sendCrash: UTF-8 not available");
            }

            // The int view starts at the current position, just after the name, and inherits
            // little-endian order.
            IntBuffer ib = sData.asIntBuffer();
            int[] stack = new int[ib.remaining()];
            ib.get(stack);

            // State is reset before sending so the next crash starts collecting from an empty
            // buffer.
            removeCrashReports();

            StringBuilder msg = new StringBuilder();
            msg.append("accname: ").append(accessoryName).append("\n");
            msg.append("type: ").append("crash").append("\n");
            msg.append("sw: ").append(sw).append("\n");
            msg.append("sw_hostapp: ").append(swHostApp).append("\n");
            msg.append("uptime: ").append(uptime).append("\n");
            msg.append("mac: ").append(mac).append("\n");
            msg.append("log:\n");
            msg.append("failure: ").append(failure).append("\n");
            msg.append("filename: ").append(filename).append(":").append(line_number).append("\n");
            msg.append("error_code: ").append(errCode).append("\n");
            msg.append("stack:\n");
            msg.append(intArrayToHex(stack)).append("\n");

            HostAppLog.d(msg.toString());

            sendDropBoxData(context, msg.toString());

        }

    }

    /**
     * Resets the internal data and report buffers and counters.
     */
    public static void removeCrashReports() {
        sData = null;
        reportCount = 0;
    }

    /**
     * Sends some msg to ACC.
     * 
     * @param context The context.
     * @param msg The message to send.
     */
    private static void sendDropBoxData(Context context, String msg) {
        DropBoxManager dropbox = (DropBoxManager) context.getSystemService(Context.DROPBOX_SERVICE);
        // getSystemService is assumed to return a DropBoxManager; a null here throws.
        dropbox.addText("somc_acc_entry", msg);
    }

    /**
     * Converts an int array containing data from the HW into a readable string.
     */
    private static String intArrayToHex(int[] buf) {

        StringBuilder sb = new StringBuilder();

        for (int i : buf) {
            // Each word is printed as 8 lowercase hex digits with a trailing space, e.g. 255 gives
            // "000000ff ".
            sb.append(String.format("%08x ", Integer.valueOf(i)));
        }
        return sb.toString();

    }

}

package com.velnenor.smartconnect.hostapp.library.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Android log util class that allows you to dump
 * the log to sdcard so you can send the debug log to us.
 */
public class HostAppLog {

    /**
     * Looked for first in the app's private files directory, then at the root of external storage.
     * Only its presence is checked, never its contents.
     */
    private static final String DEBUG_FILE = "hostapp_debug";

    /**
     * Filename of generated log file
     */
    private static final String HOSTAPP_LOG_FILENAME = "logcat_hostapp.log";

    /**
     * Filename of generated zip file
     */
    private static final String HOSTAPP_LOG_ZIP_FILENAME = "hostapp_log.zip";

    private static String sLogTag = "HostApp";
    /**
     * Stays false until initHostAppLog finds the debug file, so every log method does nothing
     * before then.
     */
    private static boolean sShowLogs = false;
    /**
     * Always true in this class, so each message that reaches logcat is also appended to the log
     * file, if there is one.
     */
    private static boolean sShareLog = true;
    private static File sShareLogFile;

    /**
     * The format of the date printed onto each row
     * written to the logcat file on sdcard
     */
    private static final SimpleDateFormat FILE_DATE_FORMAT =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * @see #FILE_DATE_FORMAT
     */
    private static final Date DATE = new Date();

    /**
     * Initialize, check if log should be dumped to storage
     *
     * @param context The context
     */
    public static synchronized void initHostAppLog(Context context) {
        File f = context.getFileStreamPath(DEBUG_FILE);
        String state = Environment.getExternalStorageState();

        // Reset first, so calling again after the debug file is removed turns logging off.
        sShowLogs = false;
        if (f.exists()) {
            sShowLogs = true;
        } else if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // A read-only mount is enough to find the debug file, but not to write the log.
            f = new File(Environment.getExternalStorageDirectory(), DEBUG_FILE);
            sShowLogs = f.exists();
        }

        // The file is only set for a writable mount. A read-only mount leaves logcat output on,
        // but writeToSdcard then returns at once.
        if (sShowLogs && sShareLog && Environment.MEDIA_MOUNTED.equals(state)) {
            sShareLogFile = new File(Environment.getExternalStorageDirectory(),
                    HOSTAPP_LOG_FILENAME);
        }
    }

    /**
     * Set log debug tag displayed on debug log.
     *
     * @param tag log tag
     */
    public static synchronized void setLogTag(String tag) {
        HostAppLog.sLogTag = tag;
    }

    /**
     * Get current log debug tag
     *
     * @return log tag
     */
    public static synchronized String getLogTag() {
        return HostAppLog.sLogTag;
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     *
     * @param msg The message
     * @param args String format arguments
     */
    public static synchronized void d(final String msg, Object... args) {
        if (isLoggable()) {
            // The message is a format string, so a literal '%' must be written as "%%" or
            // String.format throws. A call with no arguments binds to d(String), which sends text
            // unformatted.
            String toLog = String.format(msg, args);
            Log.d(sLogTag, toLog);

            if (sShareLog) {
                writeToSdcard(toLog);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     *
     * @param t   An exception
     * @param msg The message
     * @param args String format arguments
     */
    public static synchronized void d(Throwable t, String msg, Object... args) {
        if (isLoggable()) {
            String toLog = String.format(msg, args);
            Log.d(sLogTag, toLog, t);

            if (sShareLog) {
                writeToSdcard(toLog, t);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     *
     * @param msg The message
     */
    public static synchronized void d(String msg) {
        if (isLoggable()) {
            Log.d(sLogTag, msg);

            if (sShareLog) {
                writeToSdcard(msg);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception.
     *
     * @param msg The message you would like logged.
     * @param t   An exception to log
     */
    public static synchronized void d(String msg, Throwable t) {
        if (isLoggable()) {
            Log.d(sLogTag, msg, t);

            if (sShareLog) {
                writeToSdcard(msg, t);
            }
        }
    }

    /**
     * Send an {@link android.util.Log#ERROR} log message.
     *
     * @param msg The message
     * @param args String format arguments
     */
    public static synchronized void e(final String msg, Object... args) {
        if (isLoggable()) {
            String toLog = String.format(msg, args);
            Log.e(sLogTag, toLog);

            if (sShareLog) {
                writeToSdcard(toLog);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message.
     *
     * @param t   An exception
     * @param msg The message
     * @param args String format arguments
     */
    public static synchronized void e(Throwable t, String msg, Object... args) {
        if (isLoggable()) {
            String toLog = String.format(msg, args);
            Log.e(sLogTag, toLog, t);

            if (sShareLog) {
                writeToSdcard(toLog, t);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message.
     *
     * @param msg The message
     */
    public static synchronized void e(String msg) {
        if (isLoggable()) {
            Log.e(sLogTag, msg);

            if (sShareLog) {
                writeToSdcard(msg);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     *
     * @param msg The message you would like logged.
     * @param t   An exception to log
     */
    public static synchronized void e(String msg, Throwable t) {
        if (isLoggable()) {
            Log.e(sLogTag, msg, t);

            if (sShareLog) {
                writeToSdcard(msg, t);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#WARN} log message.
     *
     * @param msg The message
     * @param args String format arguments
     */
    public static synchronized void w(final String msg, Object... args) {
        if (isLoggable()) {
            String toLog = String.format(msg, args);
            Log.w(sLogTag, toLog);

            if (sShareLog) {
                writeToSdcard(toLog);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#WARN} log message.
     *
     * @param t   An exception
     * @param msg The message
     * @param args String format arguments
     */
    public static synchronized void w(Throwable t, String msg, Object... args) {
        if (isLoggable()) {
            String toLog = String.format(msg, args);
            Log.w(sLogTag, toLog, t);

            if (sShareLog) {
                writeToSdcard(toLog, t);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#WARN} log message.
     *
     * @param msg The message
     */
    public static synchronized void w(String msg) {
        if (isLoggable()) {
            Log.w(sLogTag, msg);

            if (sShareLog) {
                writeToSdcard(msg);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#WARN} log message and log the exception.
     *
     * @param msg The message to log
     * @param t   An exception to log
     */
    public static synchronized void w(String msg, Throwable t) {
        if (isLoggable()) {
            Log.w(sLogTag, msg, t);

            if (sShareLog) {
                writeToSdcard(msg, t);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#INFO} log message.
     *
     * @param msg The message
     * @param args String format arguments
     */
    public static synchronized void i(final String msg, Object... args) {
        if (isLoggable()) {
            String toLog = String.format(msg, args);
            Log.i(sLogTag, toLog);

            if (sShareLog) {
                writeToSdcard(toLog);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#INFO} log message.
     *
     * @param t   An exception
     * @param msg The message
     * @param args String format arguments
     */
    public static synchronized void i(Throwable t, String msg, Object... args) {
        if (isLoggable()) {
            String toLog = String.format(msg, args);
            Log.i(sLogTag, toLog, t);

            if (sShareLog) {
                writeToSdcard(toLog, t);
            }
        }
    }

    /**
     * Send an {@link android.util.Log#INFO} log message.
     *
     * @param msg The message you would like logged.
     */
    public static synchronized void i(String msg) {
        if (isLoggable()) {
            Log.i(sLogTag, msg);

            if (sShareLog) {
                writeToSdcard(msg);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#INFO} log message and log the exception.
     *
     * @param msg The message you would like logged.
     * @param t   An exception to log
     */
    public static synchronized void i(String msg, Throwable t) {
        if (isLoggable()) {
            Log.i(sLogTag, msg, t);

            if (sShareLog) {
                writeToSdcard(msg, t);
            }
        }
    }

    /**
     * Returns true if the log parameters should be printed.
     *
     * @return Whether to print logs to console.
     */
    public static synchronized boolean isLoggable() {
        return sShowLogs;
    }

    /**
     * The stack trace is turned into text and appended after the message with one space, so the
     * whole trace becomes a single timestamped entry.
     */
    private synchronized static void writeToSdcard(String msg, Throwable t) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        t.printStackTrace(printWriter);
        printWriter.flush();
        printWriter.close();

        writeToSdcard(String.format("%s %s", msg, stringWriter.toString()));
    }

    /**
     * The file is opened in append mode and closed on every call, so no handle stays open between
     * messages. I/O errors go only to logcat, so logging never throws them to the caller.
     */
    private synchronized static void writeToSdcard(String msg) {
        // No log file when external storage was not mounted at init
        if (sShareLogFile == null) {
            return;
        }
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(sShareLogFile, true), "UTF-8"));

            DATE.setTime(System.currentTimeMillis());
            // Each line reads "MM-dd HH:mm:ss.SSS: message", ending with the platform line
            // separator.
            writer.write(String.format("%s: %s%n", FILE_DATE_FORMAT.format(DATE), msg));
            writer.flush();
        } catch (FileNotFoundException e) {
            Log.e(sLogTag, "Error creating logcat writer", e);
        } catch (IOException e) {
            Log.e(sLogTag, "Error writing to logcat writer", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(sLogTag, "Error closing logcat writer", e);
                }
            }
        }
    }

    /**
     * Start the process to share the log file (over email etc.)
     * This should be called when the user asks for the log to be sent.
     *
     * @param context     The context, for example your Activity.
     * @param recipients  The recipients of the log file
     * @param shareLogCompleteListener A listener called when the log has been generated.
     */
    public static synchronized void shareSdcardLog(Context context, String[] recipients,
            OnShareLogCompleteListener shareLogCompleteListener) {
        // When sharing is off nothing runs, and the listener is never called.
        if (sShareLog) {
            ShareLogAsynctask asynctask =
                    new ShareLogAsynctask(context, recipients, shareLogCompleteListener);
            asynctask.execute();
        }
    }

    /**
     * Implementation of an AsyncTask
     * <br/><br/>
     * THIS IS INTERNAL API, DO NOT USE DIRECTLY
     */
    private static class ShareLogAsynctask extends AsyncTask<Void, Void, File> {

        /**
         * The log is copied in chunks of 2048 bytes.
         */
        private static final int BUFFER = 2048;
        private final Context mContext;
        private final String[] mAddresses;
        private final OnShareLogCompleteListener mListener;

        public ShareLogAsynctask(Context context, String[] addresses,
                                 OnShareLogCompleteListener listener) {
            mContext = context;
            mAddresses = addresses;
            mListener = listener;
        }

        @Override
        protected File doInBackground(Void... params) {
            // No log file when the debug file was absent or storage not mounted at init
            if (sShareLogFile == null) {
                return null;
            }
            File result = new File(Environment.getExternalStorageDirectory(),
                    HOSTAPP_LOG_ZIP_FILENAME);
            ZipOutputStream zos = null;
            boolean zipped = false;
            try {
                // Without append mode, each share overwrites the previous zip.
                zos = new ZipOutputStream(new FileOutputStream(result));

                zipped = writeFile(zos, sShareLogFile);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (IOException e) {
                        // Closing writes the end of the zip, so a failed close counts as not
                        // zipped and keeps the log.
                        zipped = false;
                        e.printStackTrace();
                    }
                }

                // The log is kept for a later share unless it is safely in the zip
                if (zipped && !sShareLogFile.delete()) {
                    Log.w(sLogTag, "Failed to delete " + sShareLogFile.getAbsolutePath());
                }
            }

            return zipped ? result : null;
        }

        private boolean writeFile(ZipOutputStream zos, File file) {
            boolean written = false;
            BufferedInputStream origin = null;
            try {
                FileInputStream fi = new FileInputStream(file);
                byte data[] = new byte[BUFFER];

                origin = new BufferedInputStream(fi, BUFFER);

                // The entry takes the log file's own name, so the zip holds logcat_hostapp.log.
                ZipEntry entry = new ZipEntry(file.getName());
                zos.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    zos.write(data, 0, count);
                }

                // Set only after the whole file is copied and the entry closed; a read or write
                // error part way returns false.
                zos.closeEntry();
                written = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                if (origin != null) {
                    try {
                        origin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return written;
        }

        @Override
        protected void onPostExecute(File result) {
            // The listener runs before the result is checked, so it fires even when nothing is
            // sent.
            if (mListener != null) {
                mListener.onLogShareComplete();
            }
            // Nothing to share when there was no log or it could not be zipped
            if (result == null) {
                return;
            }

            /* create intent with result */
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // EXTRA_EMAIL takes a String array; the recipients are passed as given and may be
            // null.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, mAddresses);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Host Application log");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Explain what you did: ");
            sendIntent.setType("application/zip");

            // Launch activity to send the log
            mContext.startActivity(sendIntent);
        }
    }
}

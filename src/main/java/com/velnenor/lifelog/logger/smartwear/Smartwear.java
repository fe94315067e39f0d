package com.velnenor.lifelog.logger.smartwear;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Public contract for the SmartWear lifelog content provider, holding its authority, table URIs,
 * MIME types, column names and intent keys. Callers outside this package depend on these string
 * values, so renaming any of them breaks existing clients and stored data.
 */
public class Smartwear {

    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.smartwear";
    /**
     * Every table URI below is built by appending a path to this base, so changing AUTHORITY moves
     * all of them together.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private static final String BASE_DIR_TYPE = "vnd.android.cursor.dir";
    private static final String BASE_ITEM_TYPE = "vnd.android.cursor.item";

    /**
     * Permission string that other apps must hold to reach the lifelog data.
     */
    public static final String ACCESS_LIFE_LOG_PERMISSION =
            "com.velnenor.smartwear.permission.ACCESS_LIFE_LOG";

    public static final String ACTION_OPEN_BOOKMARK_INTENT =
            "com.velnenor.smartwear.intent.action.START_BOOKMARK_LIST";
    public static final String EXTRA_OPEN_BOOKMARK_INTENT_AUDIO_BOOKMARK =
            "audio_bookmark_extra";
    public static final String ACTION_OPEN_GRAPHVIEW_INTENT =
            "com.velnenor.smartwear.intent.action.EDIT_GRAPH_ACTIVITY";
    public static final String EXTRA_OPEN_GRAPHVIEW_INTENT_DATATYPE =
            "data_type_extra";

    /**
     * Intent actions and extras used by the SmartWear application.
     */
    public static final class Intents {

        private Intents() {
        }

        /**
         * EXTRA used in {@link Intents#ACTION_LIFE_BOOKMARK} to send URI to attachment.
         */
        public static final String EXTRA_ATTACHMENT_URI = "attachment_uri";
        /**
         * EXTRA used in {@link Intents#ACTION_LIFE_BOOKMARK} to send content type of attachment.
         */
        public static final String EXTRA_ATTACHMENT_CONTENT_TYPE = "content_type";
        /**
         * EXTRA used to send timestamp
         */
        public static final String EXTRA_TIMESTAMP = DataColumns.TIMESTAMP;
        /**
         * EXTRA used to send user identity
         */
        public static final String EXTRA_IDENTITY = "identity";
        /**
         * EXTRA used to send product name of wearable device
         */
        public static final String EXTRA_PRODUCT_NAME = "product_name";

        /**
         * EXTRA used to send user goal
         */
        public static final String EXTRA_USER_GOAL = "user_goal";

        /**
         * Broadcast action for a life bookmark.
         */
        public static final String ACTION_LIFE_BOOKMARK = "com.velnenor.smartwear.action.LIFE_BOOKMARK";

        /**
         * Broadcast action for setting a new user goal.
         */
        public static final String ACTION_SET_USER_GOAL = "com.velnenor.smartwear.action.SET_USER_GOAL";

        /**
         * Broadcast action to force a refresh of the data.
         */
        public static final String ACTION_FORCE_REFRESH = "com.velnenor.smartwear.action.FORCE_REFRESH";
    }

    public static final String PRODUCT_NAME_SWR10 = "swr10";
    public static final String PRODUCT_NAME_SWR30 = "swr30";
    public static final String PRODUCT_NAME_SW2 = "sw2";
    public static final String PRODUCT_NAME_SMART_WATCH3 = "smartwatch3";
    public static final String PRODUCT_NAME_SBH70 = "SBH70";
    public static final String PRODUCT_NAME_C1 = "RD-0120";

    /**
     * Whitelist that isProductNameAvailable checks against. A new wearable has to be added here,
     * or its product name will be rejected.
     */
    public static final String[] AVAILABLE_PRODUCT_NAMES = new String[] {
            PRODUCT_NAME_SWR10,
            PRODUCT_NAME_SWR30,
            PRODUCT_NAME_SW2,
            PRODUCT_NAME_SMART_WATCH3,
            PRODUCT_NAME_SBH70,
            PRODUCT_NAME_C1
    };

    /**
     * Returns true only when productName matches one of AVAILABLE_PRODUCT_NAMES, ignoring case. A
     * null or empty name returns false without entering the loop, so "SWR10" and "sbh70" both
     * match while "" does not.
     */
    public static boolean isProductNameAvailable(String productName) {
        boolean available = false;
        if (!TextUtils.isEmpty(productName)) {
            for (String name : AVAILABLE_PRODUCT_NAMES) {
                if (productName.equalsIgnoreCase(name)) {
                    available = true;
                    break;
                }
            }
        }
        return available;
    }

    /**
     * Interface to implement the data model table/database.
     */
    public interface DataColumns {

        String _ID = "_id";
        String IDENTITY = "identity";
        String TIMESTAMP = "timestamp";
        String ACTIVITY_TYPE = "activity_type";
        String ACTIVITY_DATA = "activity_data";
    }

    /**
     * Columns and constants for the plain "data" table. Its activity type codes 1 to 4 match the
     * first four codes in Lifelog, so the two tables can be read with the same values.
     */
    public static final class Data implements DataColumns {

        private Data() {
        }

        public static final int ACTIVITY_TYPE_WALK = 1;
        public static final int ACTIVITY_TYPE_RUN = 2;
        public static final int ACTIVITY_TYPE_SLEEP = 3;
        /**
         * Sleep states are stored as the activity data of rows whose type is ACTIVITY_TYPE_SLEEP.
         * They reuse 0 to 2 and therefore overlap the activity type numbers.
         */
        public static final int SLEEP_STATE_AWAKE = 0;
        public static final int SLEEP_STATE_LIGHT = 1;
        public static final int SLEEP_STATE_DEEP = 2;
        public static final int ACTIVITY_TYPE_LIFE_BOOKMARK = 4;

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(Smartwear.AUTHORITY_URI, "data");

        /**
         * The mime type of a directory of items in this table
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/"
                + "vnd.sonymobile.lifelog.logger.provider.smartwear";

        /**
         * The mime type of a single item in this table
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE + "/"
                + "vnd.sonymobile.lifelog.logger.provider.smartwear";
    }

    /**
     * Shared column set for the lifelog and ael_log tables. Because both tables inherit these
     * names, editing this interface changes both schemas at once.
     */
    public interface Swr30BaseColumns {

        String _ID = "_id";
        String ACTIVITY_TYPE = "activity_type";
        String ACTIVITY_DATA = "activity_data";
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        String IDENTITY = "identity";
        String PRODUCT_NAME = "product_name";
    }

    /**
     * Columns and constants for the "lifelog" table. Codes 1 to 4 keep the same meaning as in
     * Data, and codes 5 to 8 exist only here.
     */
    public static final class Lifelog implements LifelogColumns {

        private Lifelog() {
        }

        public static final int ACTIVITY_TYPE_WALK = 1;
        public static final int ACTIVITY_TYPE_RUN = 2;
        public static final int ACTIVITY_TYPE_SLEEP = 3;
        public static final int ACTIVITY_TYPE_LIFE_BOOKMARK = 4;
        public static final int ACTIVITY_TYPE_STAIRS_UP = 5;
        public static final int ACTIVITY_TYPE_STAIRS_DOWN = 6;
        public static final int ACTIVITY_TYPE_OTHER = 7;
        public static final int ACTIVITY_TYPE_STILL = 8;
        public static final int SLEEP_STATE_AWAKE = 0;
        public static final int SLEEP_STATE_LIGHT = 1;
        public static final int SLEEP_STATE_DEEP = 2;

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                Smartwear.AUTHORITY_URI, "lifelog");

        /**
         * The mime type of a directory of items in this table
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/"
                + "vnd.sonymobile.lifelog.logger.provider.smartwear.lifelog";

        /**
         * The mime type of a single item in this table
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE + "/"
                + "vnd.sonymobile.lifelog.logger.provider.smartwear.lifelog";

    }

    /**
     * Adds no columns of its own; it is the Swr30BaseColumns set under this table's name.
     */
    public interface LifelogColumns extends Swr30BaseColumns {
    }

    public static final class AelLog implements AelLogColumns {

        private AelLog() {
        }

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                Smartwear.AUTHORITY_URI, "ael_log");

        /**
         * The mime type of a directory of items in this table
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/"
                + "vnd.sonymobile.lifelog.logger.provider.smartwear.ael_log";

        /**
         * The mime type of a single item in this table
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE + "/"
                + "vnd.sonymobile.lifelog.logger.provider.smartwear.ael_log";

    }

    public interface AelLogColumns extends Swr30BaseColumns {
    }

    /**
     * Attachments for life bookmarks. LOG_ID links each row to the log row it belongs to.
     */
    public static final class Attachments implements AttachmentsColumns {

        private Attachments() {
        }

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                Smartwear.AUTHORITY_URI, "life_bookmark_attachments");

        /**
         * The mime type of a directory of items in this table
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/"
                + "vnd.sonymobile.lifelog.logger.provider.smartwear.life_bookmark_attachments";

        /**
         * The mime type of a single item in this table
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE + "/"
                + "vnd.sonymobile.lifelog.logger.provider.smartwear.life_bookmark_attachments";

    }

    public interface AttachmentsColumns {

        /**
         * Same key string as Intents.EXTRA_ATTACHMENT_URI, so an extra's name can serve directly
         * as the column name.
         */
        String ATTACHMENT_URI = "attachment_uri";
        String ATTACHMENT_CONTENT_TYPE = "content_type";
        String LOG_ID = "log_id";
        String _ID = "_id";
    }

    public static final class Locations implements LocationColumns {

        private Locations() {
        }

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                Smartwear.AUTHORITY_URI, "locations");

        /**
         * The mime type of a directory of items in this table
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/"
                + "vnd.sonymobile.lifelog.logger.provider.smartwear.locations";

        /**
         * The mime type of a single item in this table
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE + "/"
                + "vnd.sonymobile.lifelog.logger.provider.smartwear.locations";

    }

    public interface LocationColumns {

        String _ID = "_id";
        String PRODUCT_NAME = "product_name";
        String IDENTITY = "identity";
        String TIME = "time";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String ALTITUDE = "altitude";
        String ACCURACY = "accuracy";
    }

}

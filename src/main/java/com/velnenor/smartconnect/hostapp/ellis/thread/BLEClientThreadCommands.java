package com.velnenor.smartconnect.hostapp.ellis.thread;

/**
 * Actions and extras for commands sent to the BLE client threads.
 *
 */
public class BLEClientThreadCommands {

    /**
     * This action is used to distinguish DIS service connection state changes.
     */
    public static final String ACTION_HANDLE_CONNECTION_STATE_CHANGE_DIS =
        "com.velnenor.smartconnect.hostapp.action.handle_connection_state_change_dis";

    /**
     * This action is used to distinguish DFU service connection state changes.
     */
    public static final String ACTION_HANDLE_CONNECTION_STATE_CHANGE_DFU =
        "com.velnenor.smartconnect.hostapp.action.handle_connection_state_change_dfu";

    /**
     * This action is used to distinguish BAS service connection state changes.
     */
    public static final String ACTION_HANDLE_CONNECTION_STATE_CHANGE_BAS =
        "com.velnenor.smartconnect.hostapp.action.handle_connection_state_change_bas";

    /**
     * This action is used to distinguish basic service state changes, generally used
     * at the initial connect.
     */
    public static final String ACTION_HANDLE_CONNECTION_STATE_CHANGE =
            "com.velnenor.smartconnect.hostapp.action.handle_connection_state_change";

    /**
     * Unlike the connection-state actions, this and most actions below use a short form without
     * the package prefix.
     */
    public static final String ACTION_SHOW_FAILED_DFU_NOTIFICATION =
        "action.show_failed_dfu_notification";

    /**
     * Boolean extra carried by the ACTION_HANDLE_CONNECTION_STATE_CHANGE_* actions; for BAS, true
     * restarts battery history and queues notification registration and a read, and false does
     * nothing.
     */
    public static final String EXTRA_HANDLE_CONNECTION_STATE =
            "com.velnenor.smartconnect.hostapp.extra.handle_connection_state";

    /**
     * Intent actions are compared as plain strings, so every value here must stay distinct from
     * the others.
     */
    public static final String ACTION_GET_CURRENT_TIME = "action.get_current_time";

    /**
     * See {@link BatteryProfile#readBatteryLevel(BluetoothGattCharacteristic)}
     * <p/>
     * Optional extra:
     * See {@link #EXTRA_SHOW_IN_DEBUG_DIALOG}
     */
    public static final String ACTION_GET_BATTERY_STATUS = "action.get_battery_status";

    public static final String ACTION_SEND_NOTIFICATION = "action.send_notification";

    public static final String ACTION_GET_LIFELOG_DATA = "action.get_lifelog_data";

    /**
     * The string value reads "back_lifelog_data", not matching the constant name; receivers match
     * on this value.
     */
    public static final String ACTION_BACKUP_LIFELOG_DATA = "action.back_lifelog_data";

    /**
     * Boolean extra; when present, the next valid battery reading opens the debug dialog once.
     */
    public static final String EXTRA_SHOW_IN_DEBUG_DIALOG = "show_in_debug_dialog";

    public static final String EXTRA_NOTIFICATION_CONFIG = "notification_config";

    public static final String ACTION_SEND_FACTORY_RESET = "action.send_factory_reset";

    public static final String ACTION_SEND_AUTO_NIGHT = "action.send_auto_night";

    public static final String ACTION_SEND_MODE_CHANGE = "action.send_mode_change";

    /**
     * A possible extra field for {@link #ACTION_SEND_MODE_CHANGE}
     */
    public static final String EXTRA_MODE = "mode";

    /**
     * The string value ends in "set_user_target" while the constant names a step goal; receivers
     * match on the value.
     */
    public static final String ACTION_SEND_SET_USER_STEP_GOAL =
            "action.send_set_user_target";

    /**
     * A possible extra field for {@link #ACTION_SEND_SET_USER_STEP_GOAL}
     */
    public static final String EXTRA_USER_STEP_GOAL = "user_step_goal";

    public static final String ACTION_PROTOCOL_VERSION = "action.get_protocol_version";

    public static final String ACTION_SET_ACC_INTERVAL = "action.set_acc_interval";

    public static final String ACTION_ENABLE_ACC = "action.enable_acc";

    public static final String ACTION_DISABLE_ACC = "action.disable_acc";

    /**
     * A possible extra field for {@link #ACTION_SET_ACC_INTERVAL}
     */
    public static final String EXTRA_ACC_INTERVAL = "acc_interval";

    public static final String ACTION_SEND_SMART_ALARMS = "action.send_smart_alarms";

    public static final String ACTION_GET_MODE = "action.get_mode";

    public static final String ACTION_SEND_FORCE_ACCESSORY_CRASH = "action.send_force_accessory_crash";
}

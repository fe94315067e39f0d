package com.velnenor.smartconnect.hostapp.ellis.utils;

import android.content.SharedPreferences;

import com.velnenor.bluetoothleutils.AHSLedConfig;
import com.velnenor.bluetoothleutils.AHSNotificationConfig;
import com.velnenor.bluetoothleutils.AHSVibrationConfig;

/**
 * Constructs the same AHSNotificationConfig each time called.
 */
public class AHSNotificationUtils {

    /**
     * State values for the alarm alert; distinct from NotificationTypes ordinals.
     */
    public static final int NOTIFICATION_STATE_ALARM_ALERT = 1;
    
    public static final int NOTIFICATION_STATE_ALARM_OFF = 2;

    /**
     * Constructs and return the notification config for incoming calls.
     * 
     * @param preferences Shared preferences which contains the settings.
     * @return notification config.
     */
    public static AHSNotificationConfig getIncomingCallConfig(SharedPreferences preferences) {
        // The preference key is spelled as stored; changing its spelling would lose saved
        // settings. Missing means enabled.
        boolean enabled = preferences.getBoolean("preference_notification_incomming_call", true);
        
        //LED0
        AHSLedConfig led0 = new AHSLedConfig(enabled, // do on
                enabled, // do off
                0,
                10,
                10,
                0);
        
        //LED1
        AHSLedConfig led1 = new AHSLedConfig(enabled, // do on
                enabled, // do off
                1,
                10,
                10,
                0);
        
        //LED2
        AHSLedConfig led2 = new AHSLedConfig(enabled, // do on
                enabled, // do off
                2,
                10,
                10,
                0);
        
        // All configs list the LEDs in index order 0, 1, 2, matching the third constructor
        // argument.
        AHSLedConfig[] ledConf = {
                led0,
                led1,
                led2       
        }; 

        // Vibration follows the same preference as the LEDs, so disabling the call notification
        // silences both.
        AHSVibrationConfig vibrationConfig = new AHSVibrationConfig(enabled, enabled, 0, 1000, 1000);
        
        return new AHSNotificationConfig(vibrationConfig, ledConf);
    }
    
    /**
     * Constructs and return the notification config for incoming notifications.
     * 
     * @return notification config.
     */
    public static AHSNotificationConfig getIncomingNotificationsConfig() {
        //LED0
        AHSLedConfig led0 = new AHSLedConfig(true, // do on
                true, // do off
                0,
                3,
                60,
                0);
        
        //LED1
        AHSLedConfig led1 = new AHSLedConfig(false, // do on
                false, // do off
                1,
                0,
                0,
                0);
        
        //LED2
        AHSLedConfig led2 = new AHSLedConfig(false, // do on
                false, // do off
                2,
                0,
                0,
                0);
        
        AHSLedConfig[] ledConf = {
                led0,
                led1,
                led2       
        }; 

        // Only LED0 blinks here; LED1 and LED2 are disabled with all timings zero.
        AHSVibrationConfig vibrationConfig = new AHSVibrationConfig(true, false, 0, 400, 0);
        
        return new AHSNotificationConfig(vibrationConfig, ledConf);
    }
    
    /**
     * Constructs and return the notification config for alarm alert.
     * 
     * @return notification config.
     */
    public static AHSNotificationConfig getAlarmAlertConfig(SharedPreferences preferences) {
        //LED0
        AHSLedConfig led0 = new AHSLedConfig(true, // do on
                true, // do off
                0,
                8,
                2,
                0);
        
        //LED1
        AHSLedConfig led1 = new AHSLedConfig(true, // do on
                true, // do off
                1,
                8,
                2,
                0);
        
        //LED2
        AHSLedConfig led2 = new AHSLedConfig(true, // do on
                true, // do off
                2,
                8,
                2,
                0);
        
        AHSLedConfig[] ledConf = {
                led0,
                led1,
                led2       
        }; 

        // The preferences argument is not read here; the alarm alert is always on.
        AHSVibrationConfig vibrationConfig = new AHSVibrationConfig(true, true, 0, 800, 200);
        
        return new AHSNotificationConfig(vibrationConfig, ledConf);
    }
    
    /**
     * Constructs and return the notification config which cancels all notifications.
     * 
     * @return notification config.
     */
    public static AHSNotificationConfig getCancelNotificationsConfig() {
        //LED0
        AHSLedConfig led0 = new AHSLedConfig(false, // do on
                false, // do off
                0,
                0,
                0,
                0);
        
        //LED1
        AHSLedConfig led1 = new AHSLedConfig(false, // do on
                false, // do off
                1,
                0,
                0,
                0);
        
        //LED2
        AHSLedConfig led2 = new AHSLedConfig(false, // do on
                false, // do off
                2,
                0,
                0,
                0);
        
        AHSLedConfig[] ledConf = {
                led0,
                led1,
                led2       
        }; 

        // All flags false and timings zero, used by EllisNotificationManager to stop whatever is
        // running.
        AHSVibrationConfig vibrationConfig = new AHSVibrationConfig(false, false, 0, 0, 0);
        
        return new AHSNotificationConfig(vibrationConfig, ledConf);
    }
    

}

/*
 * Debug screen for composing a notification made of three LED patterns and one vibration pattern,
 * then handing it to ThreadManager. onCreate binds the switches and number fields. Choosing the
 * Send menu item calls sendNotification, which parses and clamps every field and builds three
 * AHSLedConfig and one AHSVibrationConfig. It wraps them in an AHSNotificationConfig and sends
 * that as the notification_config extra of an action.send_notification intent. All parsing happens
 * before anything is sent, so one empty or non-numeric field cancels the whole send and only shows
 * a toast.
 */
package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.velnenor.bluetoothleutils.AHSLedConfig;
import com.velnenor.bluetoothleutils.AHSNotificationConfig;
import com.velnenor.bluetoothleutils.AHSVibrationConfig;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;
import com.velnenor.smartconnect.hostapp.ellis.ui.BaseActivity;

public class NotificationActivity extends BaseActivity {

    /**
     * Singleton from ThreadManager.getInstance, set in onCreate; sendNotification passes it the
     * built command.
     */
    private ThreadManager mThreadManager;
    private EditText mVibOffDuration;
    private EditText mVibOnDuration;
    private Switch mVibRepeat;
    private Switch mVibOn;
    private Switch mLed0Repeat;
    private Switch mLed0On;
    private Switch mLed1Repeat;
    private Switch mLed1On;
    private Switch mLed2Repeat;
    private Switch mLed2On;
    private EditText mLed0OnDuration;
    private EditText mLed0OffDuration;
    private EditText mLed1OnDuration;
    private EditText mLed1OffDuration;
    private EditText mLed2OnDuration;
    private EditText mLed2OffDuration;
    private EditText mVibRepeatCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view id bound below must exist in notification_layout; LED 0 uses unsuffixed ids,
        // and LEDs 1 and 2 use ids ending in _1 and _2.
        setContentView(R.layout.notification_layout);

        mLed0On = (Switch) findViewById(R.id.not_on);
        mLed0Repeat = (Switch) findViewById(R.id.not_repeat);
        mLed0OnDuration = (EditText) findViewById(R.id.light_on);
        mLed0OffDuration = (EditText) findViewById(R.id.light_off);

        mLed1On = (Switch) findViewById(R.id.not_on_1);
        mLed1Repeat = (Switch) findViewById(R.id.not_repeat_1);
        mLed1OnDuration = (EditText) findViewById(R.id.light_on_1);
        mLed1OffDuration = (EditText) findViewById(R.id.light_off_1);

        mLed2On = (Switch) findViewById(R.id.not_on_2);
        mLed2Repeat = (Switch) findViewById(R.id.not_repeat_2);
        mLed2OnDuration = (EditText) findViewById(R.id.light_on_2);
        mLed2OffDuration = (EditText) findViewById(R.id.light_off_2);

        mVibOn = (Switch) findViewById(R.id.vib_on);
        mVibRepeat = (Switch) findViewById(R.id.vib_repeat);
        mVibRepeatCount = (EditText) findViewById(R.id.vib_repeat_count);
        mVibOnDuration = (EditText) findViewById(R.id.vib_duration);
        mVibOffDuration = (EditText) findViewById(R.id.vib_paus);

        mThreadManager = ThreadManager.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // The item is matched by its displayed title rather than its id, so the item in the send
        // menu must be titled exactly Send.
        if (item.getTitle().equals("Send")){

            try {
                sendNotification();
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Fill in every field with a number", Toast.LENGTH_SHORT).show();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    /**
     * Field values are clamped rather than rejected. Each LED duration turns a negative value into
     * 1 and anything above 0x3F into 63, and 0 stays 0: -5 gives 1, 0 gives 0, 100 gives 63.
     */
    private void sendNotification() {

        int on = Integer.parseInt(mLed0OnDuration.getText().toString());
        if (on < 0){
            on = 1;
        } else if (on > 0x3F){
            on = 0x3F;
        }

        int off = Integer.parseInt(mLed0OffDuration.getText().toString());
        if (off < 0){
            off = 1;
        } else if (off > 0x3F){
            off = 0x3F;
        }

        // The third argument is the LED number, 0 to 2, which matches the slot the config takes in
        // leds below.
        AHSLedConfig led0 = new AHSLedConfig(mLed0On.isChecked(), mLed0Repeat.isChecked(), 0, on, off, 0);

        on = Integer.parseInt(mLed1OnDuration.getText().toString());
        if (on < 0){
            on = 1;
        } else if (on > 0x3F){
            on = 0x3F;
        }

        off = Integer.parseInt(mLed1OffDuration.getText().toString());
        if (off < 0){
            off = 1;
        } else if (off > 0x3F){
            off = 0x3F;
        }

        AHSLedConfig led1 = new AHSLedConfig(mLed1On.isChecked(), mLed1Repeat.isChecked(), 1, on, off, 0);

        on = Integer.parseInt(mLed2OnDuration.getText().toString());
        if (on < 0){
            on = 1;
        } else if (on > 0x3F){
            on = 0x3F;
        }

        off = Integer.parseInt(mLed2OffDuration.getText().toString());
        if (off < 0){
            off = 1;
        } else if (off > 0x3F){
            off = 0x3F;
        }

        AHSLedConfig led2 = new AHSLedConfig(mLed2On.isChecked(), mLed2Repeat.isChecked(), 2, on, off, 0);

        AHSLedConfig [] leds = new AHSLedConfig[3];
        leds[0] = led0;
        leds[1] = led1;
        leds[2] = led2;

        // Vibration values follow a different rule, where zero or below becomes 0. The repeat
        // count tops out at 63, and the on and pause durations at 0xFFF, so 5000 becomes 4095.
        int count = Integer.parseInt(mVibRepeatCount.getText().toString());
        if (count <= 0){
            count = 0;
        } else if (count > 0x3F){
            count = 0x3F;
        }
        on = Integer.parseInt(mVibOnDuration.getText().toString());
        if (on <= 0){
            on = 0;
        } else if (on > 0xFFF){
            on = 0xFFF;
        }
        off = Integer.parseInt(mVibOffDuration.getText().toString());
        if (off <= 0){
            off = 0;
        } else if (off > 0xFFF){
            off = 0xFFF;
        }

        AHSVibrationConfig vib = new AHSVibrationConfig(mVibOn.isChecked(), mVibRepeat.isChecked(), count, on, off);

        AHSNotificationConfig notConf = new AHSNotificationConfig(vib, leds);

        // The command is not sent from here; ThreadManager receives the intent, and
        // notification_config carries the whole configuration.
        Intent intent = new Intent("action.send_notification");
        intent.putExtra("notification_config", notConf);
        mThreadManager.sendClientCommand(intent);
    }


}

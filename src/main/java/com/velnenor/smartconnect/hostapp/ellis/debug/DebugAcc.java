/*
 * A debug screen that sends accelerometer commands: each button press first checks the
 * application's connection flag, then builds an Intent with an action string and optional extras
 * and hands it to ThreadManager.sendClientCommand. getInterval reads the text field and turns
 * anything unparsable or outside 50–1000 into -1, which onClick treats as a rejected entry and
 * answers with a toast instead of a command.
 */
package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Acc debug screen
 */
public class DebugAcc extends Activity implements OnClickListener {

    /**
     * The Application object cast to EllisAppCore, asked on every click whether a connection
     * exists.
     */
    private EllisAppCore mAppCore;

    private ThreadManager mThreadManager;

    /**
     * Read fresh on each interval-button press by getInterval, so the value sent is whatever the
     * field holds at click time.
     */
    private EditText mAccIntervalEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_debug);
        mAccIntervalEditText = (EditText)findViewById(R.id.acc_interval_edit);
        findViewById(R.id.acc_interval_btn).setOnClickListener(this);
        findViewById(R.id.acc_enable_notification_btn).setOnClickListener(this);
        findViewById(R.id.acc_disable_notification_btn).setOnClickListener(this);
        findViewById(R.id.acc_mode_day_btn).setOnClickListener(this);
        findViewById(R.id.acc_mode_app_btn).setOnClickListener(this);
        // The cast throws ClassCastException if the running Application is not an EllisAppCore.
        mAppCore = (EllisAppCore) getApplication();
        mThreadManager = ThreadManager.getInstance(this);
    }

    @Override
    public void onClick(View v) {
        // This check runs before the switch, so while disconnected every click, even on an unknown
        // view, only shows the toast.
        if (!mAppCore.isConnected()) {
            Toast.makeText(this, "Not connected!", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.acc_interval_btn:
                int interval = getInterval();
                // getInterval only returns -1 or a value from 50 to 1000, so any value above -1 is
                // an accepted interval.
                if (interval > -1) {
                    Intent intent = new Intent("action.set_acc_interval");
                    intent.putExtra("acc_interval", interval);
                    mThreadManager.sendClientCommand(intent);
                } else {
                    Toast.makeText(this, "Invalid interval", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.acc_enable_notification_btn:
                Intent enableNotifications = new Intent("action.enable_acc");
                mThreadManager.sendClientCommand(enableNotifications);
                break;
            case R.id.acc_disable_notification_btn:
                Intent disableNotifications = new Intent("action.disable_acc");
                mThreadManager.sendClientCommand(disableNotifications);
                break;
            case R.id.acc_mode_day_btn:
                Intent dayModeChange = new Intent("action.send_mode_change");
                // Both mode buttons use the same action and differ only in this "mode" extra.
                dayModeChange.putExtra("mode", AHServiceProfile.ACCESSORY_MODE.DAY);
                mThreadManager.sendClientCommand(dayModeChange);
                break;
            case R.id.acc_mode_app_btn:
                Intent appModeChange = new Intent("action.send_mode_change");
                appModeChange.putExtra("mode", AHServiceProfile.ACCESSORY_MODE.MEDIA);
                mThreadManager.sendClientCommand(appModeChange);
                break;
            default:
                HostAppLog.d("DebugAcc.onClick: unknown view clicked");
                break;
        }
    }

    /**
     * Checks if the accelerometer interval in the text field is valid.
     * If it is, it returns the value.
     * Otherwise it returns -1.
     */
    private int getInterval() {
        int interval = -1;
        try {
            // trim lets " 500 " parse as 500; empty text or "abc" throws NumberFormatException and
            // ends in the catch.
            interval = Integer.parseInt(mAccIntervalEditText.getText().toString().trim());
            // Both bounds are inclusive: 50 and 1000 are kept, while 49 or 1001 become -1.
            if(interval < 50 || interval > 1000) {
                interval = -1;
            }
        } catch(NumberFormatException e) {
            HostAppLog.d("DebugAcc.isIntervalValid: Unable to parse %s",mAccIntervalEditText.getText().toString());
            interval = -1;
        }
        return interval;
    }

}

/*
 * Boots the host with a connected band, opens the launcher screen and prints what it shows: the
 * title, the disconnect tip when its banner is visible, and each header's title and summary. It
 * then prints the band's address, connection state, mode, battery level, firmware and smart
 * alarms. Last it draws the window into target/start.png. The host is shut down at the end of the
 * test itself.
 */
package com.velnenor.smartconnect.hostapp.ellis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.band.Band;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.bluetoothleutils.smartalarm.AHSSmartAlarmConfig;
import com.velnenor.bluetoothleutils.smartalarm.SmartAlarm;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Runs the app as a user's phone would: the companion app installed, the band in range, the
 * companion launching the app with the band's address, then the settings screen opened. Prints
 * what the screen shows and the band's state, and writes a screenshot to target/start.png.
 * Run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        Host.boot();
        Band band = new Band("5.1.0");
        Host.connect(band);
        MainPreferences screen = Screens.start();
        Host.run(band);

        EllisAppCore app = (EllisAppCore) Host.context();
        StringBuilder out = new StringBuilder("\n== " + screen.getTitle() + " ==\n");
        View banner = screen.findViewById(R.id.nfc_tips_layout);
        if (banner.getVisibility() == View.VISIBLE) {
            out.append("[").append(((TextView) screen.findViewById(R.id.disconnect_tips_text))
                    .getText()).append("]\n");
        }
        ListView headers = screen.getListView();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            View row = headers.getAdapter().getView(i, null, headers);
            // getView with no view to reuse inflates each row anew; a summary is printed only when
            // it is not empty.
            out.append("  ").append(((TextView) row.findViewById(android.R.id.title)).getText());
            CharSequence summary = ((TextView) row.findViewById(android.R.id.summary)).getText();
            if (summary.length() > 0) {
                out.append(" - ").append(summary);
            }
            out.append('\n');
        }
        // The mode name comes from indexing the modes string array with the first byte of the
        // band's mode value, so that byte must lie within the array.
        out.append("== band ").append(Band.ADDRESS).append(" ==\n")
                .append("  connected: ").append(app.isConnected()).append('\n')
                .append("  mode: ").append(screen.getResources().getStringArray(R.array.modes)[
                        band.value(AHServiceProfile.MODE_UUID)[0]]).append('\n')
                .append("  battery: ").append(app.getBatteryLevel()).append(" %\n")
                .append("  firmware: ").append(Utils.getDeviceFirmwareVersion(app)).append('\n')
                .append("  alarms:");
        // The alarm value is read as little-endian ints, one per SMART_ALARM_BYTE_SIZE bytes: with
        // a size of 4, 12 bytes give 3 values, and a shorter tail is dropped by the integer
        // division.
        ByteBuffer alarms = ByteBuffer.wrap(band.value(AHServiceProfile.ALARM_UUID))
                .order(ByteOrder.LITTLE_ENDIAN);
        int[] values = new int[alarms.remaining() / AHServiceProfile.SMART_ALARM_BYTE_SIZE];
        for (int i = 0; i < values.length; i++) {
            values[i] = alarms.getInt();
        }
        for (SmartAlarm alarm : new AHSSmartAlarmConfig(values).getSmartAlarms()) {
            // %02d pads to two digits, so hour 7 and minute 5 print as 07:05.
            out.append(String.format(" [%s %02d:%02d UTC]", alarm.isOn() ? "on" : "off",
                    alarm.getHour(), alarm.getMinute()));
        }
        System.out.println(out.append('\n'));

        // The window is never laid out on a real screen here, so it is measured at exactly 480 by
        // 800 and laid out before drawing; the native graphics mode makes the bitmap hold real
        // pixels.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (OutputStream png = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        Host.shutdown();
    }
}

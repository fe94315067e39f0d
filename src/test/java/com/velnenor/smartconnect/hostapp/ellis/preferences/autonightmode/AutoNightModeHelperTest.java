/*
 * Checks that AutoNightModeHelper gives the band its auto night setting as one packed int in UTC.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode;

import static org.junit.Assert.assertEquals;

import com.velnenor.smartconnect.hostapp.ellis.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AutoNightModeHelperTest {

    @Test
    public void givesTheBandItsSettingInUtc() {
        // The default time zone is global to the JVM, so it is restored in finally for the tests
        // that follow.
        TimeZone timeZone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            AutoNightModeHelper helper = new AutoNightModeHelper(Host.context());
            // Defaults: off, 22:00 to 07:00 local time.
            assertEquals((20 << 18) | (5 << 6), helper.getAHSAutoNightConfig().getIntValue());

            // At GMT+2, 23:30 local is 21:30 UTC and 01:15 local is 23:15 UTC of the day before.
            // The enabled bit sits at 24, the start hour at 18, the start minute at 12, the stop
            // hour at 6 and the stop minute at 0.
            helper.saveAutoNightSettings(true, new AutoNightModeHelper.Time(23, 30),
                    new AutoNightModeHelper.Time(1, 15));
            assertEquals((1 << 24) | (21 << 18) | (30 << 12) | (23 << 6) | 15,
                    helper.getAHSAutoNightConfig().getIntValue());
        } finally {
            TimeZone.setDefault(timeZone);
        }
    }
}

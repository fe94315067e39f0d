/*
 * Checks that the Probes calls turn their arguments into Idd protobuf events. Valid input yields
 * one event per call, in call order, with fields copied from the arguments. A lowercase address or
 * an empty version yields no event at all. Both tests count only the events added after a saved
 * list size, so anything logged before them is ignored.
 */
package com.velnenor.accessories.iddprobe;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.MessageLite;
import com.sonyericsson.idd.api.Idd;
import com.sonyericsson.idd.probe.android.accessories.Battery;
import com.sonyericsson.idd.probe.android.accessories.Ota;
import com.sonyericsson.idd.probe.android.accessories.Wireless;
import com.velnenor.accessories.iddprobe.domain.ConnectionStates;
import com.velnenor.accessories.iddprobe.domain.ConnectionTypes;
import com.velnenor.accessories.iddprobe.domain.FotaStates;
import com.velnenor.band.Band;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProbesTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    @Test
    public void buildsEachEventFromItsInputsAndHandsItToIdd() {
        // The sublist below starts at this size, so events that were already in the list are left
        // out of the check.
        int before = Idd.getEvents().size();
        Probes.logBatteryStatus(Band.NAME, "4.0.1", ADDRESS, 80);
        Probes.logConnectionStatus(Band.NAME, "4.0.1", ADDRESS, ConnectionTypes.BTLE,
                ConnectionStates.STATE_CONNECTED);
        Probes.logFotaOutcome(Band.NAME, "5.0.0", ADDRESS, "4.0.1", FotaStates.OTA_DONE);

        List<MessageLite> events = Idd.getEvents().subList(before, Idd.getEvents().size());
        assertEquals(3, events.size());
        // The casts depend on the call order above: battery first, then connection, then the FOTA
        // outcome.
        Battery.BatteryLevel battery = (Battery.BatteryLevel) events.get(0);
        assertEquals(80, battery.getBatteryLevel());
        assertEquals(ADDRESS, battery.getMacAddress());
        Wireless.ConnectionState connection = (Wireless.ConnectionState) events.get(1);
        // Enum arguments end up in the events as their toString text.
        assertEquals(ConnectionTypes.BTLE.toString(), connection.getTypeOfConnection());
        assertEquals(ConnectionStates.STATE_CONNECTED.toString(), connection.getConnectionState());
        assertEquals(Band.NAME, connection.getDeviceName());
        Ota.OTAStatus ota = (Ota.OTAStatus) events.get(2);
        // The new version comes before the address and the old one after it: here "5.0.0" is the
        // new version and "4.0.1" the old.
        assertEquals("4.0.1", ota.getFwVersionOld());
        assertEquals("5.0.0", ota.getFwVersionNew());
        assertEquals(FotaStates.OTA_DONE.toString(), ota.getUpdateResult());
    }

    @Test
    public void dropsEventsWithoutAValidAddressOrOldVersion() {
        int before = Idd.getEvents().size();
        // Each call is invalid in one way: the first uses the address in lowercase, the second an
        // empty second argument, and the third an empty old version.
        Probes.logBatteryStatus(Band.NAME, "4.0.1", "00:11:22:aa:bb:cc", 80);
        Probes.logConnectionStatus(Band.NAME, "", ADDRESS, ConnectionTypes.BTLE,
                ConnectionStates.STATE_CONNECTED);
        Probes.logFotaOutcome(Band.NAME, "5.0.0", ADDRESS, "", FotaStates.OTA_DONE);
        // An unchanged size shows that none of the three calls added an event.
        assertEquals(before, Idd.getEvents().size());
    }
}

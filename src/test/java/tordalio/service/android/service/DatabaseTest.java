/*
 * Drives DBHelper through the Harness's per-test instance, seeding rows with addDevice, setting
 * and raw SQL inserts, then reading them back through DBHelper's getters. The tests cover device
 * reads that depend on a partner row, device updates and re-adds, reads from two threads at once,
 * keyed tables where a second write replaces the first, and the settings, user, named-location,
 * alert-list and updated-data readers.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.models.Alarm;
import tordalio.service.android.models.Device;
import tordalio.service.android.models.ThirdPartyDevice;

/** The database the web part writes and the service reads. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends Harness {

    @Test
    public void devicesAreReadThroughTheirInfoAndPartnerRows() throws Exception {
        // addDevice writes both the device row and a partner row with partner id 7; d-1 is
        // notification-only and d-2 is connectable.
        addDevice("d-1", "AA:BB:CC:DD:EE:01", Constants.MODE_NTF_ONLY, 1, 2);
        addDevice("d-2", "AA:BB:CC:DD:EE:02", Constants.MODE_CONNECTABLE, 3, 4);
        // d-3 goes through addNewDevice only, with no addPartnerInfo call, so it has no partner
        // row.
        Device d3 = new Device("d-3", "Bag", "bag", "AA:BB:CC:DD:EE:03", 0, 5, 6, 0, 1, 0, 0, 5, 0, "u", "p", 1, 0, 1, 0, 1, 100, 0, 0, 0);
        db().addNewDevice(d3, 1);

        // Only d-1 and d-2 are counted here, because a device without a partner row is not
        // returned.
        assertEquals("without a partner row d-3 is left out", 2, db().getDevicesValues().size());
        assertEquals(1, db().getDevicesValues(Constants.MODE_NTF_ONLY).size());
        Device d1 = db().getDevicesValues(Constants.MODE_NTF_ONLY).get(0);
        assertEquals("d-1", d1.getDUUID());
        // The coordinates addDevice passed, 23.72 then 37.98, read back as longitude 23.72 and
        // latitude 37.98.
        assertEquals(37.98, d1.getLatitude(), 0);
        assertEquals(23.72, d1.getLongitude(), 0);
        assertEquals(2, (int) d1.getMinor());
        // The 7 comes from the partner row that addDevice writes for each device.
        assertEquals(7, d1.getPartnerID());
        assertEquals("REPORTED_LOST starts at 0", 0, d1.getIsReportedLost());

        db().updateReportedLost(d1, 1);
        db().updateBattery(d1, 55);
        db().updateDevices("d-1", 9000L, 22.5, 38.5);
        // d1 is read again so the assertions check what was stored rather than the object that was
        // passed in.
        d1 = db().getDevicesValues(Constants.MODE_NTF_ONLY).get(0);
        assertEquals(1, d1.getIsReportedLost());
        assertEquals(55, d1.getBattery(), 0);
        // updateDevices was given 22.5 then 38.5; latitude reads 38.5, so the last argument is the
        // latitude, and 9000 is the last-seen time.
        assertEquals(38.5, d1.getLatitude(), 0);
        assertEquals(9000, d1.getLastSeen());

        // d1 still carries REPORTED_LOST 1 when it is re-added, yet it reads back as 0 and the
        // count stays 2: the row is replaced, not repeated or merged.
        db().addNewDevice(d1, 1);
        db().addPartnerInfo("d-1", 7);
        assertEquals("stored again, still one row", 2, db().getDevicesValues().size());
        assertEquals("stored again, REPORTED_LOST is back to its default", 0, db().getDevicesValues(Constants.MODE_NTF_ONLY).get(0).getIsReportedLost());

        db().deleteDevice(d1);
        db().deletePartnerInfo("d-1");
        assertEquals(1, db().getDevicesValues().size());
        // getDeviceUpdatedData gives null for a duuid that has no row.
        assertNull(db().getDeviceUpdatedData("d-1"));
    }

    @Test
    public void twoThreadsReadAtOnce() throws Exception {
        // One settings row means each read returns 1; 300 reads on each of two threads sum to 600.
        // Any read that fails or comes back empty lowers the sum.
        setting("language", "el");
        java.util.concurrent.atomic.AtomicInteger read = new java.util.concurrent.atomic.AtomicInteger();
        Runnable reads = () -> {
            for (int i = 0; i < 300; i++) {
                read.addAndGet(db().getSettingsValues().size());
            }
        };
        Thread other = new Thread(reads);
        // The other thread is started before this thread runs the same loop, so their reads
        // overlap.
        other.start();
        reads.run();
        // The join comes before the counter is read, so the other thread's 300 additions are all
        // counted.
        other.join();
        assertEquals("no read finds the database closed by the other thread", 600, read.get());
    }

    @Test
    public void keyedRowsAreReplacedNotRepeated() {
        // Both writes use MAC 11:22; the count of 1 and the latitude 4 show the second write
        // replaced the first.
        db().updateThirdPartyDevices(new ThirdPartyDevice("11:22", "watch", "Watch", 1, 2, 3, 0, 0));
        db().updateThirdPartyDevices(new ThirdPartyDevice("11:22", "watch", "Watch", 4, 5, 6, 1, 1));
        assertEquals(1, db().getThirdPartyDevices().size());
        assertEquals(4, db().getThirdPartyDevices().get(0).getLatitude(), 0);

        // Toggling d-1 on and then off leaves one row holding the last value.
        db().updateNearByAlert("d-1", true);
        db().updateNearByAlert("d-1", false);
        assertEquals(1, db().getNearByAlerts().size());
        assertFalse(db().getNearByAlerts().get(0).getENABLED());

        // The alarm row is inserted by position; updateAlarm then changes only the enabled flag,
        // and the time 07:30 must survive that update.
        db().getWritableDatabase().execSQL("INSERT INTO SP_ALARM_CLOCK VALUES (9, 1, '07:30', 0, 1, 'd-1')");
        Alarm alarm = db().getAlarms().get(0);
        alarm.setEnabled(0);
        db().updateAlarm(alarm);
        assertEquals(0, db().getAlarms().get(0).getEnabled());
        assertEquals("07:30", db().getAlarms().get(0).getAlarmTime());
    }

    @Test
    public void settingsNamedLocationsAlertListsAndUpdatedData() throws Exception {
        setting("language", "el");
        setting("power-saving-mode", "1");
        db().getWritableDatabase().execSQL("INSERT INTO SP_NAMED_LOCATIONS VALUES (37.9, 23.7, 'Home', 50, 'aa:bb')");
        // Two alert-list rows belong to d-1 and one to d-2, so the removal below can be checked
        // against a device it must not touch.
        db().getWritableDatabase().execSQL("INSERT INTO SP_ALERT_LIST_ITEMS VALUES (3, 'd-1'), (4, 'd-1'), (5, 'd-2')");
        db().getWritableDatabase().execSQL("INSERT INTO SP_USERS VALUES (42, 'anna')");
        Device d1 = addDevice("d-1", "AA:BB:CC:DD:EE:01", Constants.MODE_NTF_ONLY, 1, 2);

        // The language setting was inserted first, so it is the first value returned.
        assertEquals("el", db().getSettingsValues().get(0).getValue());
        assertEquals("1", db().getPowerSavingMode().getValue());
        assertEquals("aa:bb", db().getNamedLocations().get(0).getWIFI_MAC());
        assertEquals(42, db().getUserID());
        assertEquals("anna", db().getUsername());
        assertEquals(2, db().getAlertListsWithValue("d-1").size());
        // removeDeviceFromNTFList deletes d-1's alert-list rows only; d-2's single row remains.
        db().removeDeviceFromNTFList(d1);
        assertTrue(db().getAlertListsWithValue("d-1").isEmpty());
        assertEquals(1, db().getAlertListsWithValue("d-2").size());

        JSONObject updated = db().getDeviceUpdatedData("d-1");
        // LAST_SEEN 1000 and LATITUDE 37.98 are the values addDevice stored for d-1.
        assertEquals(1000, updated.getLong("LAST_SEEN"));
        assertEquals(37.98, updated.getDouble("LATITUDE"), 0);
        assertEquals(0, db().getSeparationAlertDeactivated("d-1"));
    }
}

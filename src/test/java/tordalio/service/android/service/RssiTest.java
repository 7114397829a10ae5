/*
 * Checks separation alerts for BLE5 tags. A weak-signal notification from the tag makes the app
 * sample the GATT RSSI itself. A strong first sample (-40) keeps the tag in range. A weak one
 * (-80) reports the RSSI, rings the tag, shows the separation notification and rings the phone,
 * and -45 brings it back in range. The same cycle must work again after a disconnect and
 * reconnect. The second test shows that low-RSSI mode writes the tag's own threshold command.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordalio.service.android.constants.Constants;

/** BLE5 tags report a weak signal; the app then samples the RSSI itself. */
@RunWith(RobolectricTestRunner.class)
public class RssiTest extends Harness {
    static final String MAC = "AA:BB:CC:DD:EE:05";
    /**
     * The value the tag notifies when its signal is weak; each notify asks the app to sample
     * again.
     */
    static final int WEAK_SIGNAL = 0x10;

    /**
     * The static flag set in the second test is reset after each test so it cannot leak into
     * others.
     */
    @After
    public void restore() {
        Constants.lowRSSIAlertFunctionality = false;
    }

    @Test
    public void signalBelowTheLimitRingsTheTagAndShowsTheSeparationAlertUntilBackInRange() throws Exception {
        setting("sep-notification-type", "1");
        Tag tag = connectedTag("d-1", MAC, Constants.HARDWARE_TORDALIO_BLE5);
        BluetoothConnect connection = connection();
        shadowOf(tag.gatt).setRssi(-40);
        tag.notify(WEAK_SIGNAL);
        // initialCheck clears once the first sampling window is done, and only then is the
        // in-range result final.
        await(() -> !connection.initialCheck);
        assertTrue("a strong first window stays in range", connection.isInRange);

        shadowOf(tag.gatt).setRssi(-80);
        tag.notify(WEAK_SIGNAL);
        await(() -> lastLocal("ACTION.TORDALIO.RSSI.REPORT") != null);
        assertEquals("-80", lastLocal("ACTION.TORDALIO.RSSI.REPORT").getStringExtra("RSSI"));
        await(() -> tag.immediateAlert.getValue()[0] == 2);
        await(() -> notification(AutoConnect.RSSI_ALERT_ID) != null);
        assertEquals("You are getting far away from 'Keys'", title(notification(AutoConnect.RSSI_ALERT_ID)));
        assertNotNull("sep-notification-type 1 rings the phone", lastLocal("ACTION.START.RINGING"));
        assertFalse(connection.isInRange);

        shadowOf(tag.gatt).setRssi(-45);
        await(() -> connection.isInRange, 20000);

        // The app's own reconnect adds one GATT to the device, so the count taken before the
        // disconnect is what the wait compares against.
        int attempts = shadowOf(tag.device).getBluetoothGatts().size();
        tag.disconnect();
        await(() -> shadowOf(tag.device).getBluetoothGatts().size() == attempts + 1);
        tag.connect(this);
        await(connection::isConnected);
        settle();
        shadowOf(tag.gatt).setRssi(-80);
        tag.notify(WEAK_SIGNAL);
        // After the reconnect the first window starts again, and a weak first sample now marks the
        // tag out of range.
        await(() -> !connection.initialCheck && !connection.isInRange);
        shadowOf(tag.gatt).setRssi(-45);
        await(() -> connection.isInRange, 20000);
    }

    @Test
    public void lowRssiFunctionalitySetsTheTagsOwnThreshold() throws Exception {
        Constants.lowRSSIAlertFunctionality = true;
        addDevice("d-1", MAC, Constants.MODE_CONNECTABLE, 1, 2);
        db().getWritableDatabase().execSQL("UPDATE SP_DEVICE SET SEP_ALERT_DEACTIVATED = 1");
        // Built by hand instead of with connectedTag, so the low-RSSI flag and the device row are
        // in place before the tag connects.
        Tag tag = new Tag(MAC, Constants.HARDWARE_TORDALIO_BLE5, 100);
        startApp();
        tag.connect(this);
        await(() -> tag.commands.getValue() != null && tag.commands.getValue()[0] == 0x70);
        // -59 as one signed byte is 256 - 59 = 197 = 0xC5, placed after the 0x70 command byte.
        assertArrayEquals("-59 dBm as one byte", new byte[] {0x70, (byte) 0xC5, 0x00, 0x01}, tag.commands.getValue());
    }
}

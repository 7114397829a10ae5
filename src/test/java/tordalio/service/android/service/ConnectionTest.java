/*
 * Robolectric tests of the tag connection lifecycle as the running service sees it. They cover
 * connection reports, battery and password writes, storing the last position on disconnect,
 * scheduling or skipping the separation alert, forced and area-triggered reconnects, RSSI reads,
 * and Bluetooth switching off and on. Reconnect attempts are counted by the number of GATT
 * connections Robolectric records for the tag's device.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.handlers.SeparationNotificationHandler;
import tordalio.service.android.handlers.SeparationNotificationService;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends Harness {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Id under which the tests find d-1's separation job and its notification.
     */
    static final int SEPARATION_JOB = AutoConnect.RING_NOTIFICATION_ID + 1;

    @Test
    public void connectedTagIsReportedWithItsBatteryAndStored() throws Exception {
        addDevice("d-1", MAC, Constants.MODE_CONNECTABLE, 1, 2);
        Tag tag = new Tag(MAC, Constants.HARDWARE_TORDALIO_BLE4, 90);
        startApp();
        tag.connect(this);
        // Waits until jsDevice reports d-1 as connected before checking the rest.
        await(() -> jsDevice("d-1").getInt("isConnected") == Constants.DEVICE_CONNECTED);

        assertEquals(MAC, lastLocal("ACTION.CONNECTED").getStringExtra("MAC"));
        // The raw battery value 90 is both reported and stored as 45.
        assertEquals("raw 90 stretches to 45 %", 45, jsDevice("d-1").getDouble("battery"), 0);
        assertEquals(45, db().getDevicesValues().get(0).getBattery(), 0);
        // The last command written to a BLE4 tag is the plain password bytes.
        assertArrayEquals("BLE4 takes the bare password", "666666".getBytes(), tag.commands.getValue());
    }

    @Test
    public void disconnectionSchedulesTheSeparationAlertStoresWhereAndReconnects() throws Exception {
        Tag tag = connectedTag("d-1", MAC, Constants.HARDWARE_TORDALIO_BLE4);
        // A position is set before the disconnect so that there is one to store.
        fix(38.0, 23.8);
        // GATT count before the disconnect; a rise shows a reconnect attempt.
        int attempts = shadowOf(tag.device).getBluetoothGatts().size();

        tag.disconnect();
        await(() -> lastLocal("ACTION.DISCONNECTED") != null);
        await(() -> db().getDevicesValues().get(0).getLatitude() == 38.0);

        assertEquals(23.8, db().getDevicesValues().get(0).getLongitude(), 0);
        await(() -> shadowOf(tag.device).getBluetoothGatts().size() > attempts);
        // Running the scheduled job posts the alert under the same id.
        runJob(SeparationNotificationService.class, SEPARATION_JOB);
        assertEquals("You are getting far away from 'Keys'", title(notification(SEPARATION_JOB)));
    }

    @Test
    public void noSeparationAlertWhenDeactivatedOrNotifyOnly() throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Tag tag = connectedTag("d-1", MAC, Constants.HARDWARE_TORDALIO_BLE4);
        // The flag is written straight to the database, and ACTION_DATA_CHANGE is sent next so
        // that the change takes effect before the disconnect.
        db().getWritableDatabase().execSQL("UPDATE SP_DEVICE SET SEP_ALERT_DEACTIVATED = 1");
        send(new Intent(AutoConnect.ACTION_DATA_CHANGE));
        tag.disconnect();
        await(() -> lastLocal("ACTION.DISCONNECTED") != null);
        assertNull("deactivated", jobs.getPendingJob(SEPARATION_JOB));

        Tag ntf = new Tag("AA:BB:CC:DD:EE:07", Constants.HARDWARE_TORDALIO_BLE4, 100);
        addDevice("n-1", "AA:BB:CC:DD:EE:07", Constants.MODE_NTF_ONLY, 7, 8);
        send(new Intent(AutoConnect.ACTION_DATA_CHANGE));
        local.clear();
        // The notify-only device is connected here through the force-connect intent.
        send(new Intent(AutoConnect.ACTION_NTF_FORCE_CONNECT).putExtra("MAC", "AA:BB:CC:DD:EE:07"));
        ntf.connect(this);
        await(() -> jsDevice("n-1").getInt("isConnected") == Constants.DEVICE_CONNECTED);
        ntf.disconnect();
        await(() -> jsDevice("n-1").getInt("isConnected") == Constants.DEVICE_DISCONNECTED);
        // Its disconnect schedules no separation job either.
        assertNull("notify-only", jobs.getPendingJob(AutoConnect.RING_NOTIFICATION_ID + 2));
    }

    @Test
    public void separationAlertRingsWhenSetTo() throws Exception {
        // Setting "1" makes the separation alert ring.
        setting("sep-notification-type", "1");
        Tag tag = connectedTag("d-1", MAC, Constants.HARDWARE_TORDALIO_BLE4);
        tag.disconnect();
        await(() -> lastLocal("ACTION.DISCONNECTED") != null);
        runJob(SeparationNotificationService.class, SEPARATION_JOB);
        // The ringing broadcast asks for no extra audio notification, and the alert is not
        // auto-cancelled.
        assertFalse(lastLocal("ACTION.START.RINGING").getBooleanExtra(AutoConnect.SHOULD_SHOW_NOTIFICATION_FOR_AUDIO, true));
        assertEquals(0, notification(SEPARATION_JOB).flags & android.app.Notification.FLAG_AUTO_CANCEL);
    }

    @Test
    public void beforeAndroidMTheAlertComesThroughPublisherReceiver() {
        // Collects the global START.RINGING broadcasts, which come from the alarm path below.
        java.util.List<Intent> ringing = listenGlobal("ACTION.START.RINGING");
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The boolean chooses ringing, so only Bag rings.
        new SeparationNotificationHandler(app, false, "Keys", 2, 0).commit();
        new SeparationNotificationHandler(app, true, "Bag", 3, 10).commit();
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(alarmManager);
        // Each commit sets one alarm, and both are fired by hand below.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        idle();

        // The silent Keys alert gets its own id, while the ringing Bag alert uses
        // RING_NOTIFICATION_ID itself.
        assertEquals("silent alerts have one notification per device", "You are getting far away from 'Keys'",
                title(notification(AutoConnect.RING_NOTIFICATION_ID + 3)));
        assertEquals("You are getting far away from 'Bag'", title(notification(AutoConnect.RING_NOTIFICATION_ID)));
        // Only the ringing alert sends START.RINGING.
        assertEquals(1, ringing.size());
    }

    @Test
    public void forcedConnectionsAndDeviceInAreaTryAgain() throws Exception {
        String ntfMac = "AA:BB:CC:DD:EE:07";
        addDevice("n-1", ntfMac, Constants.MODE_NTF_ONLY, 7, 8);
        Tag tag = connectedTag("d-1", MAC, Constants.HARDWARE_TORDALIO_BLE4);
        int attempts = shadowOf(tag.device).getBluetoothGatts().size();
        tag.disconnect();
        // The disconnect leads to exactly one new attempt.
        await(() -> shadowOf(tag.device).getBluetoothGatts().size() == attempts + 1);
        send(new Intent(AutoConnect.USER_DEVICE_IN_AREA).putExtra("MAJOR", 1).putExtra("MINOR", 2));
        // USER_DEVICE_IN_AREA with major 1 and minor 2 leads to one more attempt for this tag.
        await(() -> shadowOf(tag.device).getBluetoothGatts().size() == attempts + 2);
        local.clear();
        tag.connect(this);
        await(() -> lastLocal("ACTION.CONNECTED") != null);
        settle();
        // Two attempts must still end in a single connection, counted by ACTION.CONNECTED
        // broadcasts.
        assertEquals("one link to the tag", 1, local.stream().filter(intent -> "ACTION.CONNECTED".equals(intent.getAction())).count());
        send(new Intent(AutoConnect.ACTION_FORCE_CONNECT_DEVICE).putExtra("MAC", MAC));
        // Forcing a connection to a tag that is already connected still opens a new attempt.
        await(() -> shadowOf(tag.device).getBluetoothGatts().size() == attempts + 3);

        Tag ntf = new Tag(ntfMac, Constants.HARDWARE_TORDALIO_BLE4, 100);
        send(new Intent(AutoConnect.ACTION_NTF_FORCE_CONNECT).putExtra("MAC", ntfMac));
        ntf.connect(this);
        await(() -> jsDevice("n-1").getInt("isConnected") == Constants.DEVICE_CONNECTED);
        send(new Intent(AutoConnect.ACTION_NTF_FORCE_DISCONNECT).putExtra("MAC", ntfMac));
        // Force-disconnect takes effect at once and leaves the device in notify-only mode.
        assertEquals(Constants.DEVICE_DISCONNECTED, jsDevice("n-1").getInt("isConnected"));
        assertEquals(Constants.MODE_NTF_ONLY, jsDevice("n-1").getInt("mode"));
    }

    @Test
    public void aClosedConnectionCanBeReconnected() throws Exception {
        Tag tag = connectedTag("d-1", MAC, Constants.HARDWARE_TORDALIO_BLE4);
        BluetoothConnect first = connection();
        int attempts = shadowOf(tag.device).getBluetoothGatts().size();
        // disconnect(false) closes the link, and the same object can then reconnect.
        first.disconnect(false);
        first.reconnect();
        await(() -> shadowOf(tag.device).getBluetoothGatts().size() == attempts + 1);
        tag.connect(this);
        // The earlier BluetoothConnect object reports itself connected again.
        await(first::isConnected);
    }

    @Test
    public void readRssiAnswersWithTheTagsSignal() throws Exception {
        Tag tag = connectedTag("d-1", MAC, Constants.HARDWARE_TORDALIO_BLE4);
        shadowOf(tag.gatt).setRssi(-61);
        send(new Intent(AutoConnect.ACTION_READ_RSSI).putExtra("MAC", "00:00:00:00:00:00"));
        // A MAC with no connection gets no broadcast at all.
        assertNull("unknown MAC: no answer", lastLocal("ACTION_READ_RSSI"));
        send(new Intent(AutoConnect.ACTION_READ_RSSI).putExtra("MAC", MAC));
        await(() -> lastLocal("ACTION_READ_RSSI") != null);
        // The GATT's RSSI is passed on unchanged in the rssi extra.
        assertEquals(-61, lastLocal("ACTION_READ_RSSI").getIntExtra("rssi", 0));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndOnReconnects() throws Exception {
        Tag tag = connectedTag("d-1", MAC, Constants.HARDWARE_TORDALIO_BLE4);
        int attempts = shadowOf(tag.device).getBluetoothGatts().size();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        // Bluetooth off posts the notification under BLUETOOTH_ID.
        assertEquals("Bluetooth is off", title(notification(AutoConnect.BLUETOOTH_ID)));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        // Bluetooth on removes that notification and leads to a reconnect attempt.
        assertNull(notification(AutoConnect.BLUETOOTH_ID));
        await(() -> shadowOf(tag.device).getBluetoothGatts().size() > attempts);
    }
}

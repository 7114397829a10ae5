/*
 * Checks ringing in AutoConnect, both of the phone and of a tag. Phone ringing raises the alarm
 * stream volume, and each way of ending it restores the earlier volume: tapping the notification,
 * dismissing it or timing out. Call, stop-call and ring intents write a ring or stop byte to the
 * tag's immediate-alert value. A scheduled alarm-clock entry rings the tag, then turns itself off
 * both locally and on the web service.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.models.TrafficData;

@RunWith(RobolectricTestRunner.class)
public class RingTest extends Harness {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * Ringing changes this alarm-stream volume, so the tests compare it before and after.
     */
    private int alarmVolume() {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM);
    }

    @Test
    public void phoneRingsWithItsNotificationUntilTappedDismissedOrTimedOut() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The alarm volume starts at 0, so any raise during ringing can be seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        startApp();
        // Read after startApp, so anything the start itself does to the volume is part of the
        // baseline.
        int quiet = alarmVolume();

        send(new Intent(AutoConnect.ACTION_START_RINGING));
        Notification ringing = notification(AutoConnect.RING_NOTIFICATION_ID);
        assertEquals("Your phone is ringing", title(ringing));
        assertEquals(0, ringing.flags & Notification.FLAG_AUTO_CANCEL);
        assertNotEquals("the alarm stream is turned up", quiet, alarmVolume());

        ringing.contentIntent.send();
        idle();
        assertNull(notification(AutoConnect.RING_NOTIFICATION_ID));
        assertEquals(quiet, alarmVolume());

        send(new Intent(AutoConnect.ACTION_START_RINGING));
        // deleteIntent is what fires when the user swipes the notification away.
        notification(AutoConnect.RING_NOTIFICATION_ID).deleteIntent.send();
        idle();
        assertEquals(quiet, alarmVolume());

        // The ring duration is a mutable static; it is cut to 100 so the timeout path finishes
        // quickly, and the finally block restores it even when await fails, so later tests see the
        // real value.
        int duration = Constants.SOS_RING_DURATION;
        Constants.SOS_RING_DURATION = 100;
        try {
            send(new Intent(AutoConnect.ACTION_START_RINGING));
            await(() -> alarmVolume() == quiet);
        } finally {
            Constants.SOS_RING_DURATION = duration;
        }
    }

    @Test
    public void callAndStopCallWriteTheRingCommandToTheTag() throws Exception {
        Tag tag = connectedTag("d-1", MAC, Constants.HARDWARE_TORDALIO_BLE4);
        send(new Intent(AutoConnect.ACTION_CALL_BLE_DEVICE).putExtra("MAC", MAC));
        // The null check covers the time before the first write; first byte 2 rings the tag and 0
        // stops it.
        await(() -> tag.immediateAlert.getValue() != null && tag.immediateAlert.getValue()[0] == 2);
        send(new Intent(AutoConnect.ACTION_STOP_CALL_BLE_DEVICE).putExtra("MAC", MAC));
        await(() -> tag.immediateAlert.getValue()[0] == 0);
        send(new Intent(AutoConnect.TORDALIO_RING).putExtra("DUUID", "d-1").putExtra("RING", true));
        await(() -> tag.immediateAlert.getValue()[0] == 2);
    }

    @Test
    public void alarmClockRingsTheTagAndTurnsItselfOff() throws Exception {
        // A raw row whose last column names d-1, so the alarm belongs to the tag connected next.
        db().getWritableDatabase().execSQL("INSERT INTO SP_ALARM_CLOCK VALUES (9, 1, '07:30', 0, 1, 'd-1')");
        Tag tag = connectedTag("d-1", MAC, Constants.HARDWARE_TORDALIO_BLE4);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Several alarms are registered, so this picks the one whose PendingIntent carries
        // ACTION_ALARM_RING; listener alarms have no operation, hence the null check.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream().filter(scheduled -> scheduled.operation != null
                && AutoConnect.ACTION_ALARM_RING.equals(shadowOf(scheduled.operation).getSavedIntent().getAction())).findFirst().get();

        db().insertTrafficData(new TrafficData("d-1", "key", 1000L, "on_foot", 5, 0, 0, 1, 0, 37.98, 23.72));
        alarms.fireAlarm(alarm);
        idle();

        await(() -> tag.immediateAlert.getValue() != null && tag.immediateAlert.getValue()[0] == 2);
        assertEquals(0, db().getAlarms().get(0).getEnabled());
        awaitRequest("POST /api/v1/alarm/create/");
        // The web service's copy of the alarm is also switched off.
        assertEquals(0, new JSONObject(request("POST /api/v1/alarm/create/").split(" ", 3)[2]).getInt("ENABLED"));
        settle();
        assertEquals("traffic not yet uploaded stays", 1, db().getTrafficData().size());
    }
}

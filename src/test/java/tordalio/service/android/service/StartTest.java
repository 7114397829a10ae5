/*
 * Follows how the app starts. For a signed-in user, opening MainActivity starts
 * AutoConnectScheduler, which starts AutoConnect in the foreground with its notification, and that
 * starts AltBeaconMonitoring. Signed out, the scheduler starts nothing and AutoConnect does not
 * answer the web part. The keep-alive alarm, found by its 3-hour interval, restarts AutoConnect
 * through the scheduler.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import gr.lanvatix.tordalio.com.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import tordalio.service.android.TordaLioBGService;
import tordalio.service.android.constants.Constants;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {

    @Test
    public void signedInStartRunsAutoConnectInTheForegroundWithBeaconMonitoring() throws Exception {
        addDevice("d-1", "AA:BB:CC:DD:EE:01", Constants.MODE_NTF_ONLY, 1, 2);
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Started services are taken in order, so the scheduler has to come before AutoConnect.
        startNext(AutoConnectScheduler.class);
        AutoConnect autoConnect = startNext(AutoConnect.class);

        Notification foreground = shadowOf(autoConnect).getLastForegroundNotification();
        assertEquals(TordaLioBGService.CHANNEL_ID, foreground.getChannelId());
        assertEquals("TordaLio", title(foreground));
        assertNotNull(startNext(AltBeaconMonitoring.class));
        // A device reaching the web part shows AutoConnect's receivers are registered.
        assertNotNull("its receivers answer the web part", jsDevice("d-1"));
    }

    @Test
    public void signedOutNothingStartsAndAutoConnectRegistersNothing() throws Exception {
        addDevice("d-1", "AA:BB:CC:DD:EE:01", Constants.MODE_NTF_ONLY, 1, 2);
        Robolectric.buildService(AutoConnectScheduler.class).create().startCommand(0, 1);
        // No service start of any kind was queued.
        assertNull("the scheduler stops and starts nothing", shadowOf(app).getNextStartedService());
        Robolectric.buildService(AutoConnect.class).create().startCommand(0, 1);
        // With no receivers registered, nothing answers this request, so no JS message appears.
        send(new Intent(AutoConnect.ACTION_SEND_DEVICES_2JS));
        assertNull(lastLocal("ACTION_SEND_DEVICES_TO_JS"));
    }

    @Test
    public void keepAliveAlarmRestartsAutoConnect() throws Exception {
        startApp();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm keepAlive = alarms.getScheduledAlarms().stream()
                .filter(alarm -> alarm.getIntervalMs() == 3 * 60 * 60 * 1000).findFirst().get();
        // Emptying the queue of started services means whatever follows comes from the alarm
        // alone.
        while (shadowOf(app).getNextStartedService() != null) {
            // forget what the start itself started
        }
        alarms.fireAlarm(keepAlive);
        idle();
        // The alarm starts the scheduler, and the scheduler in turn starts AutoConnect.
        startNext(AutoConnectScheduler.class);
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(AutoConnect.class.getName(), restarted.getComponent().getClassName());
    }
}

package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import gr.lanvatix.tordalio.com.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tordalio.service.android.TordaLioBGService;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {

    @Test
    public void signedInStartRunsAutoConnectInTheForegroundWithBeaconMonitoring() throws Exception {
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        startNext(AutoConnectScheduler.class);
        AutoConnect autoConnect = startNext(AutoConnect.class);

        Notification foreground = shadowOf(autoConnect).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals(TordaLioBGService.CHANNEL_ID, foreground.getChannelId());
        assertEquals("TordaLio", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(startNext(AltBeaconMonitoring.class));
    }
}

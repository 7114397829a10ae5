/*
 * Feeds FBMessagingService with RemoteMessage objects and checks what it produces: a stored and
 * registered token, app broadcasts, and notifications. deliver turns alternating key/value strings
 * into a data map and hands it to a fresh service instance. listenGlobal collects the broadcasts
 * in order, so each index in the big test matches one delivered message. Routing depends on the
 * sender topic for lost, found and update pushes, and on the "topic" data key for the others.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tordalio.service.android.drivers.FBMessagingService;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Harness {

    /**
     * A new service instance per call; what has to outlive it, such as the token, is read back
     * through the static getter.
     */
    private FBMessagingService fcm() {
        return Robolectric.buildService(FBMessagingService.class).create().get();
    }

    /**
     * pairs must have an even length; an odd count makes pairs[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private void deliver(String from, String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        // The null third argument means the message carries data only and no notification payload.
        fcm().onMessageReceived(new RemoteMessage(from, data, null));
        idle();
    }

    @Test
    public void newTokenIsStoredAndRegistered() throws Exception {
        startApp();
        fcm().onNewToken("fcm-1");
        idle();
        assertEquals("fcm-1", FBMessagingService.getFirebaseToken(app));
        awaitRequest("POST /api/v1/notify/register/");
        // Recorded requests look like "METHOD path body", so splitting on the first two spaces
        // leaves the JSON body at index 2.
        assertEquals("fcm-1", new JSONObject(request("POST /api/v1/notify/register/").split(" ", 3)[2]).getString("DEVICE_TOKEN"));
    }

    @Test
    public void dataMessagesBecomeTheBroadcastsTheServicesActOn() {
        List<Intent> sent = listenGlobal("ACTION.DEVICE.REPORTED.FOUND", "ACTION.DEVICE.REPORTED.LOST", "INIT.UPDATE.TO.SERVER",
                "ACTION.NEW.SHARED.DEVICE", "ACTION.REMOVE.SHARED.DEVICE", "ACTION.START.RINGING", "ACTION.STOP.RINGING",
                "TORDALIO.RING", "ACTION.MOBILE.RING", "ACTION.DEVICE.UPDATE", "ACTION.DEVICE.UPDATE.FINISHED");
        // The first two messages are routed by the sender topic; the rest by the "topic" data key,
        // whatever the sender.
        deliver("/topics/tordalio-device-reported-found", "duuid", "d-9", "type", "found");
        deliver("/topics/tordalio-device-reported-lost", "duuid", "d-9", "mac", "AA", "major", "5", "minor", "6",
                "latitude", "37.9", "longitude", "23.7", "prox-uuid", "p");
        // An update-push topic with arbitrary data becomes INIT.UPDATE.TO.SERVER (index 2).
        deliver("/topics/tordalio-ios-update-push-2", "x", "y");
        deliver("sender", "topic", "device-share", "share", "true");
        deliver("sender", "topic", "device-share", "share", "false");
        deliver("sender", "topic", "call-mobile", "call", "true");
        // Any call value other than "true" ("no" here) should give STOP.RINGING at index 6.
        deliver("sender", "topic", "call-mobile", "call", "no");
        deliver("sender", "topic", "ring-spoty", "duuid", "d-1", "ring", "TRUE");
        deliver("sender", "topic", "sos-push", "title", "SOS", "body", "Help", "lat", "37.9", "lon", "23.7");
        deliver("sender", "topic", "device-update", "duuid", "d-2");
        deliver("sender", "topic", "update-device-finished", "duuid", "d-3");

        // Eleven messages, eleven broadcasts: each message yields exactly one, in delivery order.
        assertEquals(11, sent.size());
        assertEquals("found", sent.get(0).getStringExtra("TYPE"));
        // Lower-case data keys come out as upper-case extras with parsed values: "6" becomes the
        // int 6 and "37.9" the double 37.9.
        assertEquals(6, sent.get(1).getIntExtra("MINOR", 0));
        assertEquals(37.9, sent.get(1).getDoubleExtra("LAT", 0), 0);
        assertEquals("p", sent.get(1).getStringExtra("PROXIMITY"));
        assertEquals("INIT.UPDATE.TO.SERVER", sent.get(2).getAction());
        assertEquals("ACTION.NEW.SHARED.DEVICE", sent.get(3).getAction());
        assertEquals("ACTION.REMOVE.SHARED.DEVICE", sent.get(4).getAction());
        assertEquals("ACTION.START.RINGING", sent.get(5).getAction());
        assertEquals("ACTION.STOP.RINGING", sent.get(6).getAction());
        // "TRUE" in upper case is still expected to give a RING extra of true.
        assertTrue(sent.get(7).getBooleanExtra("RING", false));
        // The SOS lat and lon are joined as "37.9,23.7" into a map search link.
        assertEquals("https://www.google.com/maps/search/?api=1&query=37.9,23.7", sent.get(8).getStringExtra("location_link"));
        assertEquals("d-2", sent.get(9).getStringExtra("duuid"));
        assertEquals("ACTION.DEVICE.UPDATE.FINISHED", sent.get(10).getAction());
    }

    @Test
    public void sosPushRingsThePhoneWithAnOpenMapAction() throws Exception {
        startApp();
        deliver("sender", "topic", "sos-push", "title", "SOS from Anna", "body", "Help", "lat", "37.9", "lon", "23.7");
        Notification ringing = notification(AutoConnect.RING_NOTIFICATION_ID);
        assertEquals("SOS from Anna", title(ringing));

        // The first action of the ringing notification should open the SOS position as a map link.
        ringing.actions[0].actionIntent.send();
        idle();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://www.google.com/maps/search/?api=1&query=37.9,23.7", map.getDataString());
    }

    @Test
    public void notificationMessageShowsWhileInTheForeground() {
        // A notification payload while the app runs should be shown as a local notification.
        fcm().onMessageReceived(new RemoteMessage("sender", null, new RemoteMessage.Notification("Hello", "From the team")));
        assertEquals("Hello", title(notification(-13287456)));
    }
}

package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import tordalio.service.android.BackgroundDetectedActivitiesService;
import tordalio.service.android.constants.Constants;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends Harness {
    private final JSONArray shares = new JSONArray();

    @Override
    protected JSONObject data() throws Exception {
        return super.data().put("locationShares", shares);
    }

    @After
    public void restore() {
        // trackingFunctionality is static, so without this reset it would stay on for tests that
        // run later.
        Constants.trackingFunctionality = false;
    }

    private static JSONObject share(String id) throws Exception {
        // Each share is active: it started a minute ago, ends in an hour (3600000 ms), was last
        // seen a minute ago and sits at 0, 0.
        long now = System.currentTimeMillis();
        return new JSONObject().put("id", id).put("start_time", now - 60000).put("end_time", now + 3600000)
                .put("latitude", 0).put("longitude", 0).put("last_seen", now - 60000);
    }

    @Test
    public void fixesAreAnnouncedSharedAndRegisterThePushToken() throws Exception {
        shares.put(share("sh-1"));
        // The push token fcm-1 is put in preferences before startApp.
        app.getSharedPreferences("_", 0).edit().putString("fb", "fcm-1").apply();
        startApp();
        settle();

        fix(37.98, 23.72);
        Intent ready = lastLocal("ACTION.LOCATION.READY");
        assertEquals(37.98, ready.getDoubleExtra("LATITUDE", 0), 1e-9);
        // The accuracy of 5 comes from the fix the Harness builds.
        assertEquals(5f, ready.getFloatExtra("ACCURACY", 0), 0);
        awaitRequest("POST /api/v1/location-share/update/");
        assertTrue(request("POST /api/v1/location-share/update/").contains("\"id\":\"sh-1\""));
        await(() -> service.getRequests().stream().anyMatch(r -> r.startsWith("POST /api/v1/notify/register/") && r.contains("\"LATITUDE\":37.98")));

        send(new Intent(AutoConnect.ACTION_SEND_LOCATION_2_JS));
        await(() -> lastLocal("ACTION_SEND_LAST_KNOWN_LOCATION_TO_JS") != null);
        assertEquals(23.72, new JSONObject(lastLocal("ACTION_SEND_LAST_KNOWN_LOCATION_TO_JS").getStringExtra("LOCATION")).getDouble("longitude"), 1e-9);

        synchronized (service) {
            shares.put(share("sh-2"));
        }
        send(new Intent(AutoConnect.GET_SHARED_LOCATIONS_4_USER));
        awaitRequest("GET /api/v1/location-share/ ");
        settle();
        // The clock moves one update interval on before the second fix, so that fix also triggers
        // share updates that can carry sh-2.
        pass(Constants.UPDATE_REQUEST_INTERVAL);
        fix(37.99, 23.72);
        await(() -> service.getRequests().stream().anyMatch(r -> r.contains("\"id\":\"sh-2\"")));
    }

    @Test
    public void withoutAKnownFixTheAppWaitsForAFreshOneThenGivesUp() throws Exception {
        startApp();
        send(new Intent(AutoConnect.ACTION_SEND_LOCATION_2_JS));
        // With no fix known yet, nothing is sent back; the answer comes only when the first fix
        // arrives.
        assertNull(lastLocal("ACTION_SEND_LAST_KNOWN_LOCATION_TO_JS"));
        fix(37.98, 23.72);
        assertEquals(37.98, new JSONObject(lastLocal("ACTION_SEND_LAST_KNOWN_LOCATION_TO_JS").getStringExtra("LOCATION")).getDouble("latitude"), 1e-9);

        local.clear();
        // The last known location is cleared and local is emptied, so the only answer found is the
        // one sent when the timeout passes, an empty JSON object.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        send(new Intent(AutoConnect.ACTION_SEND_LOCATION_2_JS));
        pass(Constants.REQUEST_UPDATE_TIMEOUT);
        assertEquals("{}", lastLocal("ACTION_SEND_LAST_KNOWN_LOCATION_TO_JS").getStringExtra("LOCATION"));
    }

    @Test
    public void detectedActivitiesSteerUpdatesAndTrafficIsStoredAndUploaded() throws Exception {
        // Tracking is turned on before startApp, and the notification-only device n-1 is reported
        // connected after the activity service is built.
        Constants.trackingFunctionality = true;
        addDevice("n-1", "AA:BB:CC:DD:EE:07", Constants.MODE_NTF_ONLY, 7, 8);
        startApp();
        BackgroundDetectedActivitiesService detector = startNext(BackgroundDetectedActivitiesService.class);
        assertNotNull(detector);
        send(new Intent(AutoConnect.ACTION_NTF_CONNECTED).putExtra("DUUID", "n-1"));

        fix(37.98, 23.72);
        // Two fixes one update interval apart produce exactly one traffic row, tied to the
        // connected device n-1.
        pass(Constants.UPDATE_REQUEST_INTERVAL);
        fix(37.99, 23.72);
        assertEquals(1, db().getTrafficData().size());
        assertEquals("n-1", db().getTrafficData().get(0).getDEVICE_ID());

        // Two detections of STILL with a fix between them come before the fix that is checked;
        // local is cleared so that check sees only the broadcasts of that last fix.
        detect(DetectedActivity.STILL);
        assertEquals(DetectedActivity.STILL, lastLocal("activity_intent").getIntExtra("type", -1));
        pass(Constants.UPDATE_REQUEST_INTERVAL);
        fix(38.0, 23.72);
        detect(DetectedActivity.STILL);
        local.clear();
        pass(Constants.UPDATE_REQUEST_INTERVAL);
        fix(38.1, 23.72);
        assertNull("still since before the last fix: updates stop", lastLocal("ACTION.LOCATION.READY"));

        // Detecting IN_VEHICLE turns updates back on: the next fix, one interval later, is
        // announced again.
        detect(DetectedActivity.IN_VEHICLE);
        pass(Constants.UPDATE_REQUEST_INTERVAL);
        fix(38.2, 23.72);
        assertNotNull("moving again: updates resume", lastLocal("ACTION.LOCATION.READY"));

        send(new Intent(AutoConnect.INIT_UPDATE_TO_SERVER));
        awaitRequest("POST /api/v1/location/bulk/");
        assertEquals("n-1", service.getState().getJSONArray("traffic").getJSONObject(0).getString("DEVICE_ID"));
        await(() -> db().getTrafficData().isEmpty());
    }

    /** Play services' part: a detection reaches the requesting service, which passes it on. */
    private void detect(int type) throws Exception {
        // The given type is reported with confidence 90 against 10 for UNKNOWN, so it is the most
        // probable activity.
        ActivityRecognitionClient.deliver(app, new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.UNKNOWN, 10), new DetectedActivity(type, 90)), System.currentTimeMillis()));
        startNext(BackgroundDetectedActivitiesService.class);
        idle();
    }
}

/*
 * Checks that the app and its web service keep each other's devices up to date. The data()
 * override serves devices and sharedDevices from arrays that each test fills or changes. At start
 * the app uploads device, third-party and phone positions, and takes down a newer position from
 * the service. Shared devices come and go on push broadcasts. Asking for a device's location walks
 * through in-progress, done, cooldown and offline replies.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.models.ThirdPartyDevice;

/** The app and its web service keep each other up to date. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends Harness {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Read by the stub whenever it answers, so changes during a test show up in later replies.
     */
    private final JSONArray devices = new JSONArray();
    private final JSONArray shared = new JSONArray();

    @Override
    protected JSONObject data() throws Exception {
        return super.data().put("devices", devices).put("sharedDevices", shared);
    }

    /**
     * A service-side record whose position, 40.64/22.94, and name, "Bag", differ from the local
     * device, so takedowns and uploads can be told apart.
     */
    private static JSONObject serviceDevice(String duuid, String mac, long lastSeen) throws Exception {
        return new JSONObject().put("DUUID", duuid).put("NAME", "Bag").put("ICON", "bag").put("MACADDRESS", mac)
                .put("LAST_SEEN", lastSeen).put("ACTIVATION_DATE", "2025-01-02").put("MAJOR", 3).put("MINOR", 4)
                .put("MODE", Constants.MODE_NTF_ONLY).put("SEPARATION_TYPE", 1).put("LATITUDE", 40.64).put("LONGITUDE", 22.94)
                .put("SEPARATION_DELAY_TIME", 5).put("DISABLE_BUTTON", 0).put("PROXIMITY_UUID", Constants.PROXIMITY_UUID)
                .put("PASSWORD", "666666").put("VISIBILITY", 1).put("SEP_ALERT_DEACTIVATED", 0).put("BATTERY", 80)
                .put("REPORTED_LOST", 0).put("PARTNER_ID", 7);
    }

    @Test
    public void startUploadsPositionsAndTakesNewerOnesDown() throws Exception {
        devices.put(serviceDevice("d-1", MAC, System.currentTimeMillis()));
        addDevice("d-1", MAC, Constants.MODE_NTF_ONLY, 1, 2);
        db().updateThirdPartyDevices(new ThirdPartyDevice("11:22:33:44:55:66", "watch", "Watch", 37.9, 23.7, 500, 0, 0));
        // The cached "mobile" file supplies the phone's DEVICE_UUID that the mobile location
        // upload must carry.
        try (FileWriter mobile = new FileWriter(new java.io.File(app.getCacheDir(), "mobile"))) {
            mobile.write("{\"DEVICE_UUID\":\"phone-1\",\"PLATFORM\":\"Android\"}");
        }
        fix(37.98, 23.72);
        startApp();

        awaitRequest("POST /api/v1/devices/change/location/bulk");
        awaitRequest("PUT /api/v1/devices/third-party/");
        awaitRequest("POST /api/v1/notify/mobile/location/");
        assertTrue(request("POST /api/v1/notify/mobile/location/").contains("\"DEVICE_UUID\":\"phone-1\""));
        await(() -> db().getDevicesValues().get(0).getLatitude() == 40.64);
        assertEquals(22.94, db().getDevicesValues().get(0).getLongitude(), 0);

        // The device is flagged for settings upload first; INIT_UPDATE_TO_SERVER then sends it,
        // and the local name "Keys" replaces "Bag".
        send(new Intent(AutoConnect.ACTION_UPLOAD_DEVICE_SETTINGS).putExtra("choice", true).putExtra("mac", MAC));
        send(new Intent(AutoConnect.INIT_UPDATE_TO_SERVER));
        awaitRequest("PUT /api/v1/devices/upload/d-1");
        assertEquals("Keys", service.getState().getJSONArray("devices").getJSONObject(0).getString("NAME"));
    }

    @Test
    public void sharedDevicesAreAddedAndRemoved() throws Exception {
        shared.put(serviceDevice("s-1", "AA:BB:CC:DD:EE:09", System.currentTimeMillis()));
        shared.put(serviceDevice("s-2", "AA:BB:CC:DD:EE:0A", System.currentTimeMillis()));
        startApp();
        send(new Intent(AutoConnect.ACTION_NEW_SHARED_DEVICE));
        await(() -> jsDevice("s-2") != null);
        assertEquals(0, jsDevice("s-1").getInt("isMine"));
        assertEquals("s-1", db().getDevicesValues().get(0).getDUUID());

        // An alert-list row for s-2, which removing the share must delete both locally and on the
        // service.
        db().getWritableDatabase().execSQL("INSERT INTO SP_ALERT_LIST_ITEMS VALUES (3, 's-2')");
        // Locked on the stub while its arrays change; index 1 goes first because removing index 0
        // first would shift s-2 down to 0.
        synchronized (service) {
            shared.remove(1);
            shared.remove(0);
        }
        send(new Intent(AutoConnect.ACTION_REMOVE_SHARED_DEVICE));
        await(() -> jsDevice("s-1") == null);
        assertNull("both ended shares go", jsDevice("s-2"));
        assertTrue(db().getDevicesValues().isEmpty());
        assertTrue(db().getAlertListsWithValue("s-2").isEmpty());
        awaitRequest("DELETE /api/v1/alert-list/delete/user/duuid/s-2");
    }

    @Test
    public void deviceLocationUpdateIsAskedForWaitedForAndTakenDown() throws Exception {
        devices.put(serviceDevice("d-1", MAC, System.currentTimeMillis()));
        addDevice("d-1", MAC, Constants.MODE_NTF_ONLY, 1, 2);
        startApp();
        // One intent is sent again in each state, so only the app's state chooses the toast.
        Intent ask = new Intent(AutoConnect.ACTION_DEVICE_UPDATE_REQUEST).putExtra("duuid", "d-1");

        send(ask);
        assertEquals("Asking for the latest location of the device", ShadowToast.getTextOfLatestToast());
        awaitRequest("POST /api/v1/devices/request/location/update/");
        // Settling after the request shows the in-progress reply does not depend on the request
        // still being in flight.
        settle();
        send(ask);
        assertEquals("A location update is already in progress", ShadowToast.getTextOfLatestToast());

        send(new Intent(AutoConnect.ACTION_DEVICE_UPDATE_FINISHED).putExtra("duuid", "d-1"));
        await(() -> jsDevice("d-1").getDouble("lat") == 40.64);
        assertEquals("Device location updated", ShadowToast.getTextOfLatestToast());
        send(ask);
        // Right after a finished update, a new request is refused for a two-minute cooldown.
        assertEquals("Please wait two minutes before asking again", ShadowToast.getTextOfLatestToast());

        // With no active network the offline message should come before any other check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(ask);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceUpdatePushUploadsTheDevicePosition() throws Exception {
        // LAST_SEEN 0 makes the service copy older, so the push should send the phone's position
        // up instead.
        devices.put(serviceDevice("d-1", MAC, 0));
        addDevice("d-1", MAC, Constants.MODE_NTF_ONLY, 1, 2);
        fix(37.98, 23.72);
        startApp();
        send(new Intent(AutoConnect.ACTION_DEVICE_UPDATE).putExtra("duuid", "d-1"));
        // The trailing space keeps this prefix from matching the ".../bulk" path.
        awaitRequest("POST /api/v1/devices/change/location ");
        assertEquals(37.98, new JSONObject(request("POST /api/v1/devices/change/location ").split(" ", 3)[2]).getDouble("LATITUDE"), 0);
    }
}

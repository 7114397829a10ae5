/*
 * Robolectric tests of how the service answers the web part's local broadcasts and reacts when the
 * shared database changes under it. One test checks the device list and the third-party wrapper
 * sent for ACTION_SEND_DEVICES_2JS. Another changes devices, the language setting and an alarm row
 * after start-up, then sends ACTION_DATA_CHANGE. The third switches a stored device to connectable
 * and checks that only it gets a new GATT link. Rows and settings are written before the broadcast
 * that should make the service read them.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.models.Device;
import tordalio.service.android.models.ThirdPartyDevice;

/** The web part of the app asks by local broadcasts and writes the shared database. */
@RunWith(RobolectricTestRunner.class)
public class WebPartTest extends Harness {

    @Test
    public void devicesGoToTheWebPartWithTheirPartnerAndThirdPartyDevicesInTheirWrapper() throws Exception {
        addDevice("d-1", "AA:BB:CC:DD:EE:01", Constants.MODE_NTF_ONLY, 1, 2);
        // Added straight to the database without a partner row, which the listing below must leave
        // out.
        Device unpartnered = new Device("d-2", "Bag", "bag", "AA:BB:CC:DD:EE:02", 0, 3, 4, Constants.MODE_NTF_ONLY, 1, 0, 0, 5, 0,
                "uuid", "666666", 1, 0, 1, 0, 1, 100, 0, 0, 0);
        db().addNewDevice(unpartnered, 1);
        db().updateThirdPartyDevices(new ThirdPartyDevice("11:22:33:44:55:66", "watch", "Watch", 37.9, 23.7, 500, 1, 1));
        startApp();

        send(new Intent(AutoConnect.ACTION_SEND_DEVICES_2JS));

        // The reply is two local broadcasts: the one before last holds the third-party wrapper,
        // and the last holds the device list.
        JSONArray thirdParty = new JSONArray(local.get(local.size() - 2).getStringExtra("DEVICES"));
        JSONObject watch = thirdParty.getJSONObject(0).getJSONArray("3party").getJSONObject(0);
        assertEquals("11:22:33:44:55:66", watch.getString("mac"));
        assertEquals(Constants.DEVICE_DISCONNECTED, watch.getInt("connectionStatus"));
        JSONArray devices = new JSONArray(lastLocal("ACTION_SEND_DEVICES_TO_JS").getStringExtra("DEVICES"));
        assertEquals("a device without a partner row is not listed", 1, devices.length());
        JSONObject keys = devices.getJSONObject(0);
        assertEquals("d-1", keys.getString("id"));
        assertEquals("Keys", keys.getString("name"));
        assertEquals(7, keys.getInt("partner"));
        assertEquals(37.98, keys.getDouble("lat"), 0);
        assertEquals(23.72, keys.getDouble("lon"), 0);
        assertEquals(Constants.MODE_NTF_ONLY, keys.getInt("mode"));
        assertFalse("never found: no isFoundAt", keys.has("isFoundAt"));
    }

    @Test
    public void dataChangeReloadsDevicesSettingsAndAlarms() throws Exception {
        addDevice("d-1", "AA:BB:CC:DD:EE:01", Constants.MODE_NTF_ONLY, 1, 2);
        startApp();
        // Added after start-up, so only the reload triggered by ACTION_DATA_CHANGE can bring it to
        // the web part.
        addDevice("d-2", "AA:BB:CC:DD:EE:02", Constants.MODE_NTF_ONLY, 3, 4);
        setting("language", "el");
        db().getWritableDatabase().execSQL("INSERT INTO SP_ALARM_CLOCK VALUES (9, 1, '07:30', 1, 1, 'd-1')");

        send(new Intent(AutoConnect.ACTION_DATA_CHANGE));

        assertNotNull(jsDevice("d-2"));
        assertEquals("el", app.getSharedPreferences("_", 0).getString("language", ""));
        assertEquals("el", Locale.getDefault().getLanguage());
        // Passes if any scheduled alarm's PendingIntent holds ACTION_ALARM_RING; alarms with no
        // operation are skipped.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .anyMatch(alarm -> alarm.operation != null && AutoConnect.ACTION_ALARM_RING.equals(shadowOf(alarm.operation).getSavedIntent().getAction())));

        db().deleteDevice(new Device("d-1", null, null, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        send(new Intent(AutoConnect.ACTION_DATA_CHANGE));
        assertNull(jsDevice("d-1"));
        // Resets the JVM-wide default locale, which the reload set to el, so later tests start in
        // English.
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void deviceMadeConnectableGetsItsOwnConnection() throws Exception {
        String purseMac = "AA:BB:CC:DD:EE:02";
        addDevice("p-1", purseMac, Constants.MODE_NTF_ONLY, 3, 4);
        Tag scooter = connectedTag("s-1", "AA:BB:CC:DD:EE:01", Constants.HARDWARE_TORDALIO_BLE4);
        // Never connected; it only gives access to the purse device's shadow.
        Tag purse = new Tag(purseMac, Constants.HARDWARE_TORDALIO_BLE4, 100);
        // Counts the links opened to the scooter so far, to show that the reload opens none.
        int attempts = shadowOf(scooter.device).getBluetoothGatts().size();

        // Stores the purse again under the same id and MAC, now in MODE_CONNECTABLE.
        addDevice("p-1", purseMac, Constants.MODE_CONNECTABLE, 3, 4);
        send(new Intent(AutoConnect.ACTION_DATA_CHANGE));

        await(() -> !shadowOf(purse.device).getBluetoothGatts().isEmpty());
        assertEquals("the scooter keeps its link", attempts, shadowOf(scooter.device).getBluetoothGatts().size());
    }
}

/*
 * Robolectric tests for two paths through the service. The first triggers the single_click web
 * hook that data() adds to the harness data. It then checks the requests made, the hook calls the
 * service state records and the notification left behind. The second registers a third-party watch
 * and follows its connection status, stored position and notifications through ACL connect and
 * disconnect broadcasts. watchJson() reads that status back the way the web part would.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.models.ThirdPartyDevice;

@RunWith(RobolectricTestRunner.class)
public class WebHookAndThirdPartyTest extends Harness {
    static final String WATCH = "11:22:33:44:55:66";

    @Override
    protected JSONObject data() throws Exception {
        // Two actions on service.example and one on tracker.example, so calls can be told apart by
        // host.
        JSONObject lights = new JSONObject().put("description", "Lights on").put("actions", new JSONArray()
                .put("https://service.example/api/v1/hooks/lights").put("https://service.example/api/v1/hooks/door")
                .put("https://tracker.example/api/v1/hooks/gate"));
        return super.data().put("webhooks", new JSONObject().put("single_click", lights));
    }

    @Test
    public void webHookRunsItsActionsWithANotification() throws Exception {
        startApp();
        send(new Intent(AutoConnect.INIT_WEB_HOOK).putExtra("CLICK_TYPE", "e"));
        awaitRequest("GET /api/v1/webhook/single_click/");
        // Awaited so that the count below comes after a request to each host.
        awaitRequest("GET /api/v1/hooks/gate");
        await(() -> service.getState().getJSONArray("hookCalls").length() == 2);
        // Letting late calls arrive first makes the repeated count show that no third call was
        // recorded, not merely none yet.
        settle();
        assertEquals("another host gets no session token", 2, service.getState().getJSONArray("hookCalls").length());
        JSONArray calls = service.getState().getJSONArray("hookCalls");
        // The two service.example actions may finish in either order.
        assertTrue(calls.getString(0).equals("hooks/door") || calls.getString(1).equals("hooks/door"));
        assertEquals("Current action: Lights on", String.valueOf(notification(-901).extras.getCharSequence("android.text")));
    }

    @Test
    public void thirdPartyDeviceFollowsItsAclConnection() throws Exception {
        db().updateThirdPartyDevices(new ThirdPartyDevice(WATCH, "watch", "Watch", 37.9, 23.7, 500, 1, 1));
        // A fix away from the stored 37.9, 23.7, so the check after the disconnect shows the
        // position was replaced.
        fix(38.5, 22.5);
        startApp();
        BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH);

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
        idle();
        assertEquals(Constants.DEVICE_CONNECTED, watchJson().getInt("connectionStatus"));
        assertEquals("Third party device connected", title(notification(-78)));

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
        idle();
        await(() -> watchJson().getInt("connectionStatus") == Constants.DEVICE_DISCONNECTED);
        assertEquals(38.5, db().getThirdPartyDevices().get(0).getLatitude(), 0);
        assertEquals("You are getting far away from 'Watch'", title(notification(-79)));
    }

    private JSONObject watchJson() throws Exception {
        send(new Intent(AutoConnect.ACTION_SEND_DEVICES_2JS));
        // Searched newest first, since the reply may span more than one broadcast.
        for (int i = local.size() - 1; i >= 0; i--) {
            JSONObject first = new JSONArray(local.get(i).getStringExtra("DEVICES")).optJSONObject(0);
            if (first != null && first.has("3party")) {
                return first.getJSONArray("3party").getJSONObject(0);
            }
        }
        throw new AssertionError("no third-party devices sent");
    }
}

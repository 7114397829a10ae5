package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordalio.service.android.constants.Constants;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends Harness {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    @Test
    public void connectableDeviceConnectsAndIsReported() throws Exception {
        signIn();
        addDevice("d-1", MAC, Constants.MODE_CONNECTABLE, 1, 2);
        listen("ACTION.CONNECTED", "ACTION_SEND_DEVICES_TO_JS");
        Tag tag = new Tag(MAC, Constants.HARDWARE_TORDALIO_BLE4, 100);
        org.robolectric.Robolectric.buildService(AutoConnect.class).create().startCommand(0, 1);
        tag.connect(this);
        await(() -> lastLocal("ACTION.CONNECTED") != null);
        assertEquals(MAC, lastLocal("ACTION.CONNECTED").getStringExtra("MAC"));
    }
}

/*
 * Robolectric tests that press a connected tag's button and check which local broadcast or
 * notification each decoded sequence produces. They cover different button-click settings, a
 * ringing tag and camera mode.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordalio.service.android.constants.Constants;

/** Presses of the tag's button, decoded as Morse marks, act by the "button-click" setting. */
@RunWith(RobolectricTestRunner.class)
public class ButtonTest extends Harness {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    @After
    public void restore() {
        // The flag is static, so it is reset to keep later tests unaffected.
        Constants.showButtonClickNotSetNotification = false;
    }

    private Tag tag(String buttonClick) throws Exception {
        // The setting is written before the tag connects.
        setting("button-click", buttonClick);
        return connectedTag("d-1", MAC, Constants.HARDWARE_TORDALIO_BLE4);
    }

    /** Marks: 8 is a short press, 2 a long one; the sequence is decoded when presses stop. */
    private void press(Tag tag, int... marks) throws Exception {
        // Earlier broadcasts are cleared so that lastLocal sees only what this press caused.
        local.clear();
        for (int mark : marks) {
            tag.notify(mark);
            Thread.sleep(50);
        }
        Thread.sleep(100);
        // The 1600 ms passed after the last mark is what ends the sequence and lets it be decoded.
        pass(1600);
        Thread.sleep(100);
        idle();
    }

    @Test
    public void pressesActByTheirPlaceInTheButtonClickSetting() throws Exception {
        // With "231", e rings, i sends SOS and t stops ringing, while n, which is outside these
        // three, goes to the web hook.
        Tag tag = tag("231");
        press(tag, 8);
        await(() -> lastLocal("ACTION.START.RINGING") != null);
        press(tag, 8, 8);
        await(() -> lastLocal("ACTION.SEND.SOS.EVENT") != null);
        press(tag, 2);
        await(() -> lastLocal("ACTION.STOP.RINGING") != null);
        press(tag, 2, 8);
        await(() -> lastLocal("INIT.WEB.HOOK") != null);
        assertEquals("a letter the setting does not name runs the web hook", "n", lastLocal("INIT.WEB.HOOK").getStringExtra("CLICK_TYPE"));
    }

    @Test
    public void aPressSilencesARingingTag() throws Exception {
        Tag tag = tag("211");
        send(new Intent(AutoConnect.TORDALIO_RING).putExtra("DUUID", "d-1").putExtra("RING", true));
        // The ring request writes 2 to the tag's alert; the press must bring it back to 0 and do
        // nothing else.
        await(() -> tag.immediateAlert.getValue() != null && tag.immediateAlert.getValue()[0] == 2);
        press(tag, 8);
        await(() -> tag.immediateAlert.getValue()[0] == 0);
        assertNull("the press did nothing else", lastLocal("ACTION.START.RINGING"));
    }

    @Test
    public void cameraModeSendsEveryPressToTheCamera() throws Exception {
        Tag tag = tag("211");
        // In camera mode the decoded letter goes to the camera broadcast instead of to the
        // setting's action.
        send(new Intent(AutoConnect.TOGGLE_CAMERA_MODE).putExtra("ENABLED", true));
        press(tag, 8);
        await(() -> lastLocal("CAMERA.BUTTON.CLICKED") != null);
        assertEquals("e", lastLocal("CAMERA.BUTTON.CLICKED").getStringExtra("CHOICE"));
        assertNull(lastLocal("ACTION.START.RINGING"));
    }

    @Test
    public void withNoActionSetTheUserIsTold() throws Exception {
        // With the flag on and "111", a press posts the notification that no action is set.
        Constants.showButtonClickNotSetNotification = true;
        Tag tag = tag("111");
        press(tag, 8);
        await(() -> notification(AutoConnect.BTN_CLICK_NOT_SETUP) != null);
        assertEquals("Button press not set", title(notification(AutoConnect.BTN_CLICK_NOT_SETUP)));
    }
}

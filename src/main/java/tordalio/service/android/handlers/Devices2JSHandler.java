/*
 * Serialises a device list to JSON and delivers it to the JS side as a local
 * "ACTION_SEND_DEVICES_TO_JS" broadcast, with the JSON text in the "DEVICES" extra. The
 * constructor inspects the first element to choose between the full Device format and a compact
 * third-party format. commit then sends whichever format was chosen. Each commit rebuilds the JSON
 * from the stored list, so changes to that list before a commit are reflected.
 */
package tordalio.service.android.handlers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tordalio.service.android.models.Device;
import tordalio.service.android.models.ThirdPartyDevice;

public class Devices2JSHandler {
    private static final String TAG = Devices2JSHandler.class.getName();
    private static final int COMMIT_TYPE_NORMAL = 0;
    private static final int COMMIT_TYPE_THIRD_PARTY = 1;
    /**
     * Starts as COMMIT_TYPE_NORMAL, so an empty list, or one whose first element is neither type,
     * commits as normal with devices still null and sends "[]".
     */
    private int commitType = 0;
    private Context context;
    private ArrayList<Device> devices;
    private ArrayList<ThirdPartyDevice> thirdPartyDevices = new ArrayList<>();

    /**
     * Only the first element is checked, so the list must hold one type throughout. The list
     * reference itself is kept, not copied.
     */
    public Devices2JSHandler(Context context, ArrayList devices) {
        this.context = context;
        if (devices.size() > 0) {
            if (devices.get(0) instanceof Device) {
                this.devices = devices;
                this.commitType = COMMIT_TYPE_NORMAL;
            } else if (devices.get(0) instanceof ThirdPartyDevice) {
                this.thirdPartyDevices = devices;
                this.commitType = COMMIT_TYPE_THIRD_PARTY;
            }
        }
    }
    public void commit() {
        if (this.commitType == COMMIT_TYPE_NORMAL) {
            Intent intent = new Intent("ACTION_SEND_DEVICES_TO_JS").putExtra("DEVICES", this.generateJSONArrayOfDevices().toString());
            Log.e(TAG, "Sending " + this.generateJSONArrayOfDevices().length() + " devices to JS");
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        } else if (this.commitType == COMMIT_TYPE_THIRD_PARTY) {
            this.commitThirdParty();
        }
    }
    /**
     * Produces [{"3party":[{...},{...}]}]: two devices give a one-element outer array whose single
     * object holds a two-entry list. If a put throws a JSONException, the partly filled object is
     * still appended.
     */
    private void commitThirdParty() {
        Intent intent = new Intent("ACTION_SEND_DEVICES_TO_JS");
        JSONArray deviceArray = new JSONArray();
        JSONArray resultArray = new JSONArray();
        JSONObject wrapper = new JSONObject();
        for (ThirdPartyDevice device : this.thirdPartyDevices) {
            JSONObject deviceObject = new JSONObject();
            try {
                deviceObject.put("mac", device.getMac());
                deviceObject.put("latitude", device.getLatitude());
                deviceObject.put("latitude", device.getLatitude());
                deviceObject.put("longitude", device.getLongitude());
                deviceObject.put("lastSeen", device.getLastSeen());
                deviceObject.put("connectionStatus", device.getConnectionStatus());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deviceArray.put(deviceObject);
        }
        try {
            wrapper.put("3party", deviceArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resultArray.put(wrapper);
        intent.putExtra("DEVICES", resultArray.toString());
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
    /**
     * Returns an empty array when devices is null, which is the case for empty input and for
     * third-party input.
     */
    private JSONArray generateJSONArrayOfDevices() {
        JSONArray array = new JSONArray();
        if (this.devices != null) {
            for (Device device : this.devices) {
                array.put(this.generateJSONDeviceObject(device));
            }
        }
        return array;
    }
    /**
     * Builds one device object. A later put for the same key replaces the earlier value, so what
     * is sent is the last value written: "mac" exactly as getMac() returns it, and "isFoundAt"
     * from the check below. put with a null value removes the key, so "isLostAt" is never in the
     * output, and "isFoundAt" appears only when getIsFoundAt() is not -1.
     */
    private JSONObject generateJSONDeviceObject(Device device) {
        JSONObject object = new JSONObject();
        try {
            object.put("lastSeen", device.getLastSeen());
            object.put("lat", device.getLatitude());
            object.put("lon", device.getLongitude());
            object.put("id", device.getDUUID());
            object.put("isConnected", device.getIsConnected());
            object.put("id", device.getDUUID());
            object.put("name", device.getName());
            object.put("battery", device.getBattery());
            object.put("battery", device.getBattery());
            // Every device object is marked with isSosButton true, whatever the device.
            object.put("isSosButton", true);
            object.put("icon", device.getIcon());
            object.put("separationType", device.getSeparationType());
            object.put("mac", device.getMac().toUpperCase());
            object.put("proximityUUID", device.getProximityUUID());
            object.put("major", device.getMajor());
            object.put("minor", device.getMinor());
            object.put("mac", device.getMac());
            object.put("password", device.getPassword());
            object.put("sepAlertDeactivated", device.getSeparationAlertDeactivated());
            object.put("isFoundAt", null);
            object.put("visibility", device.getVisibility());
            object.put("disable_button", device.getDisableButton());
            object.put("mode", device.getMode());
            object.put("isLost", device.getIsReportedLost());
            object.put("isLostAt", null);
            object.put("partner", device.getPartnerID());
            if (device.getIsFoundAt() != -1) {
                object.put("isFoundAt", device.getIsFoundAt());
            } else {
                object.put("isFoundAt", null);
            }
            object.put("activationDate", device.getActivationDate());
            object.put("delayTimeAlert", device.getSeparationDelayTime());
            object.put("isMine", device.getIsMine());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}

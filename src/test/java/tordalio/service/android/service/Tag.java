/*
 * Simulates one Bluetooth LE tag on Robolectric's Bluetooth shadows. The constructor fixes the
 * device and the values the app will read. connect() waits until the app has opened a GATT link,
 * publishes the tag's four services on every link opened so far, and then reports a successful
 * connection. notify() pushes a button value through the callback of the link that connect() kept.
 * Calls must follow that order, since notify() uses the gatt field that connect() sets, and all
 * links share the same characteristic objects.
 */
package tordalio.service.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * A simulated tag: the services and characteristics BluetoothConnect uses, on Robolectric's
 * Bluetooth shadows.
 */
class Tag {
    final BluetoothDevice device;
    final BluetoothGattCharacteristic firmware = characteristic(0xFFF2, BluetoothGattCharacteristic.PROPERTY_READ);
    final BluetoothGattCharacteristic commands = characteristic(0xFFF4, BluetoothGattCharacteristic.PROPERTY_WRITE);
    final BluetoothGattCharacteristic button = characteristic(0xFFE1, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    final BluetoothGattCharacteristic battery = characteristic(0x2A19, BluetoothGattCharacteristic.PROPERTY_READ);
    /**
     * Both alert characteristics have UUID 0x2A06; connect() tells them apart only by placing them
     * in service 0x1802 or 0x1803.
     */
    final BluetoothGattCharacteristic immediateAlert = characteristic(0x2A06, BluetoothGattCharacteristic.PROPERTY_WRITE);
    final BluetoothGattCharacteristic linkLossAlert = characteristic(0x2A06, BluetoothGattCharacteristic.PROPERTY_WRITE);
    /**
     * Null until connect() runs; after that, the last link the app opened.
     */
    BluetoothGatt gatt;

    Tag(String mac, int hardware, int batteryRaw) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // The cast keeps only the low byte, so a hardware value of 0x105 is stored as 0x05.
        firmware.setValue(new byte[] {(byte) hardware});
        battery.setValue(new byte[] {(byte) batteryRaw});
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to switch on notifications.
        button.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    /** Waits for the app's connection attempt, then lets it connect. */
    void connect(Harness harness) throws Exception {
        ShadowBluetoothDevice shadow = shadowOf(device);
        harness.await(() -> !shadow.getBluetoothGatts().isEmpty());
        // The tag serves every link the app has opened to it; the last one is kept.
        for (BluetoothGatt each : shadow.getBluetoothGatts()) {
            gatt = each;
            shadowOf(gatt).addDiscoverableService(service(0xFFF0, firmware, commands, button));
            shadowOf(gatt).addDiscoverableService(service(0x180F, battery));
            shadowOf(gatt).addDiscoverableService(service(0x1802, immediateAlert));
            shadowOf(gatt).addDiscoverableService(service(0x1803, linkLossAlert));
            shadowOf(gatt).allowCharacteristicNotification(button);
        }
        // Services are added first, so a discovery the app starts on this event finds them.
        shadow.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    void disconnect() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** One button notification, as the tag sends it. */
    void notify(int value) {
        button.setValue(new byte[] {(byte) value});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button);
    }

    static UUID uuid(int shortUuid) {
        // Builds the Bluetooth base UUID with the short value in bits 32 to 47 of the high half:
        // 0x180F gives the high half 0x0000180F00001000.
        return new UUID(0x0000000000001000L | ((long) shortUuid << 32), 0x800000805F9B34FBL);
    }

    private static BluetoothGattCharacteristic characteristic(int shortUuid, int property) {
        return new BluetoothGattCharacteristic(uuid(shortUuid), property,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattService service(int shortUuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(shortUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }
}

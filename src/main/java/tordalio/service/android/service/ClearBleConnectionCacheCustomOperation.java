/*
 * Defines an RxAndroidBle custom operation that drops Android's cached GATT service list for a
 * connection. It does this by calling BluetoothGatt's hidden refresh method through reflection.
 * The Observable emits no items: it completes if the call succeeds, or errors with the thrown
 * exception.
 */
package tordalio.service.android.service;

import android.bluetooth.BluetoothGatt;

import com.polidea.rxandroidble2.RxBleCustomOperation;
import com.polidea.rxandroidble2.internal.connection.RxBleGattCallback;

import io.reactivex.Observable;
import io.reactivex.Scheduler;

import java.lang.reflect.Method;

/**
 * Clears the BLE gatt services cache of a connection.
 */

class ClearBleConnectionCacheCustomOperation implements RxBleCustomOperation<Void> {

    @Override
    public Observable<Void> asObservable(BluetoothGatt bluetoothGatt,
                                         RxBleGattCallback rxBleGattCallback,
                                         Scheduler scheduler) {
        return Observable.create(emitter -> {
            // hidden BluetoothGatt.refresh() removes the cached services
            try {
                // When refresh is absent, getMethod throws NoSuchMethodException instead of
                // returning null, so that case ends in the catch block as an error.
                final Method refreshMethod = bluetoothGatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    refreshMethod.invoke(bluetoothGatt);
                    emitter.onComplete();
                }
            } catch (Exception e) {
                // If the subscriber has already been disposed, tryOnError drops the error instead
                // of passing it to the global error handler.
                emitter.tryOnError(e);
            }

        });
    }
}

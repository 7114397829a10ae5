package tordalio.service.android.drivers.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tordalio.service.android.service.AutoConnectScheduler;

/**
 * Fired by ServiceCheckerHandler's alarm; AutoConnectScheduler restarts AutoConnect when it is not running.
 */
public class RepeatingReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AutoConnectScheduler.class));
    }
}

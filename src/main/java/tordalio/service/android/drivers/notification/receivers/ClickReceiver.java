/*
 * Turns a tap on a notification into the same in-process "ACTION.STOP.RINGING" broadcast that a
 * clear sends, forwarding NOTIFICATION_ID, or -1 when that extra is missing.
 */
package tordalio.service.android.drivers.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tordalio.service.android.drivers.Logger;

public class ClickReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Logger.i("TORDALIO", "Click receiver");
        Intent stopIntent = new Intent("ACTION.STOP.RINGING");
        stopIntent.putExtra("NOTIFICATION_ID", intent.getIntExtra("NOTIFICATION_ID", -1));
        LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
    }
}

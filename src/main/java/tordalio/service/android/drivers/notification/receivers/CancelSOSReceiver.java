/*
 * Handles the actions posted from the SOS notification. Every delivery first removes that
 * notification, then sets the shared SOSEvensSend.SOS_CANCELLED flag either for a button tap or
 * when the typed reply equals the code carried in the "sos-code" extra. Other code reads the flag
 * to learn of the cancellation, and this receiver only ever sets it to true.
 */
package tordalio.service.android.drivers.notification.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.util.Objects;

import tordalio.service.android.drivers.Logger;
import tordalio.service.android.drivers.SOSEvensSend;

public class CancelSOSReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A null context or intent skips all work, including removing the notification.
        if (context != null && intent != null) {
            Logger.i("TORDALIO", "On clear SOS receiver " + intent.getAction());
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The SOS notification is cancelled for every action, including a reply that does not
            // match the code.
            notificationManager.cancel(SOSEvensSend.NOTIFICATION_ID);

            if ("CANCEL_INPUT".equals(intent.getAction())) {
                Logger.i("TORDALIO", "On clear SOS receiver input");
                // The reply must equal the stored code exactly, case and spacing included, since
                // String.equals is used; with no remote-input bundle the reply is the empty
                // string.
                if (Objects.requireNonNull(this.getReplyMessage(intent)).equals(this.restoreSOSCancellationCode(intent))) {
                    SOSEvensSend.SOS_CANCELLED = true;
                }
            } else if ("CANCEL_BUTTON".equals(intent.getAction())) {
                Logger.i("TORDALIO", "On clear SOS receiver button");
                SOSEvensSend.SOS_CANCELLED = true;
            }
        }
    }

    /**
     * Reads the text typed into the notification's inline reply under "KEY_REPLY"; returns "" when
     * the intent holds no remote-input results at all.
     */
    private String getReplyMessage(Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        return (results != null) ? Objects.requireNonNull(results.getCharSequence("KEY_REPLY")).toString() : "";
    }

    /**
     * Returns null when the intent was built without the "sos-code" extra.
     */
    private String restoreSOSCancellationCode(Intent intent) {
        return intent.getStringExtra("sos-code");
    }
}

// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging), which
// needs Google's services on the device. FCM delivers by calling onNewToken and onMessageReceived;
// a caller (a test, the start command) delivers by calling them on the created service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

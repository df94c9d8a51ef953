/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService. The real one receives pushes
 * from Google's servers through Google Play services, which can't run here. A plain Service: the
 * app's subclass is declared in the manifest and started like any service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService, which no published version of
 * Firebase serves any more and whose events come from Google Play services, which can't run here.
 * A plain Service: the app's subclass is declared in the manifest and started like any service.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

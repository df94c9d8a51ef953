/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging, the Firebase Cloud Messaging client.
 * The real one needs Google Play services and Google's servers, which can't run here. getToken()
 * completes a Task with the registration token of the FirebaseInstanceId stand-in (random, kept for
 * the process).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return new Task<>(FirebaseInstanceId.getInstance().getToken(), null);
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }
}

/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId, the Firebase instance ID client. The real
 * one needs Google Play services and Google's servers, which can't run here. It answers a
 * registration token it makes itself: random, and kept for the life of the process.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b)
                sb.append(String.format("%02x", x));
            token = sb.toString();
        }
        return token;
    }
}

/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage, a push message from Firebase Cloud
 * Messaging (which needs Google Play services and Google's servers, which can't run here). It
 * carries the message's data map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}

package com.obdaria.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obdaria.common.Common;

/**
 * On each connectivity change the mediator flag is cleared and the service is started if a network
 * is up.
 */
public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Cleared first so any change, even a reconnect, forces a new mediator connection.
        Common.connected2Mediator = false;

        Log.d("ContentValues", "Enter NetworkReceiver");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            System.out.println("Connected to network");
            // startService on a running service delivers a new start request and does not create a
            // second one.
            context.startService(new Intent(context, P2PService.class));
        } else
            System.out.println("NOT Connected to network");

    }
}

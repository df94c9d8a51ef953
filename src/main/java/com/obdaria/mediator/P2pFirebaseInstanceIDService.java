/*
 * Handles Firebase registration-token refreshes by fetching the current token, publishing it
 * through the static P2PService.token field, and persisting it in the default shared preferences.
 */
package com.obdaria.mediator;

import static android.content.ContentValues.TAG;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obdaria.gui.P2PService;

public class P2pFirebaseInstanceIDService  extends FirebaseInstanceIdService {

    /**
     * Preference key under which the latest token is stored.
     */
    public static final String FIREBASE_TOKEN="com.obdaria.token";

    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        P2PService.token = FirebaseInstanceId.getInstance().getToken();
        //Log the refresh
        Log.d(TAG, "Refreshed token");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Stores the token in SharedPreferences
        SharedPreferences.Editor editor = preferences.edit();
        // apply() writes to disk asynchronously, so the call returns before the write completes.
        editor.putString(FIREBASE_TOKEN, P2PService.token).apply();
    }
}

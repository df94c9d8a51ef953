/*
 * Receives Firebase Cloud Messaging events for the P2P client. When the push token changes, it
 * stores the token in P2PService's static fields and in the default shared preferences, then tries
 * to re-register with the mediator through Common.sendc. If that fails, P2PService.new_token stays
 * set so PeriodicTask resends the token on a later run. Data messages are acted on only while the
 * "online" preference is true. Peer commands are applied to the matching entry of
 * Common.p2pConnections under its lock, and then P2PService is started.
 */
package com.obdaria.mediator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obdaria.common.Common;
import com.obdaria.common.Peer_Connection;
import com.obdaria.gui.P2PService;
import com.obdaria.http.HTTP;

import java.net.URLEncoder;

public class P2pFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Preference key under which the latest push token is saved.
     */
    public static final String FIREBASE_TOKEN = "com.obdaria.token";

    public P2pFirebaseMessagingService() {
    }

    /**
     * The token is saved before any check, so it survives even when registration is skipped
     * because the user name equals "~~" or no mediator client exists yet; new_token stays true in
     * both cases.
     */
    @Override
    public void onNewToken(String token) {
        Log.i("ContentValues", "Refreshed token: " + token);
        P2PService.token = token;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putString(FIREBASE_TOKEN, P2PService.token).apply();
        P2PService.new_token = true;

        if (Common.UserName.equals("~~") || Common.sendc == null)
            return;

        Common.sendc.userid = Common.UserName;
        // Same registration body PeriodicTask builds: the options key is repeated for the
        // arch/name/version triple, SW, -1 and, when present, the token, which is appended without
        // URL encoding.
        String opt = "options=" + URLEncoder.encode(System.getProperty("os.arch") + "/" + System.getProperty("os.name") + "/" + System.getProperty("os.version")) + "&options=" +
                URLEncoder.encode(Common.SW) + "&options=-1";
        if (P2PService.token != null) {
            opt += "&options=" + P2PService.token;
            Log.d("ContentValues", "HAS token: " + opt);
        }
        Object[] res = Common.sendc.sendCmd(opt, 0);
        // A null result means the request failed or the body was empty, so new_token stays true
        // and the connected branch of PeriodicTask retries.
        if(res != null) {
            P2PService.new_token = false;
        }
    }

    /**
     * The "command" value is either "wake" or "<command>=<peer>&<argument>"; for example
     * "connecthttp=peerA&proxy" splits into cmd[0] "connecthttp", args[0] "peerA" and args[1]
     * "proxy".
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean online = sp.getBoolean("com.obdaria.gui.online", false);
        if(online && !message.getData().isEmpty()) {
            String msg = message.getData().get("command");
            Log.d("ContentValues", "P2pFirebaseMessagingService: " + msg);
            Intent intent = new Intent(this, P2PService.class);
            if(!msg.equals("wake")) {
                // message format: <command>=<peer>&<argument>
                String[] cmd = msg.split("=");
                String[] args = cmd[1].split("&");
                // The map is locked so the peer set cannot change while it is scanned; only the
                // first peer whose name matches is handled.
                synchronized (Common.p2pConnections) {
                    for (Peer_Connection p : Common.p2pConnections.values()) {
                        if (p.peer.equals(args[0])) {
                            if (cmd[0].equals("disconnect")) {
                                p.newDisconnectTaskDelay(100, true);
                            } else if (cmd[0].equals("connecthttp")) {
                                // Switches the matched peer to HTTP: the current transport is
                                // stopped, any pending disconnect is replaced by a 15 s one, and
                                // the proxy from args[1] is recorded. Packet handling then
                                // restarts as the outgoing side.
                                p.handlePackets.pc.transport.stop();
                                if (p.handlePackets.pc.disconnectTask != null)
                                    p.handlePackets.pc.disconnectTask.cancel();
                                p.handlePackets.pc.newDisconnectTaskDelay(15000, true);
                                p.P2PServerProxy = args[1];
                                p.handlePackets.outgoing = true;
                                p.transport = new HTTP(p.handlePackets, p.cryptkey, p.cryptPassword);
                                p.handlePackets.start(p.transport);
                            } else if (cmd[0].equals("busy")) {
                                // reconnectPeer is cleared before the 100 ms disconnect is
                                // scheduled, and the peer is logged as busy and then disconnected.
                                p.reconnectPeer = false;
                                p.newDisconnectTaskDelay(100, true);
                                com.obdaria.common.Log.get().println(p.peer, p.group, com.obdaria.common.Log.LEVEL_WARN, "'" + p.peer + "' is BUSY");
                                com.obdaria.common.Log.get().println(p.peer, p.group, com.obdaria.common.Log.LEVEL_STATE, "DISCONNECTED");
                            }
                            break;
                        }
                    }
                }
                // Checked outside the peer loop, so args[0] is passed to the service as the
                // provider whether or not a peer matched.
                if(cmd[0].equals("getLocation")) {
                    intent.putExtra("com.obdaria.gui.provider", args[0]);
                }
            }

            // Common.context is pointed at this service before P2PService is started.
            Common.context = this;
            startService(intent);
        }
    }

}

/*
 * Builds a map of one group's peers and their states, keyed "group&peer", and posts it to the
 * handler passed to the constructor. A first pass adds every name from getusers with status 0, a
 * second sets status 1 for each name from getonlineusers, and a third copies the number after "~"
 * from matching getconnectedpeers entries. Each run clears and refills the same map, and that map
 * object is what the message carries.
 */
package com.obdaria.gui;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class GetPeers implements Runnable {

    /**
     * The key form group + "&" + peer is the same as the text before "~" in a getconnectedpeers
     * entry, so the third pass can look peers up directly.
     */
    private final HashMap<String, PeerState> peersState = new HashMap<>();
    private String group;
    private Handler mHandler;

    public GetPeers(String group, Handler mHandler) {
        this.group = group;
        this.mHandler = mHandler;
    }

    @Override
    public void run() {
        peersState.clear();

        // we get data for the group (offline peers)
        String reply = CheckConnAuth.sendCommand("getusers=" + group);

        if (reply != null) {
            for (String s : reply.trim().split(",")) {
                // Splitting an empty reply yields one empty string, so this check keeps a blank
                // peer out of the map.
                if (!s.isEmpty()) {
                    PeerState ps = new PeerState();
                    ps.peername = s;
                    ps.groupname = group;
                    ps.status = 0; // offline
                    peersState.put(group + "&" + s, ps);
                }
            }
        }

        // we get data for the group (online peers)
        reply = CheckConnAuth.sendCommand("getonlineusers=" + group);

        if (reply != null) {
            for (String s : reply.trim().split(",")) {
                if (!s.isEmpty()) {
                    PeerState ps = peersState.get(group + "&" + s);
                    // A peer listed as online but missing from getusers still gets an entry here.
                    if (ps == null)
                        ps = new PeerState();
                    ps.peername = s;
                    ps.groupname = group;
                    ps.status = 1; // online
                    peersState.put(group + "&" + s, ps);
                }
            }
        }

        // we get all connected pairs of online peers
        reply = CheckConnAuth.sendCommand("getconnectedpeers");
        if (reply != null) {
            for (String s : reply.trim().split(",")) {
                // For example, "team&alice~2" gives the key "team&alice" and status 2; entries
                // without "~" are skipped.
                String[] spl = s.split("~");
                if (spl.length > 1) {
                    int status = Integer.parseInt(spl[1]);
                    // Only keys created by the two passes above match, so entries for other groups
                    // or unknown peers change nothing.
                    PeerState ps = peersState.get(spl[0]);
                    // if peer exists on list, we set its status
                    if (ps != null) {
                        ps.status = status;
                        peersState.put(spl[0], ps);
                    }
                }
            }
        }

        Message message = new Message();
        message.obj = peersState;
        // With a null handler the run still happens, but the result is not delivered.
        if (mHandler != null)
            mHandler.sendMessage(message);
    }
}

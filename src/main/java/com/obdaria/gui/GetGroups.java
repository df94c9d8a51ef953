package com.obdaria.gui;

import android.os.Message;

/**
 * Fetches the group list and posts it to MainActivity.mHandler as a String[]; a null array is
 * posted when the group request returns nothing.
 */
public class GetGroups implements Runnable {
    @Override
    public void run() {
        String reply = CheckConnAuth.sendCommand("getgroups=xxx");
        String[] s = null;

        if (reply != null) {
            s = reply.trim().split(",");
            // we request the connected peers
            reply = CheckConnAuth.sendCommand("getconnectedpeers");
            // for each group, if it is connected, mark it with *
            for (int i = 0; i < s.length; i++) {
                // A group counts as connected when the peers reply contains "group&", e.g.
                // "team&alice~1" marks "team" as "team *".
                if (reply != null && reply.contains(s[i] + "&"))
                    s[i] = s[i] + " *";
            }
        }
        Message message = new Message();
        message.obj = s;
        MainActivity.mHandler.sendMessage(message);
    }
}

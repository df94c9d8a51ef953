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
                // A group counts as connected when an entry of the peers reply starts with
                // "group&", e.g. "team&alice~1" marks "team" as "team *" but not "am".
                if (reply != null && ("," + reply.trim()).contains("," + s[i] + "&"))
                    s[i] = s[i] + " *";
            }
        }
        Message message = new Message();
        message.obj = s;
        MainActivity.mHandler.sendMessage(message);
    }
}

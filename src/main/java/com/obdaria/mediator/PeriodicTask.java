/*
 * Runs one round of mediator upkeep; the static busy flag makes an overlapping run return at once.
 * While not connected, it makes up to two registration attempts against Common.P2PServerStart and
 * parses the reply's key=value list into Common's mode, options, server and STUN fields. It may
 * move Common.sendc to a returned server, re-registers, and sends disconnectall on the first
 * success. Once connected, it resends a changed push token and polls connstate, first for the
 * client as a whole and then for each peer connection. processAnswer turns each reply into new
 * incoming connections or into steps on existing ones.
 */
package com.obdaria.mediator;

import com.obdaria.common.Common;
import com.obdaria.common.Log;
import com.obdaria.common.Peer_Connection;
import com.obdaria.gui.P2PService;

import java.net.URLEncoder;

public class PeriodicTask implements Runnable {
    /**
     * Cleared only at the two returns at the end of the loop; the early return leaves it set
     * because another run holds it.
     */
    public static boolean busy;

    @Override
    public void run() {
        if(busy) return;
        busy = true;

        // Gives one extra pass after a failed poll. If a run starts connected and the connstate
        // request drops the connection, numb is still 1, so the end-of-loop check lets p become 1
        // and one fresh registration is tried. A completed poll or the not-connected branch sets
        // numb to 0, which ends the run.
        int numb = 1;
        for(int p=0; ; p++) {
            // up to two attempts to register with the mediator while not connected
            if (p < 2 && !Common.connected2Mediator) {
                try {
                    // Each registration attempt is preceded by a one-second pause.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Each attempt builds a fresh client for the start address; a server entry in the
                // reply can replace it.
                Common.sendc = new SendCmd(Common.P2PServerStart + "/P2Pserver");
                if(Common.sendc == null) {
                    Log.get().println("P2P mediator", "",
                            Log.LEVEL_WARN, "FAIL to connect to " + Common.P2PServerStart );
                    continue;
                }
                Common.sendc.userid = Common.UserName;
                String opt = "options=" + URLEncoder.encode(System.getProperty("os.arch") + "/" + System.getProperty("os.name") + "/" + System.getProperty("os.version")) + "&options=" +
                        URLEncoder.encode(Common.SW) + "&options=-1";
                if (P2PService.token != null) {
                    opt += "&options=" + P2PService.token;
                    android.util.Log.d("ContentValues", "HAS token: " + opt);
                }
                String[] items;
                Object[] res = Common.sendc.sendCmd(opt, 0);
                // SendCmd has already cleared connected2Mediator and logged the failure, so the
                // loop just moves on to the next attempt.
                if (res == null) {
                    Log.get().println("P2P mediator", "",
                            Log.LEVEL_WARN, "FAIL to connect to " + Common.P2PServerStart );
                    continue;
                }
                // The first reply line is a comma-separated list of key=value pairs matched by
                // prefix; for example "status=1,options=0,stun1=s" sets mode 1, options 0 and
                // STUNServer "s". A negative status marks the user as not activated.
                if (res.length > 0) {
                    items = res[0].toString().split(",");
                    for (String item : items) {
                        String[] kv = item.split("=");
                        if (item.startsWith("status")) {
                            Common.mode = Integer.parseInt(kv[1]);
                            if (Common.mode < 0) {
                                Log.get().println(null, null, Log.LEVEL_WARN, "USER IS NOT ACTIVATED");
                                Common.connected2Mediator = false;
                            }
                        } else if(item.startsWith("options")) {
                            Common.options = Integer.parseInt(kv[1]);
                        } else if (item.startsWith("server")) {
                            // A server entry replaces P2PServer and points Common.sendc at that
                            // server's /P2Pserver path, keeping the user id.
                            Common.P2PServer = kv[1].trim();
                            Common.sendc = new SendCmd(Common.P2PServer + "/P2Pserver");
                            if(Common.sendc == null) {
                                Log.get().println("P2P mediator", "",
                                        Log.LEVEL_WARN, "FAIL to connect to return " + Common.P2PServer );
                            } else {
                                Common.sendc.userid = Common.UserName;
                            }
                        } else if (item.startsWith("stun1")) {
                            Common.STUNServer = kv[1];
                        } else if (item.startsWith("stun2")) {
                            Common.STUNServer2 = kv[1];
                        }
                    }
                    // Registers again through the current client, which belongs to the returned
                    // server when one was given; a failure clears the connected flag and the next
                    // attempt runs.
                    if(Common.sendc.sendCmd(opt, 0) == null) {
                        Common.connected2Mediator = false;
                        Log.get().println("P2P mediator", "",
                                Log.LEVEL_WARN, "FAIL to connect to " + Common.P2PServerStart );
                        continue;
                    }
                }
                // Only the change from not connected to connected sends disconnectall, after a
                // one-second pause; the log line below is written on every successful attempt.
                if(!Common.connected2Mediator) {
                    Common.connected2Mediator = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    Common.sendc.sendCmd("disconnectall=xxx", 0);
                }
                Log.get().println(Common.sendc.userid, "",
                        Log.LEVEL_CONNECTING, "connected to P2P mediator on address: " + Common.P2PServer);
                // Goes to the next p; once p reaches 2 or the client is connected, this attempt
                // block is skipped.
                continue;
            }

            if(Common.connected2Mediator) {
                // Re-registers with the token only while onNewToken's flag is set; the flag clears
                // only on a non-null reply.
                if(P2PService.new_token && P2PService.token != null) {
                    String opt = "options=" + URLEncoder.encode(System.getProperty("os.arch") + "/" + System.getProperty("os.name") + "/" + System.getProperty("os.version")) + "&options=" +
                            URLEncoder.encode(Common.SW) + "&options=-1";
                    opt += "&options=" + P2PService.token;
                    android.util.Log.d("ContentValues", "HAS token: " + opt);
                    Object[] res = Common.sendc.sendCmd(opt, 0);
                    if(res != null) {
                        P2PService.new_token = false;
                    }
                }
                // The general poll's reply is handled with no peer; this is the only path on which
                // processAnswer acts on requireconnect.
                Object[] res1 = Common.sendc.sendCmd("connstate=0", 0);
                // Checked again because a failed poll clears connected2Mediator inside sendCmd.
                if(Common.connected2Mediator) {
                    processAnswer(null, res1);
                    synchronized (Common.p2pConnections) {
                        for (Peer_Connection pc : Common.p2pConnections.values()) {
                            // Each peer reports its state, public IP, public port and key as
                            // repeated connstate keys, and the reply is handled against that peer.
                            res1 = Common.sendc.sendCmd("connstate=" + pc.connState + "&connstate=" + pc.publicIP + "&connstate=" + pc.publicPort + "&connstate=" + pc.cryptkey, 0);
                            processAnswer(pc, res1);
                        }
                    }
                    // The activity flag is reported with setsactivitytime at most once per run,
                    // then cleared.
                    if (Common.activity) {
                        Common.sendc.sendCmd("setsactivitytime=xxx", 0);
                    }
                    Common.activity = false;
                    numb = 0;
                }
            } else {
                numb = 0;
            }
            if(Common.connected2Mediator) {
                busy = false;
                return;
            }
            // Post-decrement: with numb at 1 the loop runs once more and numb becomes 0; with 0
            // the run ends.
            if(numb-- <= 0) {
                busy = false;
                return;
            }
        }
    }

    /**
     * Handles one reply whose first line has the form "<verb>=<comma-separated fields>". p is the
     * polled peer, or null for the general poll, and a null reply is ignored.
     */
    private void processAnswer(Peer_Connection p, Object[] res) {
        if(res == null) return;
        // -1 keeps an empty value after the '=' (e.g. "state=")
        String[] answer = res[0].toString().split("=", -1);
        String[] fields = answer[1].split(",");
        // Fields are peer, IP, port, key and group, then optional connection options, remote
        // addresses, remote OS and software. For example "requireconnect=peerA,ip,5000,k,g,0"
        // gives port 5000 and con_options 0.
        if (answer[0].equals("requireconnect") && p == null) {
            String peer = fields[0];
            String peerIP = fields[1];
            int peerPort = Integer.parseInt(fields[2]);
            String cryptkey = fields[3];
            String group = fields[4];
            synchronized (Common.p2pConnections) {
                // A peer already in the map is refused with a reject for this key and a busy
                // notice carrying the peer and key.
                Peer_Connection pt = Common.p2pConnections.get(peer);
                if (pt != null) {
                    Log.get().println(peer, group, Log.LEVEL_WARN, "'" + peer + "' already is in connection state");
                    Log.get().println(pt.peer, pt.group, Log.LEVEL_STATE, "DISCONNECTED");
                    Common.sendc.sendCmd("reject=" + cryptkey + "&reject=" + peer, 0);
                    Common.sendc.sendCmd("busy=" + peer + "&busy=" + cryptkey, 0);
                    return;
                }
            }
            int con_options = 0;
            if (fields.length > 5)
                con_options = Integer.parseInt(fields[5]);
            String rmtAddresses = null;
            if (fields.length > 6)
                rmtAddresses = fields[6];

            Log.get().println(peer, group, Log.LEVEL_CONNECTING, "'" + peer + "' from group '" + group + "' ask for connection");
            // checkPermissions on the group and peer decides; a refusal sends reject with the key
            // and the peer.
            if (!Common.checkPermissions(group, peer)) {
                Log.get().println(peer, group, Log.LEVEL_CONNECTING, "connection rejected");
                Common.sendc.sendCmd("reject=" + cryptkey + "&reject=" + peer, 0);
                return;
            } else {
                Log.get().println(peer, group, Log.LEVEL_CONNECTING, "connection permited");
            }

            p = new Peer_Connection(group, peer, false, con_options, null);
            if (fields.length > 8) {
                p.remote_os = fields[7];
                p.remote_sw = fields[8];
            }

            // The low byte of con_options picks the path. With 0, getAddress must succeed or the
            // connection is dropped after 100 ms. With a value below 2, both addresses are logged;
            // for example 0x101 has low byte 1, so it skips getAddress but logs.
            if ((con_options & 0xff) == 0) {
                if (!p.getAddress()) {
                    p.newDisconnectTaskDelay(100, false);
                    return;
                }
            }
            if ((con_options & 0xff) < 2)
                Log.get().println(peer, group, Log.LEVEL_DEBUG1, "peer address: " + peerIP + ":" + peerPort + "; local address: " + p.publicIP + ":" + p.publicPort);
            // A 20 s disconnect is scheduled before the accept carrying this side's public and
            // local addresses is sent.
            p.newDisconnectTaskDelay(20000, false);

            Common.sendc.sendCmd("accept=" + peer + "&accept=" + cryptkey + "&accept=" + p.publicIP + "&accept=" + p.publicPort + "&accept=" + p.localAddresses, 0);

            // The peer enters the map only if packet handling starts; on failure only a warning is
            // logged and the 20 s disconnect stays pending.
            if (p.setHandlePackets(Peer_Connection.INCOMING_CONNECTION, cryptkey, peerIP, peerPort, rmtAddresses)) {
                synchronized (Common.p2pConnections) {
                    Common.p2pConnections.put(peer, p);
                }
                Log.get().println(peer, group, Log.LEVEL_STATE | Log.LEVEL_CONNECTING, "CONNECTING... to '" + peer + "'");
            } else {
                Log.get().println(peer, group, Log.LEVEL_WARN, "Unable connect peers");
            }
        } else if (answer[0].equals("disconnected")) {
            if (p != null) {
                p.reconnectPeer = false;
            }
        } else if (answer[0].equals("rejected")) {
            if (p != null && p.connState > Peer_Connection.IDLE_CONNECTION) {
                p.newDisconnectTaskDelay(100, true);
                System.out.println("rejected");
            }
        } else if (p != null && answer[0].equals("confirmed") && p.connState == Peer_Connection.OUTGOING_CONNECTION_WAITING) {
            String peer = fields[0];
            String peerIP = fields[1];
            int peerPort = Integer.parseInt(fields[2]);
            String rmtAddresses = null;
            if (fields.length > 4)
                rmtAddresses = fields[4];
            Log.get().println(peer, p.group, Log.LEVEL_CONNECTING, "'" + peer + "' FOUND");
            if (p.con_options < 2)
                Log.get().println(peer, p.group, Log.LEVEL_DEBUG1, "peer address: " + peerIP + ":" + peerPort + "; local address: " + p.publicIP + ":" + p.publicPort);
            Log.get().println(peer, p.group, Log.LEVEL_CONNECTING, "CONNECTING... to '" + peer + "'");
            if (!p.setHandlePackets(Peer_Connection.OUTGOING_CONNECTION, null, peerIP, peerPort, rmtAddresses)) {
                Log.get().println(peer, p.group, Log.LEVEL_WARN, "unable connect peers");
                Common.p2pConnections.remove(peer);
            }
        }
    }


}

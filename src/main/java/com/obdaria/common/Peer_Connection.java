/*
 * Holds one peer link's state and drives it through connect and disconnect steps run on Timers.
 * ConnectTask asks the mediator through Common.sendc for a connection, first gathering STUN and
 * LAN addresses when UDP is chosen, and then schedules a delayed DisconnectTask. setHandlePackets
 * builds HandlePackets over a UDP or HTTP transport once connection data arrive. DisconnectTask
 * informs the mediator, stops packet handling and the transport, then either drops the peer from
 * Common.p2pConnections or, for an outgoing peer marked for reconnection, schedules a new
 * ConnectTask with growing delay.
 */
package com.obdaria.common;

import android.content.Intent;

import com.obdaria.gui.P2PService;
import com.obdaria.http.HTTP;
import com.obdaria.packets.HandlePackets;
import com.obdaria.packets.Transport;
import com.obdaria.udp.UDP;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class Peer_Connection {

    /**
     * Order matters: ConnectTask starts only at IDLE_CONNECTION or below, and DisconnectTask
     * lowers any higher state to IDLE_CONNECTION.
     */
    public static final int PEER_OFFLINE = 0; //offline and previously visible
    public static final int IDLE_CONNECTION = 1;//offline but recently visible
    public static final int INCOMING_CONNECTION = 2; //info is available from UDP connected mediator - waiting conn request
    public static final int OUTGOING_CONNECTION_WAITING = 3; // processing connection request - waiting response
    public static final int OUTGOING_CONNECTION = 4; //processing connection request - got response
    public static final int CONNECTION_DONE = 5;
    public static final int INCOMING_CONNECTION_DONE = 5;
    public static final int OUTGOING_CONNECTION_DONE = 7;

    /**
     * Only outgoing peers start with this set; the removal path of DisconnectTask clears it.
     */
    public boolean reconnectPeer = false;
    public boolean outgoing = false;
    public String group, peer;
    /**
     * Low four bits of the constructor options: 0 first tries UDP with STUN, 1 also builds UDP, 2
     * builds HTTP.
     */
    public int con_options = 0;
    public int tun_options = 0;
    public volatile int connState = PEER_OFFLINE;
    public HandlePackets handlePackets;
    public Transport transport;
    public DatagramSocket sendSock = null;
    public String publicIP = null;
    public int publicPort = 0;
    public String cryptkey = null , cryptPassword ,tunnelString;
    public TimerTask reconnectTimer = null;
    public String rmtAddrStr = null;
    public int rmtPort = 0;
    public int reconnectCount = 0;
    public ConnectTask connectTask = null;
     public DisconnectTask disconnectTask = null;
    public boolean hasSlidingWindow = false ;
    /**
     * Last outcome ConnectTask logged (1 seeking, 2 offline, 3 denied), so repeated attempts do
     * not repeat the same message.
     */
    private int logstate = 0;
    /**
     * Milliseconds time at which the pending DisconnectTask fires, 0 when none is recorded.
     */
    private long whenDisconnect = 0;
    /**
     * isRemove keeps a removal request across rescheduling until DisconnectTask resets it.
     */
    private boolean removeFromConnections, isRemove = false;
    public  String remote_os, remote_sw;
    public boolean callAccepted;
    public  boolean udpSucceed = false;
    public  String localAddresses = null, rmtAddresses = null;
    public String P2PServerProxy = "https://p2p-server.example:9001/p2p";
    Peer_Connection pc = this;




    public Peer_Connection(String grp, String pr, boolean outgoing, int connOptions,String tunnelStr)
    {
        group = grp;
        peer = pr;
        this.outgoing = outgoing;
        tunnelString = tunnelStr;
        // Outgoing peers use the server named in Common.
        if(outgoing) P2PServerProxy = Common.P2PServer;
        // Example: connOptions 0x2001 gives con_options 1 and tun_options 2.
        con_options = connOptions & 0xf;
        tun_options = (connOptions & 0xf000) >> 12;
        reconnectPeer = outgoing;
        connState = PEER_OFFLINE;
        this.reconnectCount = 0;
    }

    public boolean setHandlePackets(int connState,String cryptkey,String rmtAddrStr, int rmtPort, String rmtAddresses)
    {

        if(cryptkey != null) this.cryptkey = cryptkey;
        this.rmtAddrStr = rmtAddrStr;
        this.rmtPort = rmtPort;
        this.connState = connState;
        this.rmtAddresses = rmtAddresses;
        cryptPassword = null;
        // Looked up under the group with a "g~" prefix; null when none is stored.
        cryptPassword = Common.groupPass.get("g~"+group);

        // The foreground service starts before the transport is built; DisconnectTask stops it
        // again for incoming peers.
        Intent serviceIntent = new Intent(Common.context, P2PService.class);
        serviceIntent.putExtra("com.obdaria.gui.foreground", "true");
        Common.context.startService(serviceIntent);

        try {
            if(con_options < 2 ) {

                // The handler's role flag is true only in OUTGOING_CONNECTION for UDP, and always
                // true for HTTP.
                handlePackets = new HandlePackets(this,(connState == OUTGOING_CONNECTION) ? true : false);
                transport = new UDP(handlePackets,this.cryptkey, cryptPassword, this.rmtAddrStr, this.rmtPort);

            } else if(this.con_options == 2) {
               handlePackets = new HandlePackets(this,true);
               transport = new HTTP(handlePackets, this.cryptkey, cryptPassword);
            }

            // An IOException from building or starting the transport is logged and reported as
            // false.
            handlePackets.start(transport);
            return true;

        } catch (IOException e) {
            Log.get().exception(peer,group,Log.LEVEL_ERROR,e);
            return false;
        }
    }

    public synchronized void newConnectTaskDelay(int delay, int period){

             // The previous task is cancelled so only the new one runs; with a non-zero period it
             // repeats until it cancels itself.
             if (connectTask != null) connectTask.cancel();
             if (period != 0) new Timer().schedule(connectTask = new ConnectTask(), delay, period);
             else new Timer().schedule(connectTask = new ConnectTask(), delay);
         }

    public synchronized void newDisconnectTaskDelay(int delay, boolean removeFromConnections){

        long when = System.currentTimeMillis()+delay;
        if(this.disconnectTask != null)
        {
            // A pending removal is never replaced by a plain disconnect request.
            if(!removeFromConnections & isRemove) return;
            // With the same removal flag the earlier disconnect wins; one due in 100 ms stays when
            // a 20000 ms request arrives.
            if(whenDisconnect > 0 && removeFromConnections == isRemove && whenDisconnect < when) return;
            disconnectTask.cancel();
        }
        whenDisconnect = when;
        // Once removal is asked for, it carries into the rescheduled task.
        isRemove |= removeFromConnections;
        new Timer().schedule(disconnectTask = new DisconnectTask(isRemove), delay);

    }

    public class ConnectTask extends TimerTask {
        @Override
        public void run() {

            // Without the mediator it returns still scheduled, so a periodic task tries again next
            // period.
            if (!Common.connected2Mediator) return;
            // Cancelling itself ends a periodic schedule, so each scheduling makes one attempt.
            connectTask.cancel();

            synchronized (Common.p2pConnections) {

                if(Common.p2pConnections.get(peer) == null) {
                    System.out.println("Peer does not exist!!!");
                    return;
                }
            }

            if(connState <= IDLE_CONNECTION) {
                connState = OUTGOING_CONNECTION_WAITING;
                Object [] res;

                    if(con_options == 0) {
                       // When neither STUN nor any LAN interface gives an address, the request
                       // asks for HTTP instead.
                       if(!getAddress()) //use default udp conn (0)
                       {
                           con_options = 2;   //http conn available
                       }
                     }
                    // The want2connect2 key repeats for peer, public IP, public port, group,
                    // options and local addresses, in that order.
                    res = Common.sendc.sendCmd("want2connect2=" + peer + "&want2connect2=" + publicIP
                            + "&want2connect2=" + publicPort + "&want2connect2=" + group
                            + "&want2connect2=" + con_options + "&want2connect2=" + pc.localAddresses, 0);

                if (res != null) {

                    // Replies split on "=": "state=ok=K=os=sw" yields key K plus the remote OS and
                    // software, and "state=deny,reason" logs the part after the comma.
                    String[] answer = res[0].toString().split("=");
                    if (answer[0].equals("state")) {
                        if (answer[1].equals("ok")) {
                            reconnectCount = 0;
                            logstate = 1;
                            Log.get().println(peer, group, Log.LEVEL_STATE, "SEEKING... '" + peer + "'");
                            cryptkey = answer[2];
                            if(answer.length > 4)
                            {
                                remote_os = answer[3];
                                remote_sw = answer[4];
                            }
                            // An accepted request schedules a disconnect 20 s out; a deny
                            // schedules a removing disconnect after 100 ms.
                            newDisconnectTaskDelay(20000, false);
                            return;
                        } else if (answer[1].startsWith("deny")) {
                            String[] deny = answer[1].split(",");
                            if (logstate != 3) Log.get().println(null, null, Log.LEVEL_WARN, "ACCESS DENIED - " + deny[1]);
                            logstate = 3;
                            newDisconnectTaskDelay(100, true);
                            return;
                        }else {
                            // Any other state marks the peer offline and, like a null reply, falls
                            // through to a disconnect after 100 ms.
                            if (logstate != 2)Log.get().println(peer, group, Log.LEVEL_STATE, "OFFLINE!");
                            connState = PEER_OFFLINE;
                            logstate = 2;
                        }
                    }
                }

                newDisconnectTaskDelay(100, false);

            } // IF
        }
    }

    public class DisconnectTask extends TimerTask {
        boolean remove ;
        public DisconnectTask(boolean rem) {remove = rem;}
        @Override
        public void run() {

            if( disconnectTask == null) return;
            synchronized (Common.p2pConnections) {

                if(Common.p2pConnections.get(peer) == null) {
                    System.out.println("Peer does not exist!!!");
                    return;
                }
            }

            Object[] res;
            boolean reconnected = false;
            int rem = 0 ;
            // Only an incoming peer being removed sends -1 to the mediator; every other case sends
            // 0.
            if (remove & !outgoing) rem = -1;

            removeFromConnections = remove;

            // The mediator is told only when a key is known; on a "disconnected" reply
            // reconnectPeer stays true only for an outgoing peer that already had it set.
            if(cryptkey != null && (res = Common.sendc.sendCmd("disconnect=" + cryptkey + "&disconnect=" + rem, 0)) != null && res[0].toString().split("=")[0].equals("disconnected")) {
                if(outgoing & reconnectPeer ) {
                    reconnected = true;
                    Log.get().println(peer, group, Log.LEVEL_STATE, "DISCONNECTED from peer");
                }
                reconnectPeer = reconnected;
            }

            // Both are cleared so a later setHandlePackets builds fresh ones.
            if(handlePackets != null){
                handlePackets.stop();
                handlePackets = null;
            }

            if(transport != null) {
                transport.stop();
                transport = null;
            }

            if (connectTask != null) connectTask.cancel();
            if (disconnectTask != null) disconnectTask.cancel();

            // Clears the bookkeeping so the next newDisconnectTaskDelay schedules unconditionally.
            whenDisconnect = 0;
            isRemove = false;

            if(connState > IDLE_CONNECTION) connState = IDLE_CONNECTION;

            if (!reconnected) {
                Log.get().println(peer, group, Log.LEVEL_STATE, "DISCONNECTED");
            }

            // Incoming peers, removal requests and peers not marked for reconnection are closed
            // and removed; any other outgoing peer is retried.
            if (!outgoing || removeFromConnections || !reconnectPeer) {
                // clean up and remove from connections: removing !

                if (reconnectTimer != null) reconnectTimer.cancel();
                reconnectTimer = null;
                if (sendSock != null) {
                    sendSock.close();
                    sendSock = null;
                }

                synchronized (Common.p2pConnections) {
                    Common.p2pConnections.remove(peer);
                }

                reconnectPeer = false;

                if (!outgoing)
                {
                    Intent serviceIntent = new Intent(Common.context, P2PService.class);
                    Common.context.stopService(serviceIntent);
                }

            } else if(reconnectPeer ) { // outgoing
                // A peer that once connected over UDP goes back to option 0 for the retry.
                if(udpSucceed) con_options = 0;
                // First delay grows by 5 s per attempt, 2000, 7000, 12000 ms, reaching the 60000
                // ms cap from the thirteenth attempt; the task then repeats every 5 s while the
                // mediator is unreachable.
                int delay = ++reconnectCount * 5000 - 3000 ;
                if (delay > 60000)
                    delay = 60000 ;
                newConnectTaskDelay(delay, 5000);
               }

        }

    }

    public synchronized boolean callStun() {

        String reply = "xxx";
        Object [] res;

        // On a null reply the previously stored Common.STUNServer is used.
        if((res = Common.sendc.sendCmd("getstun=" + reply,0)) != null) {
            Common.STUNServer = res[0].toString();
            System.out.println("STUN server: " + Common.STUNServer);
        }

        STUN stun = new STUN(Common.STUNServer);

        try {

            // No answer, or a reported port of 0, triggers one more query for a second server.
            if (!stun.getAddr() || stun.extPort == 0) {

                if((res = Common.sendc.sendCmd("getstun=" + reply,0)) != null){
                    Common.STUNServer2 = res[0].toString();
                    System.out.println("STUN server 2: " + Common.STUNServer2);
                }

                stun = new STUN(Common.STUNServer2);

                if (!stun.getAddr() || stun.extPort == 0) {
                    Log.get().println(null, null, Log.LEVEL_WARN, "FAIL to lookup NAT information via STUN");
                    return false;
                }

            }

        } catch (SocketException e) {
            Log.get().exception(peer,group,Log.LEVEL_ERROR,e);
            return false;
        }
        publicPort = stun.extPort;
        publicIP = stun.extAddr;
        // Keeps the socket the lookup used, so the learned public port belongs to sendSock.
        sendSock = stun.sock;
        return true;
    }

    /**
     * Builds localAddresses as host_port pairs joined by "-", the STUN public address first when
     * known, and returns whether any were found.
     */
    public synchronized boolean getAddress() {
        String local_address = "";

        if (callStun()) { // public address found via STUN
            local_address = publicIP+"_"+publicPort;
        } else {
            try {
                sendSock = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        // Every LAN entry uses sendSock's port, so public and LAN candidates share one socket.
        int local_port = sendSock.getLocalPort();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface n = interfaces.nextElement();

                Enumeration<InetAddress> ee = n.getInetAddresses();
                while (ee.hasMoreElements()) {
                    InetAddress i = ee.nextElement();
                    if (!i.isLoopbackAddress() && i.isSiteLocalAddress()) {

                        // Only private (site-local), non-loopback IPv4 addresses are added.
                        if (!Objects.requireNonNull(i.getHostAddress()).contains(":") && i instanceof Inet4Address) {

                            String Host = i.getHostAddress();
                            if(!local_address.isEmpty()) local_address = local_address.concat("-" + Host + "_" + local_port);
                            else local_address = Host + "_" + local_port;
                        }
                    }
                }
            }
            localAddresses = local_address;

        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return !localAddresses.isEmpty();
    }

}

/*
 * Parses text commands of the form name=arg1,arg2,... and runs them against state shared through
 * Common: the peer connection table, the mediator command sender, UDP timing values and logging.
 * Over TCP a caller must first send pass=username,password. Until the user name matches
 * Common.UserName and the MD5 hash of the password matches SendCmd.password, every other TCP
 * command only gets a prompt or an error. Once the login succeeds, the per-instance pass flag
 * stays set for later calls on the same object. Each command returns a reply string, which is "OK"
 * unless the branch sets another.
 */
package com.obdaria.common;

import com.obdaria.mediator.SendCmd;
import com.obdaria.packets.Connections;
import com.obdaria.udp.UDP;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class Commands {

    /**
     * Never reset once set, so later TCP calls on this same instance skip the login check.
     */
    private boolean pass = false;
	
    //---------------------------------------------------------------------------------------------------------------------
    //-- Process command ----------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------------------------
    public String processCommand(String cmd, boolean tcp) {
        // Default reply: a branch that succeeds without assigning out returns this unchanged.
        String out = "OK";
        // params[0] is the command name and params[1] the comma-separated arguments; text after a
        // second '=' is dropped. Example: "connect=g,bob,https" gives name "connect" and pom {g,
        // bob, https}.
        String[] params = cmd.trim().split("=");
        String name = params[0];
        Peer_Connection p=null;
        // Stays empty when there is no '=', which is why each branch checks pom.length before
        // indexing.
        String[] pom = {};

        if (params.length>1) pom = params[1].split(",");

        // The login gate applies only to TCP callers; non-TCP calls go straight to the switch. Any
        // TCP call made before login returns here, including the successful pass itself, which
        // replies "OK" and runs nothing else.
        if (!pass && tcp) {
            if (name.equals("pass")  && pom.length==2) {

                if (pom[0].equals(Common.UserName)) {
                    try {
                        // The password is compared as an MD5 hash with SendCmd.password, which
                        // checkUser sets; while that is null no login can succeed.
                        if (SendCmd.password != null && SendCmd.password.equals((new String2MD5hash(pom[1])).getHash())) pass = true;
                        else out = "WRONG USERNAME OR PASSWORD";

                    } catch (NoSuchAlgorithmException e) {
                        // Hashing failures are reported the same way as a wrong login, so the
                        // caller cannot tell them apart.
                        return "WRONG USERNAME OR PASSWORD";
                    } catch (UnsupportedEncodingException e) {
                        return "WRONG USERNAME OR PASSWORD";
                    }
                } else out = "WRONG USERNAME OR PASSWORD";
            } else out = "ENTER pass=username,password";
            return out;
        }

        // The name must match an enum constant exactly, case included; an unknown name becomes
        // NOVALUE and ends in the default branch.
        switch (Cmd.check(name)) {
            case mediatorState:
                // While linked to the mediator, the reply depends on whether a connstate=0 request
                // gets a non-null answer; otherwise the last mediator message is returned.
                if (Common.connected2Mediator) {
                    out = "ERROR";
                    if (Common.sendc.sendCmd("connstate=0", 0) != null) out = "OK";
                } else {
                    out = Common.mediatorMessage;
                }
                break;
            case addTunnel:
                // Expects addTunnel=peer,tunnel. The reply stays WRONG COMMAND if the argument is
                // missing or no connection has that peer name.
                out = "WRONG COMMAND";
                if (pom.length < 2) break;
                synchronized (Common.p2pConnections) {
                    // Searches by the peer field, not by map key, and stops at the first match.
                    for (Peer_Connection conn : Common.p2pConnections.values()) {
                        if (conn.peer.equals(pom[0])) {
                            p = conn;
                            break;
                        }
                    }
                }
                if (p!=null) {
                    // '~' is turned back into ',' because commas already separate the command's
                    // arguments.
                    String tunnel = pom[1].replaceAll("~",",");
                    p.handlePackets.tunns.putTunnel(tunnel);
                    out = "OK";
                }
                break;
            case connect:
                // Arguments are group,peer[,https][,kind[,tunnelspec]]. A four-argument form
                // ending in "tunnel" is rejected because that kind reads its spec from a fifth
                // argument.
                if (pom.length > 1 && !(pom.length == 4 && pom[3].equals("tunnel"))) {
                    synchronized (Common.p2pConnections) {
                        // The map is keyed by peer name (pom[1]), so a second connect to the same
                        // peer name is refused whatever the group.
                        p = Common.p2pConnections.get(pom[1]);
                        if (p != null) Log.get().println(pom[1], pom[0], Log.LEVEL_WARN, "'"+pom[1]+"' already is in connection state");
                    }
                
                    if (p == null) {
                        int flags = 0;
                        String data = null;
                        // flags combines bit 0x0002 for "https" with one kind code in the high
                        // bits. Example: connect=g,bob,https,voice gives 0x0002 | 0x8000 = 0x8002.
                        if (pom.length > 2 && pom[2].equals("https")) flags |= 0x0002;
                        if (pom.length > 3) {
                            if (pom[3].equals("voice")) {
                                flags |= 0x8000;
                            } else if (pom[3].equals("rdptunnel")) {
                                flags |= 0x9000;
                            } else if (pom[3].equals("vnctunnel")) {
                                flags |= 0xA000;
                            } else if (pom[3].equals("sshtunnel")) {
                                flags |= 0xB000;
                            } else if (pom[3].equals("tunnel")) {
                                flags |= 0xC000;
                                data = pom[4].replaceAll("~",",");
                            }
                        }
                    
                        // The connection is put in the map before its connect task is started, so
                        // commands arriving meanwhile already find it.
                        p = new Peer_Connection(pom[0], pom[1], true, flags, data);
                        synchronized (Common.p2pConnections) {
                            Common.p2pConnections.put(pom[1], p);
                        }
                        p.newConnectTaskDelay(50, 5000);
                    
                        // Short pause before replying; an interrupt is only logged, and the reply
                        // is still "OK".
                        try {Thread.sleep(100);} catch (InterruptedException e1) {Log.get().exception(null, null, Log.LEVEL_ERROR, e1);}
                    } else out = "CONNECTION ALREADY EXIST";
                } else out = "WRONG COMMAND";
                break;


            case disconnect:
                if (pom.length > 0) {
                    synchronized (Common.p2pConnections) {
                        p = Common.p2pConnections.get(pom[0]);
                    }
                    if (p != null) {
                        // The reply is "OK" once newDisconnectTaskDelay returns; this branch does
                        // not remove the entry from p2pConnections.
                        p.newDisconnectTaskDelay(10, true);
                    } else {
                        out = "CONNECTION DOESN'T EXIST";
                    }
                } else out = "WRONG COMMAND";
                break;
            case disconnectall:
                // Every peer gets a disconnect task while the map is locked, and the reply is
                // always "OK", even when the map is empty.
                synchronized (Common.p2pConnections) {
                    for (Peer_Connection peer : Common.p2pConnections.values()) {
                        peer.newDisconnectTaskDelay(100, true);
                    }
                }
                break;
            case getgroups:
                // The text of the mediator reply's first element is passed through; a null reply
                // becomes an empty string.
                Object[] ret = Common.sendc.sendCmd("getgroups=xxx", 0);
                if (ret != null) {
                    out = ret[0].toString();
                } else out = "";
                break;
            case getonlineusers:
                // Same pattern as getgroups, forwarding the first argument; getusers below works
                // the same way.
                if (pom.length > 0) {
                    ret = Common.sendc.sendCmd("getonlineusers="+pom[0], 0);
                    if (ret != null) {
                        out = ret[0].toString();
                    } else out = "";
                } else out = "WRONG COMMAND";
                break;
            case getusers:
                if (pom.length > 0) {
                    ret = Common.sendc.sendCmd("getusers="+pom[0], 0);
                    if (ret != null) {
                        out = ret[0].toString();
                    } else out = "";
                } else out = "WRONG COMMAND";
                break;
            case autoreconnect:
                // Expects peer,value. Boolean.parseBoolean treats anything but "true" (any case)
                // as false.
                if (pom.length > 1) {
                    synchronized (Common.p2pConnections) {
                        p = Common.p2pConnections.get(pom[0]);
                        if (p != null) {
                            p.reconnectPeer = Boolean.parseBoolean(pom[1]);
                        } else out = "CONNECTION DOESN'T EXIST";
                    }
                } else out = "WRONG COMMAND";
                break;
            case setaddress:
                if (pom.length > 0) {
                    // Replaces the mediator address and, when given, the first and second STUN
                    // servers, then builds a new SendCmd for <address>/P2Pserver.
                    Common.P2PServerStart = pom[0];
                    if (pom.length > 1) Common.STUNServer = pom[1];
                    if (pom.length > 2) Common.STUNServer2 = pom[2];
                    Common.sendc = new SendCmd(Common.P2PServerStart+"/P2Pserver");
                }
                else out = "WRONG COMMAND";
                break;
            case getLocation:
                if (pom.length > 1) {
                    // Sends both arguments as two getLocation parameters in one request. The
                    // mediator's answer is ignored, and the reply is "OK".
                    Common.sendc.sendCmd("getLocation="+pom[0]+"&getLocation="+pom[1], 0);
                }
                else out = "WRONG COMMAND";
                break;
            case checkUser:
                if (pom.length > 1) {
                    // Stores the user name and the password hash that the mediator sender and the
                    // TCP login gate both use. It then probes the mediator with getgroups and
                    // returns whatever mediatorMessage holds afterwards. On a hashing failure the
                    // error is logged and the reply stays "OK".
                    Common.UserName = pom[0];
                    Common.sendc.userid = Common.UserName;
                    try {
                        SendCmd.password = (new String2MD5hash(pom[1])).getHash();
                        Common.sendc.sendCmd("getgroups=xxx", 0);
                        out = Common.mediatorMessage;
                    } catch (NoSuchAlgorithmException e) {
                        Log.get().exception(null, null, Log.LEVEL_ERROR, e);
                    } catch (UnsupportedEncodingException e) {
                        Log.get().exception(null, null, Log.LEVEL_ERROR, e);
                    }
                } else out = "WRONG COMMAND";
                break;
            case getversion:
                out = Common.SW;
                break;
            case getconnectedpeers:
                out = "";
                synchronized (Common.p2pConnections) {
                    for (Peer_Connection conn : Common.p2pConnections.values()) {
                        // Each entry is group&peer~state followed by a comma, so a non-empty reply
                        // ends with a comma. Example: group g, peer bob, state 2 gives "g&bob~2,".
                        out += conn.group+"&"+conn.peer+"~"+conn.connState+",";
                    }
                }
                break;
            case sinceoffline:
                if (pom.length > 0) {
                    ret = Common.sendc.sendCmd("getsinceoffline="+pom[0], 0);
                    if (ret != null) {
                        // The mediator answer is taken as key=value and only the value is
                        // returned; pom is reused to hold the split.
                        pom = ret[0].toString().split("=");
                        out = pom[1];
                    } else out = "";
                } else out = "WRONG COMMAND";
                break;
            case sinceonline:
                if (pom.length > 0) {
                    ret = Common.sendc.sendCmd("getsinceonline="+pom[0], 0);
                    if (ret != null) {
                        pom = ret[0].toString().split("=");
                        out = pom[1];
                    } else out = "";
                } else out = "WRONG COMMAND";
                break;
            case getactiveconnections:
                if (pom.length > 0) {
                    out = "";
                    synchronized (Common.p2pConnections) {
                        p = Common.p2pConnections.get(pom[0]);
                        if (p!=null) {
                            synchronized (p.handlePackets.connections) {
                                // Lists each client connection as "i-<clientId> <tunnel string for
                                // that id>", separated by commas.
                                for (Connections con : p.handlePackets.connections.values()) {
                                    short clientId = con.getClientId();
                                    out += "i-"+clientId+" "+p.handlePackets.tunns.getTunnelString(clientId)+",";
                                }
                            }
                        } else {
                            out = "CONNECTION DOESN'T EXIST";
                        }
                    }
                } else out = "WRONG COMMAND";
                break;
            case getactivetunnels:
                if (pom.length > 0) {
                    out = "";
                    synchronized (Common.p2pConnections) {
                        p = Common.p2pConnections.get(pom[0]);
                        if (p!=null && p.handlePackets!=null && p.handlePackets.tunns.tunnels!=null) {
                            // For outgoing connections, labels come from Common.getPeerTunnels,
                            // and a label is shown only where the tunnels map has an entry at that
                            // index. For incoming connections every stored tunnel value is
                            // printed, one per line.
                            if (p.outgoing) {
                                String[] tunn = Common.getPeerTunnels(p.group, p.peer);
                                if (tunn!=null) {
                                    for (int i = 0; i < tunn.length; i++) {
                                        if (p.handlePackets.tunns.tunnels.get(i)!=null) out += tunn[i]+"\n";
                                    }
                                }
                            } else {
                                for (Object tunn : p.handlePackets.tunns.tunnels.values()) {
                                    out += tunn+"\n";
                                }
                            }
                        } else {
                            out = "CONNECTION DOESN'T EXIST";
                        }
                    }
                } else out = "WRONG COMMAND";

                break;
            case getdelays:
                if (pom.length > 0) {
                    // Reply is "absmindelay interval maxdelay lateMillis". A peer that is unknown,
                    // has no handlePackets or is not on UDP leaves the reply as "OK".
                    p = Common.p2pConnections.get(pom[0]);
                    if (p!=null && p.handlePackets!=null) {
                        if (p.transport instanceof UDP) {
                            out = Integer.toString(((UDP) p.transport).absmindelay)+" "+
                                    Integer.toString(((UDP) p.transport).interval)+" "+
                                    Integer.toString(((UDP) p.transport).maxdelay)+" "+
                                    Integer.toString(((UDP) p.transport).lateMillis);
                        }
                    }
                } else out = "WRONG COMMAND";
                break;
            case setdelays:
                if (pom.length > 0) {
                    p = Common.p2pConnections.get(pom[0]);
                    if (p!=null && p.handlePackets!=null) {
                        if (p.transport instanceof UDP) {
                            try {
                                // Arguments after the peer set absmindelay, lateMillis and
                                // maxdelay in that order, which differs from the getdelays output
                                // order. A bad number gives WRONG COMMAND, but fields parsed
                                // before it keep their new values.
                                if (pom.length > 1) ((UDP) p.transport).absmindelay = Integer.parseInt(pom[1]);
                                if (pom.length > 2) ((UDP) p.transport).lateMillis = Integer.parseInt(pom[2]);
                                if (pom.length > 3) ((UDP) p.transport).maxdelay = Integer.parseInt(pom[3]);
                                out = "OK";
                            } catch (NumberFormatException e) {
                                out = "WRONG COMMAND";
                            }
                        }
                    }
                } else out = "WRONG COMMAND";
                break;
            case stat:
                if (pom.length > 0) {
                    p = Common.p2pConnections.get(pom[0]);
                    if (p!=null && p.handlePackets!=null) {
                        if (p.transport instanceof UDP) {
                            // For a UDP peer the reply is "ratioPackets interval"; otherwise it
                            // stays "OK".
                            out = Integer.toString(((UDP) p.transport).ratioPackets)+" "+
                                    Integer.toString(((UDP) p.transport).interval);
                        }
                    }
                } else out = "WRONG COMMAND";
                break;
            case log:
                if (pom.length > 0) {
                    try {
                        int level = 0;
                        if (pom.length > 1) {
                            // The second argument is a 1-based level turned 0-based; without it
                            // the level is 0. Example: log=3,2 calls changeLogLevel(1, 3), while
                            // log=3,0 gives level -1 and WRONG COMMAND.
                            level = Integer.parseInt(pom[1])-1;
                        }
                        if (level<0) out = "WRONG COMMAND";
                        else Log.get().changeLogLevel(level, Integer.parseInt(pom[0]));
                    } catch (NumberFormatException e) {
                        out = "WRONG COMMAND";
                    }
                } else out = "WRONG COMMAND";
                break;
            case rc4:
                // Any other value, or no value at all, turns forcing off; the reply is "OK" either
                // way.
                if (pom.length > 0 && pom[0].toLowerCase().equals("yes")) {
                    Encrypter.forceRC4local = true;
                    System.out.println("Force RC4 local");
                } else {
                    Encrypter.forceRC4local = false;
                }
                break;
            case buf:
                if (pom.length > 0) {
                    try {
                        // Stores the parsed value as the shared DEFAULT_MTU and echoes it to
                        // standard output.
                        Common.DEFAULT_MTU = Integer.parseInt(pom[0]);
                        System.out.print("Buffer = ");
                        System.out.println(Common.DEFAULT_MTU);
                    } catch (NumberFormatException e) {
                        out = "WRONG COMMAND";
                    }
                } else out = "WRONG COMMAND";
                break;
            case exit:
                // Ends the JVM, so no reply is ever returned for exit.
                System.exit(0);
                break;
            default:
                out = "WRONG COMMAND";
        }

        return out;
    }

    /**
     * Command names that processCommand accepts; the wire name must equal the constant. gui has no
     * case in the switch, so, like NOVALUE, it gets WRONG COMMAND.
     */
    private enum Cmd
    {
        mediatorState, connect, disconnect, disconnectall, getgroups, getusers, getonlineusers, autoreconnect, setaddress, checkUser, 
        getversion, getconnectedpeers, getactiveconnections, getactivetunnels, getdelays, setdelays, stat, exit, log, gui, rc4, buf, addTunnel, 
        sinceoffline, sinceonline, getLocation, NOVALUE;
        
        private static Cmd check(String value)
        {
            try {
                // valueOf throws for names that match no constant, and the catch turns that into
                // NOVALUE.
                return valueOf(value);
            } catch (Exception ex) {
                return NOVALUE;
            }
        }
    }	
}

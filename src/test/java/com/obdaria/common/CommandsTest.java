package com.obdaria.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.obdaria.Harness;
import com.obdaria.gui.CheckConnAuth;
import com.obdaria.mediator.SendCmd;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The commands as the screens send them, to alice's running core against the mediator stand-in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommandsTest {

    private static String send(String command) {
        return CheckConnAuth.sendCommand(command);
    }

    @Test
    public void commandsAnswerBehindPassGate() throws Exception {
        Harness.startCore();
        assertEquals("ENTER pass=username,password", send("getgroups"));
        assertEquals("WRONG USERNAME OR PASSWORD", send("pass=alice,wrong"));
        assertEquals("WRONG USERNAME OR PASSWORD", send("pass=bob,bpass"));
        assertEquals("OK", send("pass=alice,apass"));

        assertEquals("OK", send("mediatorState"));
        assertEquals("team,lab", send("getgroups"));
        assertEquals("com.obdaria - 1.0", send("getversion"));
        Harness.send("bob", "options=linux&options=sw&options=-1&options=token-bob");
        assertEquals("carol", send("getusers=lab"));
        assertEquals("bob", send("getonlineusers=team"));
        assertEquals("", send("getonlineusers=lab"));
        assertTrue(send("sinceonline=bob").matches("\\d{4}-\\d\\d-\\d\\d,[0-9:]+,linux,.*"));
        assertEquals("-", send("sinceoffline=carol"));
        assertEquals("OK", send("getLocation=bob,gps"));
        assertEquals(List.of("getLocation=gps"), Harness.servers().takePushes("token-bob"));

        assertEquals("OK", send("connect=team,bob"));
        assertEquals("CONNECTION ALREADY EXIST", send("connect=team,bob"));
        assertTrue(send("getconnectedpeers").startsWith("team&bob~"));
        assertEquals("WRONG COMMAND", send("addTunnel"));
        assertEquals("WRONG COMMAND", send("addTunnel=bob"));
        // a link that ends without a removal, as after the 20 s timeout, is retried
        Peer_Connection bob = Common.p2pConnections.get("bob");
        Harness.waitUntil(() -> bob.cryptkey != null);
        Peer_Connection.ConnectTask first = bob.connectTask;
        bob.newDisconnectTaskDelay(10, false);
        Harness.waitUntil(() -> bob.connectTask != first || !Common.p2pConnections.containsKey("bob"));
        assertTrue(Common.p2pConnections.containsKey("bob"));
        assertEquals("OK", send("autoreconnect=bob,false"));
        assertFalse(Common.p2pConnections.get("bob").reconnectPeer);
        assertEquals("OK", send("disconnectall"));
        Harness.waitUntil(() -> send("getconnectedpeers").isEmpty());

        SendCmd before = Common.sendc;
        assertEquals("OK", send("setaddress=" + Harness.mediator() + "," + Harness.stun() + ",127.0.0.1:9"));
        assertNotSame(before, Common.sendc);
        assertEquals("127.0.0.1:9", Common.STUNServer2);
        assertTrue(send("checkUser=alice,wrong").startsWith("ERROR message - "));
        assertTrue(send("checkUser=alice,wrong").startsWith("ERROR message - "));
        // the refused replies gave their pooled connections back
        assertEquals("Connection - OK!", send("checkUser=alice,apass"));
    }

    @Test
    public void errorAnswersAndLocalSettings() throws Exception {
        Harness.startCore();
        send("pass=alice,apass");
        assertEquals("WRONG COMMAND", send("nosuchcommand"));
        assertEquals("WRONG COMMAND", send("gui"));
        assertEquals("WRONG COMMAND", send("connect=team"));
        for (String c : new String[] {"disconnect", "getusers", "sinceonline", "connect=team,bob,udp,tunnel", "log=info", "buf=big"})
            assertEquals(c, "WRONG COMMAND", send(c));
        assertEquals("WRONG COMMAND", send("addTunnel=nobody,ltcp~8080"));
        for (String c : new String[] {"disconnect=nobody", "autoreconnect=nobody,true", "getactiveconnections=nobody", "getactivetunnels=nobody"})
            assertEquals(c, "CONNECTION DOESN'T EXIST", send(c));
        assertEquals("OK", send("buf=1400"));
        assertEquals(1400, Common.DEFAULT_MTU);
        Encrypter link = new Encrypter("alice", "teampass");
        byte[] sealed = link.encrypt("hello".getBytes());
        assertEquals("OK", send("rc4=yes"));
        assertTrue(Encrypter.forceRC4local);
        assertArrayEquals(sealed, link.encrypt("hello".getBytes()));
        send("rc4=no");
        assertFalse(Encrypter.forceRC4local);
    }

    @Test
    public void reservedCharactersAndOtherServerAddresses() throws Exception {
        Harness.startCore();
        send("pass=alice,apass");
        assertEquals("Connection - OK!", send("checkUser=tom&jerry,tjpass"));
        assertEquals("Connection - OK!", send("checkUser=alice,apass"));
        // plain http without a port, and a port followed by more path
        assertEquals("OK", send("setaddress=http://127.0.0.1/p2p"));
        assertEquals("OK", send("setaddress=https://127.0.0.1:1/x/p2p"));
        assertEquals("OK", send("setaddress=" + Harness.mediator()));
    }
}

/*
 * Starts alice's app in this JVM, then adds a firewall rule that drops incoming UDP unless its
 * source or destination port is the STUN port, so STUN still answers while the apps' direct UDP is
 * lost. With bob running in a second JVM and a tunnel configured for him, alice connects; the test
 * waits for both link states and the tunnel's listening port, checks that the link runs over the
 * HTTP relay transport, and passes bytes both ways through the tunnel. The rule is deleted in
 * finally, whatever the outcome.
 */
package com.obdaria.link;

import static org.junit.Assert.assertTrue;

import com.obdaria.Harness;
import com.obdaria.common.Common;
import com.obdaria.gui.CheckConnAuth;
import com.obdaria.http.HTTP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 20: with UDP between the apps dropped (STUN still answers), alice's link falls back to the relay and carries a TCP tunnel. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
	@Test
	public void fallsBackToTheRelayWhenUdpProbesGoUnanswered() throws Exception {
		Peer.start("alice");
		// Takes the text after the first colon of the STUN address as the port that the rule
		// spares.
		String stun = Harness.stun().split(":")[1];
		// Both negated ports must match for DROP, so a datagram is spared when either end uses the
		// STUN port.
		String[] rule = {"INPUT", "-p", "udp", "!", "--sport", stun, "-m", "udp", "!", "--dport", stun, "-j", "DROP"};
		iptables("-A", rule);
		try (Peer.Other bob = new Peer.Other("bob");
			 ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			int port = Peer.freePort();
			Peer.write("bob(team).cfg", "[TUNNELS]\ntcp," + port + ",127.0.0.1>tcp,127.0.0.1," + server.getLocalPort() + "\n");
			CheckConnAuth.sendCommand("connect=team,bob");
			// Passing bob lets the wait hand his pushes to his JVM; without that his side never
			// learns of the request.
			Peer.waitUntil(() -> Peer.state("bob").equals("7") && bob.call("state", "alice").equals("5")
					&& Peer.log().contains("OPEN TCP Listening port " + port), bob);
			assertTrue(Common.p2pConnections.get("bob").transport instanceof HTTP);
			assertTrue(Peer.log().contains("CONNECTED to 'bob' thru relay server"));
			Peer.tcpThrough(port, server);
		} finally {
			iptables("-D", rule);
		}
	}

	/**
	 * A nonzero exit fails the test, with the whole command line as the message.
	 */
	private static void iptables(String op, String[] rule) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("iptables", op));
		cmd.addAll(Arrays.asList(rule));
		assertTrue(String.join(" ", cmd), new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0);
	}
}

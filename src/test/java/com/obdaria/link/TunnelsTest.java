/*
 * Starts alice's app and a second JVM for bob, writes alice's config for bob with five tunnels,
 * and has bob restrict one of them before alice connects. The test waits for log lines showing the
 * TCP, UDP, refused and file-list tunnels, then sends TCP and UDP traffic through them, checks
 * bob's received-byte count and the logged file listing, and confirms the refused tunnel never
 * listened. Last it disconnects, turns alice's access off on bob's side, and reconnects to see bob
 * reject her.
 */
package com.obdaria.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaria.gui.CheckConnAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Job 21: the tunnels of alice's bob(team).cfg (tcp, udp, tst, flist), one refused by bob's [RESTRICTIONS], then bob's [ACCESS] refusing alice. */
@RunWith(RobolectricTestRunner.class)
public class TunnelsTest {
	@Test
	public void tunnelsCarryDataAndRestrictionsRefuse() throws Exception {
		Peer.start("alice");
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// A folder with one 5-byte file and one subfolder, so the listing must show exactly two
		// entries of both kinds.
		File folder = Files.createTempDirectory("flist").toFile();
		Files.writeString(new File(folder, "notes.txt").toPath(), "12345");
		new File(folder, "sub").mkdir();
		try (Peer.Other bob = new Peer.Other("bob"); ServerSocket server = new ServerSocket(0, 1, lo);
			 DatagramSocket udpServer = new DatagramSocket(0, lo); DatagramSocket udpClient = new DatagramSocket(0, lo)) {
			int tcp = Peer.freePort(), udp = Peer.freePort(), refused = Peer.freePort();
			// The last tunnel targets port 9, the one bob's restriction below forbids.
			Peer.write("bob(team).cfg", "[TUNNELS]\ntcp," + tcp + ",127.0.0.1>tcp,127.0.0.1," + server.getLocalPort()
					+ "\nudp," + udp + ",127.0.0.1>udp,127.0.0.1," + udpServer.getLocalPort() + "\ntst,1000>tst,1000\nflist,"
					+ folder + ">flist," + folder + "\ntcp," + refused + ",127.0.0.1>tcp,127.0.0.1,9\n");
			// The text carries backslash-n rather than line breaks, since a real newline would end
			// the call's line on bob's stdin; write turns them into line breaks there.
			bob.call("write", "alice(team).cfg", "[RESTRICTIONS]\\n-tcp,127.0.0.1,9\\n");
			CheckConnAuth.sendCommand("connect=team,bob");
			Peer.waitUntil(() -> Peer.log().contains("OPEN TCP Listening port " + tcp) && Peer.log().contains("UDP Connection established")
					&& Peer.log().contains("REJECTED TUNNEL: tcp," + refused) && Peer.log().contains("FILE LIST"), bob);

			Peer.tcpThrough(tcp, server);

			// Timeouts make a lost datagram fail the test after WAIT instead of blocking forever.
			udpClient.setSoTimeout((int) Peer.WAIT);
			udpServer.setSoTimeout((int) Peer.WAIT);
			udpClient.send(new DatagramPacket("ping".getBytes(), 4, new InetSocketAddress(lo, udp)));
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			udpServer.receive(p);
			assertEquals("ping", new String(p.getData(), 0, p.getLength()));
			// Replying to the sender's address sends the answer back through the tunnel to
			// udpClient.
			udpServer.send(new DatagramPacket("pong".getBytes(), 4, p.getSocketAddress()));
			udpClient.receive(p);
			assertEquals("pong", new String(p.getData(), 0, p.getLength()));

			// received reports bytes within the current second, so this waits for one second in
			// which bob gets more than 5000 data bytes from alice.
			Peer.waitUntil(() -> Integer.parseInt(bob.call("received", "alice")) > 5000, bob);
			// Listing lines give a size before a file's path and <DIR> before a folder's path.
			assertTrue(Peer.log().contains("FILE LIST (flist," + folder) && Peer.log().contains("2 entries")
					&& Peer.log().contains("  5 " + new File(folder, "notes.txt")) && Peer.log().contains("<DIR> " + new File(folder, "sub")));
			assertFalse(Peer.log().contains("OPEN TCP Listening port " + refused));

			CheckConnAuth.sendCommand("disconnect=bob");
			// -1 means neither side has a connection entry left for the other.
			Peer.waitUntil(() -> Peer.state("bob").equals("-1") && bob.call("state", "alice").equals("-1"), bob);
			// With access=false in bob's config for alice, the next connect must end in bob
			// logging a rejection and alice holding no entry.
			bob.call("write", "alice(team).cfg", "[ACCESS]\\naccess=false\\n");
			CheckConnAuth.sendCommand("connect=team,bob");
			Peer.waitUntil(() -> bob.call("log").contains("connection rejected") && Peer.state("bob").equals("-1"), bob);
		}
	}
}

/*
 * Runs the tunnel port communicators over loopback. A pump thread joins the two ends of each
 * tunnel through ConnectionStateHttp: each packet that one side's update() yields goes to the
 * other side's udpPacketReceived. A special packet marks a close, and then both sides are closed.
 * The TCP, UDP, file-list, TCP-listener and audio tests all use the one HandlePackets for team and
 * bob that setUp builds before each test, with an idle Transport around it. The UDP and audio
 * tests pass units by hand with take() and sendPacket, without the pump.
 */
package com.obdaria.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.obdaria.Harness;
import com.obdaria.common.FileObj;
import com.obdaria.common.Log;
import com.obdaria.common.Peer_Connection;
import com.obdaria.http.ConnectionStateHttp;
import com.obdaria.packets.HandlePackets;
import com.obdaria.packets.HttpPacketFactory;
import com.obdaria.packets.Packet;
import com.obdaria.packets.PacketConverter;
import com.obdaria.packets.Transport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

/**
 * The port communicators of a tunnel on 127.0.0.1, their two ends joined by Connections the way
 * HandlePackets joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PortCommunicatorTest
{
	private final InetAddress lo = InetAddress.getLoopbackAddress();
	private HandlePackets handle;
	private Transport transport;

	@Before
	public void setUp() throws Exception
	{
		Log.set(new Log("test", System.out, 0));
		// Each test gets a new HandlePackets, so tunnel entries and the peersActivity flag set in
		// one test do not carry into the next.
		handle = new HandlePackets(new Peer_Connection("team", "bob", false, 0, null), true);
		transport = Harness.idleTransport(handle);
	}

	private ConnectionStateHttp state(PortCommunicator port)
	{
		// Both ends use connection id 1, each with its own converter and factory and the shared
		// transport.
		return new ConnectionStateHttp(transport, (short) 1, new PacketConverter(), new HttpPacketFactory(), port, false, true, "t");
	}

	/** Carries packets both ways until one end sends its close, which the other answers; true then. */
	private static FutureTask<Boolean> pump(ConnectionStateHttp x, ConnectionStateHttp y)
	{
		// Polls x then y about once a millisecond for up to 10 s. A special packet means its
		// sender has closed, so both states are closed and true is returned. Running out of time
		// returns false, which fails the caller's assertTrue.
		FutureTask<Boolean> task = new FutureTask<Boolean>(() -> {
			for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(1))
				for(ConnectionStateHttp[] d : new ConnectionStateHttp[][] {{x, y}, {y, x}})
				{
					Packet p = d[0].update();
					if(p != null && p.isSpecial()) { d[1].close(); d[0].close(); return true; }
					if(p != null) d[1].udpPacketReceived(p);
				}
			return false;
		});
		// The pump runs on its own thread so the test can write to the sockets meanwhile;
		// closed.get() blocks until it returns.
		new Thread(task).start();
		return task;
	}

	private static void expect(Socket s, String text) throws Exception
	{
		// readNBytes blocks until that many bytes arrive or the stream ends; with the 5 s socket
		// timeouts a missing answer fails the test rather than hanging it.
		assertEquals(text, new String(s.getInputStream().readNBytes(text.length())));
	}

	@Test
	public void tcpPairCarriesBothWaysAndClosesOnEndOfStream() throws Exception
	{
		// The data path is app, then sockA, a, the pump, b, sockB, and finally service, with each
		// accepted socket the far end of the one opened just before it.
		try(ServerSocket local = new ServerSocket(0, 1, lo); ServerSocket remote = new ServerSocket(0, 1, lo);
			Socket app = new Socket(lo, local.getLocalPort()); Socket sockA = local.accept();
			Socket sockB = new Socket(lo, remote.getLocalPort()); Socket service = remote.accept())
		{
			app.setSoTimeout(5000);
			service.setSoTimeout(5000);
			TCPPortCommunicator a = new TCPPortCommunicator(handle, sockA), b = new TCPPortCommunicator(handle, sockB);
			FutureTask<Boolean> closed = pump(state(a), state(b));
			a.start();
			b.start();
			byte[] big = new byte[100000];
			// A fixed seed gives the same 100000 bytes on each run.
			new java.util.Random(1).nextBytes(big);
			app.getOutputStream().write(big);
			assertArrayEquals(big, service.getInputStream().readNBytes(big.length));
			service.getOutputStream().write("world".getBytes());
			expect(app, "world");
			// A half close reaches the far end, which can still answer.
			app.shutdownOutput();
			// The service sees end of stream, yet it can still write back through its own half.
			assertEquals(-1, service.getInputStream().read());
			service.getOutputStream().write("late".getBytes());
			expect(app, "late");
			// Closing the service's end closes the tunnel: the app reads -1, the pump sees the
			// close packet and returns true, and both inner sockets end closed.
			service.close();
			assertEquals(-1, app.getInputStream().read());
			assertTrue(closed.get());
			assertTrue(sockA.isClosed() && sockB.isClosed());
		}
	}

	@Test
	public void udpForwardsDatagramAndAnswersSenderDroppingLateOnes() throws Exception
	{
		try(DatagramSocket client = new DatagramSocket(0, lo); DatagramSocket server = new DatagramSocket(0, lo))
		{
			client.setSoTimeout(5000);
			server.setSoTimeout(5000);
			DatagramSocket bound = new DatagramSocket(0, lo);
			UDPPortCommunicator listening = new UDPPortCommunicator(handle, bound, 1500, 5000, true);
			UDPPortCommunicator forward = new UDPPortCommunicator(handle, new DatagramSocket(0), 1500, 5000, false);
			forward.addPortForward(new InetSocketAddress(lo, server.getLocalPort()));
			listening.start();
			forward.start();

			client.send(new DatagramPacket("ping".getBytes(), 4, bound.getLocalSocketAddress()));
			forward.sendPacket(take(listening).data);
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			server.receive(p);
			assertEquals("ping", new String(p.getData(), 0, p.getLength()));
			// The answer goes to the address the ping came from, the forwarding end's socket. The
			// listening end then sends "pong" back to the client that sent "ping".
			server.send(new DatagramPacket("pong".getBytes(), 4, p.getSocketAddress()));
			listening.sendPacket(take(forward).data);
			client.receive(p);
			assertEquals("pong", new String(p.getData(), 0, p.getLength()));
			listening.closeL();
			forward.closeL();

			DatagramSocket slow = new DatagramSocket(0, lo);
			UDPPortCommunicator late = new UDPPortCommunicator(handle, slow, 1500, 50, true);
			late.start();
			client.send(new DatagramPacket("old".getBytes(), 3, slow.getLocalSocketAddress()));
			// 300 ms is well past the 50 ms limit, so the waiting datagram is dropped and
			// receiveIncoming returns null.
			Thread.sleep(300);
			assertNull(late.receiveIncoming());
			late.closeL();
		}
	}

	private static TransmissionUnit take(PortCommunicator port) throws InterruptedException
	{
		TransmissionUnit u;
		// Polls up to 5000 times with a 1 ms sleep, so about 5 s at least; it returns null if
		// nothing arrives.
		for(int i = 0; (u = port.receiveIncoming()) == null && i < 5000; i++)
			Thread.sleep(1);
		return u;
	}

	@Test
	public void fileListOfFolderComesBackAndCloses() throws Exception
	{
		// The asking side names an empty folder and the serving side names one holding a 5-byte
		// file and a subfolder.
		File folder = Files.createTempDirectory("flist").toFile(), empty = Files.createTempDirectory("flist").toFile();
		Files.writeString(new File(folder, "notes.txt").toPath(), "12345");
		new File(folder, "sub").mkdir();
		FileListCommunicator asking = new FileListCommunicator(handle, (short) 1, "flist," + empty);
		FileListCommunicator serving = new FileListCommunicator(handle, (short) 1, "flist," + folder);
		FutureTask<Boolean> closed = pump(state(asking), state(serving));
		asking.start();
		serving.start();
		assertTrue(closed.get());

		assertEquals(2, asking.files.size());
		// The order of the received entries is not fixed, so they are sorted by name before being
		// checked.
		asking.files.sort((x, y) -> x.name.compareTo(y.name));
		FileObj notes = asking.files.get(0), sub = asking.files.get(1);
		assertEquals("notes.txt", notes.name);
		assertEquals(5, notes.length);
		assertTrue(!notes.isdir && sub.isdir);
		assertEquals("sub", sub.name);
		// A folder's path is its full path on the serving side.
		assertEquals(new File(folder, "sub").getPath(), sub.path);
		assertEquals(0, serving.files.size());
	}

	/** Runs the listener of tunnel 1; true if it has ended within 5 s. */
	private boolean listenerEnds(String tunnel, boolean closedFirst) throws Exception
	{
		// Tunnel 1 is described as "ltcp,<port>,<bind address>".
		handle.tunns.tunnels.put(1, tunnel);
		Tunnels.TCPlisteningThread listener = handle.tunns.new TCPlisteningThread(1);
		if(closedFirst)
			listener.closeL();
		Thread t = new Thread(listener);
		t.start();
		// Waits at most 5 s. A listener still alive then is closed before false is returned, so no
		// thread is left running.
		t.join(5000);
		if(!t.isAlive())
			return true;
		listener.closeL();
		return false;
	}

	@Test
	public void tcpListenerGivesItsPortBackAndKeepsToItsAddress() throws Exception
	{
		int port;
		// Opening and closing a socket on port 0 yields a port that is free at that moment.
		try(ServerSocket s = new ServerSocket(0, 1, lo)) { port = s.getLocalPort(); }
		// peer activity has stopped: the port is not left bound
		assertTrue(listenerEnds("ltcp," + port + ",127.0.0.1", false));
		// Binding the port again throws if the listener had kept it, so this proves the listener
		// let it go.
		new ServerSocket(port, 1, lo).close();
		// With peer activity on, the listener would keep running, so closing it before it starts
		// is what ends it.
		handle.peersActivity = true;
		// the tunnel was shut before its listener opened the socket
		assertTrue(listenerEnds("ltcp," + port + ",127.0.0.1", true));
		new ServerSocket(port, 1, lo).close();
		// a bind address that does not resolve opens nothing
		assertTrue(listenerEnds("ltcp," + port + ",nosuchhost.invalid", false));
		assertFalse(handle.tunns.tunnels.containsKey(1));
	}

	@Test
	public void pcmCallRecordsAtNegotiatedRateAndOutlivesReadErrors() throws Exception
	{
		AudioPortCommunicator call = new AudioPortCommunicator(handle, false, new String[] {"audio", "pcm", "8000"});
		call.start();
		call.initRxTraffic = true;
		call.sendPacket(new byte[] {1, 2});
		assertTrue(take(call) != null);
		assertEquals(8000, call.recorder.getSampleRate());
		try
		{
			// From here every read fails with ERROR_INVALID_OPERATION; 300 ms later the call
			// thread must still be running.
			ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
				public int readInByteArray(byte[] b, int off, int n, boolean blocking) { return AudioRecord.ERROR_INVALID_OPERATION; }
			});
			Thread.sleep(300);
			assertTrue(call.isAlive());
		}
		finally
		{
			// The finally block restores normal reads for later tests and closes the call; join
			// then checks the thread ends within 5 s.
			ShadowAudioRecord.clearSource();
			call.closeL();
		}
		call.join(5000);
		assertFalse(call.isAlive());
	}
}

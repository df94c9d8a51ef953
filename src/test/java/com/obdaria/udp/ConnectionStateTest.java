/*
 * Tests that two connection ends, joined back to back, hand on every unit once and in order, for
 * both the HTTP and the UDP kind. Units queued on one Port are read by the outgoing end, whose
 * update() yields packets. carry() encodes each packet, decodes it and feeds it to the incoming
 * end, whose Port collects the bytes it writes. In the UDP test one packet is lost and one is
 * doubled, and the incoming end's answers go back to the outgoing end.
 */
package com.obdaria.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdaria.Harness;
import com.obdaria.common.Log;
import com.obdaria.http.ConnectionStateHttp;
import com.obdaria.interfaces.PortCommunicator;
import com.obdaria.interfaces.TransmissionUnit;
import com.obdaria.packets.Connections;
import com.obdaria.packets.HandlePackets;
import com.obdaria.packets.HttpPacketFactory;
import com.obdaria.packets.Packet;
import com.obdaria.packets.PacketConverter;
import com.obdaria.packets.PeerPacket;
import com.obdaria.packets.Transport;
import com.obdaria.packets.UdpPacketFactory;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;

/**
 * Two Connections of one client joined back to back, the way HandlePackets joins them: the
 * outgoing end is polled, the incoming end answers each packet it receives.
 */
public class ConnectionStateTest
{
	/**
	 * In-memory port. toPeer holds the units this side offers, fromPeer gathers every byte the
	 * connection writes out, and units counts those writes.
	 */
	static class Port extends PortCommunicator
	{
		final LinkedList<TransmissionUnit> toPeer = new LinkedList<TransmissionUnit>();
		final ByteArrayOutputStream fromPeer = new ByteArrayOutputStream();
		int units;

		Port()
		{
			super("test");
		}

		public void closeRead() {}
		public void closeWrite() {}
		/**
		 * LinkedList.poll gives null once the queue is empty.
		 */
		public TransmissionUnit receiveIncoming() { return toPeer.poll(); }
		public void sendPacket(byte[] data) { fromPeer.write(data, 0, data.length); units++; }
		public void close(short clientId, String tunnel) {}
		public void closeL() {}
		public int getTunnel() { return 0; }
	}

	private Transport transport;
	private final Port a = new Port(), b = new Port();

	@Before
	public void setUp() throws Exception
	{
		Log.set(new Log("test", System.out, 0));
		transport = Harness.idleTransport(new HandlePackets(null, true));
	}

	/** Sends a packet over the wire; returns how many times it arrived. */
	private static int carry(Packet p, Connections to, int times) throws Exception
	{
		// A null packet means nothing was sent, so it arrives zero times and the caller sends no
		// answer.
		if(p == null)
			return 0;
		((PeerPacket) p).updateChecksum();
		byte[] bytes = ((PeerPacket) p).encodePacket();
		for(int i = 0; i < times; i++)
			to.udpPacketReceived(PeerPacket.decodeClientPacket(bytes));
		return times;
	}

	private static byte[] units(Port port, int count, int size)
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for(int i = 0; i < count; i++)
		{
			byte[] data = new byte[size];
			for(int j = 0; j < size; j++)
				data[j] = (byte) (i * 7 + j);
			port.toPeer.add(new TransmissionUnit(data, false, false, false));
			all.write(data, 0, size);
		}
		return all.toByteArray();
	}

	@Test
	public void httpPairHandsOnUnitsWithIdsWrapping() throws Exception
	{
		ConnectionStateHttp out = new ConnectionStateHttp(transport, (short) 1, new PacketConverter(), new HttpPacketFactory(), a, true, true, "t");
		ConnectionStateHttp in = new ConnectionStateHttp(transport, (short) 1, new PacketConverter(), new HttpPacketFactory(), b, false, true, "t");
		// One 1400-byte unit and then 300 small ones: 301 writes in all, more than a byte id can
		// number.
		byte[] big = units(a, 1, 1400);
		byte[] small = units(a, 300, 10);
		// No answers are fed back here; each packet from out reaches in exactly once.
		for(int i = 0; i < 1000; i++)
			carry(out.update(), in, 1);
		assertEquals(301, b.units);
		byte[] got = b.fromPeer.toByteArray();
		assertArrayEquals(big, Arrays.copyOf(got, big.length));
		assertArrayEquals(small, Arrays.copyOfRange(got, big.length, got.length));
	}

	@Test
	public void httpWindowHandsOnAllOfAFullRing() throws Exception
	{
		ConnectionStateHttp in = new ConnectionStateHttp(transport, (short) 1, new PacketConverter(), new HttpPacketFactory(), b, false, true, "t");
		HttpPacketFactory f = new HttpPacketFactory();
		// ids 2..25 wait for id 1, which then fills the last of the 25 slots
		for(int id = 2; id <= 25; id++)
			carry(f.createDataPacket((short) 1, (byte) id, new byte[] {(byte) id}, true, false, false), in, 1);
		// Nothing is written while id 1 is still missing.
		assertEquals(0, b.units);
		carry(f.createDataPacket((short) 1, (byte) 1, new byte[] {1}, true, false, false), in, 1);
		// Filling the gap hands on all 25 units in one go.
		assertEquals(25, b.units);
	}

	@Test
	public void udpPairHandsOnUnitsOnceAndInOrderDespiteLossAndDoubles() throws Exception
	{
		ConnectionState out = new ConnectionState(transport, (short) 1, new PacketConverter(), new UdpPacketFactory(), a, 0, true, true, "t");
		ConnectionState in = new ConnectionState(transport, (short) 1, new PacketConverter(), new UdpPacketFactory(), b, 0, false, true, "t");
		byte[] big = units(a, 1, 4000);
		byte[] small = units(a, 300, 10);
		byte[] back = units(b, 1, 100);
		boolean lost = false, doubled = false;
		// The five-second limit ends the loop if delivery stalls.
		long end = System.currentTimeMillis() + 5000;
		while(b.units < 301 && System.currentTimeMillis() < end)
		{
			Packet p = out.update();
			int times = 1;
			// Only data packets count: the first one with id 1 is dropped, and the first one with
			// id 2 arrives twice.
			if(p.getPacketID() == 1 && !p.isNoOp() && !lost)
			{
				lost = true;
				times = 0;
			}
			else if(p.getPacketID() == 2 && !p.isNoOp() && !doubled)
			{
				doubled = true;
				times = 2;
			}
			// The incoming end answers only when something reached it, and its answer lets out
			// learn of the loss.
			if(carry(p, in, times) > 0)
				carry(in.update(), out, 1);
		}
		assertTrue(lost && doubled);
		assertEquals(301, b.units);
		byte[] got = b.fromPeer.toByteArray();
		assertArrayEquals(big, Arrays.copyOf(got, big.length));
		assertArrayEquals(small, Arrays.copyOfRange(got, big.length, got.length));
		// The unit queued on b reaches a through in's answers, as one write.
		assertEquals(1, a.units);
		assertArrayEquals(back, a.fromPeer.toByteArray());

		// Once the peer has ended reading and writing, the end sends connection closed.
		a.toPeer.add(new TransmissionUnit(new byte[0], false, true, true));
		// At most 20 rounds, so a missing close fails the test instead of hanging.
		for(int i = 0; i < 20 && !in.hasSentConnectionClosed(); i++)
		{
			carry(out.update(), in, 1);
			carry(in.update(), out, 1);
		}
		assertTrue(in.hasSentConnectionClosed());
	}
}

/*
 * Checks the packet layer in plain JUnit: round trips of each packet kind through encode and
 * decode, checksums that catch single flipped bits, and splitting and joining data with packet ids
 * that wrap past 255. The later tests start a HandlePackets over a fake transport that records
 * each packet sent and counts requested connections, then play the peer's side by decoding what
 * was sent and feeding answers back, to see that tunnel types without a communicator, or with a
 * bad test size, leave no connection.
 */
package com.obdaria.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaria.common.Log;
import com.obdaria.common.Peer_Connection;
import com.obdaria.interfaces.PortCommunicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PacketsTest
{
	private static PeerPacket roundTrip(PeerPacket p) throws Exception
	{
		// The checksum must be set before encoding, or the decoded packet would not validate.
		p.updateChecksum();
		byte[] bytes = p.encodePacket();
		PeerPacket d = PeerPacket.decodeClientPacket(bytes);
		assertEquals(p.getClass(), d.getClass());
		assertTrue(d.isChecksumValid());
		// Re-encoding the decoded packet must give the same bytes, so any field lost or changed in
		// decoding shows up.
		assertArrayEquals(bytes, d.encodePacket());
		return d;
	}

	@Test
	public void kindsEncodeAndDecodeToTheSameFields() throws Exception
	{
		ConnectionRequestPeerPacket req = (ConnectionRequestPeerPacket) roundTrip(new ConnectionRequestPeerPacket(3, 0x32a5, 6600, 1400, (short) 0));
		assertEquals(0x32a5, req.getChallengeId());
		assertEquals(1400, req.getMaxMTU());
		ConnectionAcceptedPeerPacket acc = (ConnectionAcceptedPeerPacket) roundTrip(new ConnectionAcceptedPeerPacket((short) 777, 1400, 0x32a5));
		assertEquals(777, acc.getClientID());
		assertEquals(0x32a5, acc.getChallengeId());
		// A closed packet decodes as a special packet of type 1.
		assertEquals(1, ((SpecialPeerPacket) roundTrip(new ConnectionClosedPeerPacket((short) -5))).getType());
		ConnectionEchoRequestPacket echo = new ConnectionEchoRequestPacket(42, 1);
		// Stamps the current time so the round trip has a non-default time to carry.
		echo.setCurrentTime();
		ConnectionEchoRequestPacket e = (ConnectionEchoRequestPacket) roundTrip(echo);
		assertEquals(echo.getTime(), e.getTime());
		assertEquals(1, e.getMessageLength());
		ConnectionEchoAcceptedPacket ea = (ConnectionEchoAcceptedPacket) roundTrip(new ConnectionEchoAcceptedPacket(42, e.getTime(), 1, 0));
		assertEquals(42, ea.getChallengeId());
		assertEquals(echo.getTime(), ea.getTime());
		ConnectionTunnelSendRequestPacket tun = (ConnectionTunnelSendRequestPacket) roundTrip(new ConnectionTunnelSendRequestPacket(4096, "tcp,3389>tcp,127.0.0.1,3389"));
		assertEquals("tcp,3389>tcp,127.0.0.1,3389", tun.getTunnel());
		assertEquals(4, tun.getType());
		ConnectionTunnelSendAnswerPacket ans = (ConnectionTunnelSendAnswerPacket) roundTrip(new ConnectionTunnelSendAnswerPacket(4096, (byte) 16));
		assertEquals(16, ans.getType());
		assertEquals(4096, ans.getChallengeId());
		// Ids 9 and 200 and three bytes of data; after the round trip the flags read as assembly
		// end and end of read set, end of write clear.
		PeerPacket data = new UdpPacketFactory().createDataPacket((short) 9, (byte) 200, new byte[]{1, 2, 3}, true, false, true);
		data.setAckID((byte) 199);
		PeerPacket d = roundTrip(data);
		assertFalse(d.isSpecial());
		assertTrue(d.isAssemblyEnd() && d.isEndOfRead() && !d.isEndOfWrite() && !d.isNoOp());
		assertEquals((byte) 200, d.getPacketID());
		assertEquals((byte) 199, d.getAckID());
		assertArrayEquals(new byte[]{1, 2, 3}, d.getDataContent());
		// The no-op of the HTTP factory must still be a no-op after decoding.
		assertTrue(roundTrip(new HttpPacketFactory().createNoOp((short) 9)).isNoOp());
	}

	@Test
	public void corruptedPacketFailsItsChecksum() throws Exception
	{
		PeerPacket[] packets = {new ConnectionAcceptedPeerPacket((short) 777, 1400, 0x32a5),
				new UdpPacketFactory().createDataPacket((short) 9, (byte) 1, new byte[]{1, 2, 3}, true, false, false)};
		for(PeerPacket p : packets)
		{
			p.updateChecksum();
			byte[] bytes = p.encodePacket();
			// Flips the lowest bit of bytes 0, 2, 4, 6 and the last byte, one at a time, so both
			// the header and the end of the packet are covered.
			for(int i : new int[]{0, 2, 4, 6, bytes.length - 1})
			{
				// Cloning keeps each flip alone, so every case differs from the good bytes by one
				// bit.
				byte[] bad = bytes.clone();
				bad[i] ^= 0x01;
				assertFalse("byte " + i, PeerPacket.decodeClientPacket(bad).isChecksumValid());
			}
		}
	}

	@Test
	public void converterSplitsAndJoinsWithIdsWrapping()
	{
		PacketFactory factory = new HttpPacketFactory();
		// Twice the maximum plus 10 bytes makes three packets: two full ones and one of 10 bytes;
		// the values repeat every 256, so a byte out of place breaks the join.
		byte[] data = new byte[factory.maxDataLength * 2 + 10];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		PacketConverter converter = new PacketConverter();
		// Starting at id 255, the ids run 255, 0, 1: the byte wraps instead of overflowing.
		Packet[] ps = converter.convertFromBytes(factory, data, data.length, (short) 1, (byte) 255, false, true, true);
		assertEquals(3, ps.length);
		assertEquals((byte) 255, ps[0].getPacketID());
		assertEquals(0, ps[1].getPacketID());
		assertEquals(1, ps[2].getPacketID());
		assertEquals(10, ps[2].getDataContent().length);
		// Only the final packet may carry the end flags; the first two must have none of those
		// checked here.
		assertFalse(ps[0].isAssemblyEnd() || ps[0].isEndOfRead() || ps[1].isAssemblyEnd());
		assertTrue(ps[2].isAssemblyEnd() && ps[2].isEndOfRead() && ps[2].isEndOfWrite());
		assertArrayEquals(data, converter.convertToBytes(Arrays.asList(ps)));
		// A different flag set makes even the first packet an assembly end.
		assertTrue(converter.convertFromBytes(factory, data, data.length, (short) 1, (byte) 0, true, false, false)[0].isAssemblyEnd());
	}

	/**
	 * JUnit builds a new instance for each test, so the sent list and the made count start empty
	 * and zero in every test.
	 */
	private final List<byte[]> sent = new ArrayList<byte[]>();
	private int made;

	/** A started handler with one tunnel under id 3; its transport keeps what is sent and counts the connections made. */
	private HandlePackets handler(String tunnel) throws Exception
	{
		Log.set(new Log("test", System.out, 0));
		HandlePackets h = new HandlePackets(new Peer_Connection("team", "bob", false, 0, null), true);
		h.start(new Transport() {
			public int getDropTime() { return 5000; }
			public void handleEcho(int challengeId, int sendTime) {}
			// Returns null so that no real connection is built; only the count shows the call
			// happened.
			public Connections makeConnection(short c, PacketConverter pc, PortCommunicator p, boolean o, String t) { made++; return null; }
			public void sendPacket(byte[] packet) { sent.add(packet); }
			public void stop() {}
		});
		// The handler's tunnel table maps id 3 to the tunnel text under test.
		h.tunns.tunnels.put(3, tunnel);
		return h;
	}

	/** The peer accepts the connection that the handler requests on tunnel 3. */
	private HandlePackets accepted(String tunnel) throws Exception
	{
		HandlePackets h = handler(tunnel);
		h.addconnection(3, null);
		// The update sends the connection request, which lands first in sent.
		assertTrue(h.update());
		// The answer echoes the request's challenge id and gives client id 777, as a peer
		// accepting it would.
		ConnectionAcceptedPeerPacket answer = new ConnectionAcceptedPeerPacket((short) 777, 1400,
				((ConnectionRequestPeerPacket) PeerPacket.decodeClientPacket(sent.get(0))).getChallengeId());
		answer.updateChecksum();
		// Handed in as bytes received from the peer.
		h.handOutCollectedMessages(answer.encodePacket());
		return h;
	}

	@Test
	public void connectionOfTypeWithoutCommunicatorIsNotKept() throws Exception
	{
		HandlePackets h = accepted("lrs232,/dev/ttyS0");
		// The accepted connection is not kept, since this type has no communicator.
		assertTrue(h.connections.isEmpty());
		assertTrue(h.update());
		// The next update sends a close for client 777 as the second packet.
		ConnectionClosedPeerPacket close = (ConnectionClosedPeerPacket) PeerPacket.decodeClientPacket(sent.get(1));
		assertEquals(777, close.getClientID());

		h = handler("rs232,/dev/ttyS0");
		// A request coming from the peer on tunnel 3; 3 << 12 is 12288, its challenge id.
		h.new ConnectionRequest(h, new ConnectionRequestPeerPacket(3, 3 << 12, 5000, 1400, (short) 0)).run();
		// No call to makeConnection: the request is refused before any connection is built.
		assertEquals(0, made);
	}

	@Test
	public void badTestSizeIsRefusedWithinPacketHandling() throws Exception
	{
		// The accepted connection is dropped while packets are handled, so none remains.
		assertTrue(accepted("ltst,big").connections.isEmpty());
	}
}

/*
 * The UDP side of a Connections. UDP loses, doubles and reorders datagrams, so on top of the
 * receive window of ConnectionStateHttp, which drops doubles and hands on each TransmissionUnit
 * once and in order, every packet sent carries as its ack the id of the last packet received in
 * order, and the oldest data packet that is not acknowledged within lateMillis is sent again.
 * update() always gives a packet, at least a no-op with the ack: the outgoing side polls the peer
 * with it, and the incoming side, which HandlePackets asks only when a packet arrives, answers
 * each packet with it.
 */
package com.obdaria.udp;

import com.obdaria.http.ConnectionStateHttp;
import com.obdaria.interfaces.PortCommunicator;
import com.obdaria.packets.Packet;
import com.obdaria.packets.PacketConverter;
import com.obdaria.packets.PacketFactory;
import com.obdaria.packets.Transport;

import java.util.LinkedList;

public class ConnectionState extends ConnectionStateHttp
{
	/**
	 * Most data packets in flight: no more than the receiver's window holds, and far fewer than
	 * the 256 packet ids, so ids compare without doubt after they wrap.
	 */
	private final static int WINDOW = 25;

	private final Transport transport;
	private final PacketFactory packetFactory;
	private final int lateMillis;
	/**
	 * Data packets sent and not yet acknowledged, oldest first, and their send times by id.
	 */
	private final LinkedList<Packet> unacked = new LinkedList<Packet>();
	private final long[] sentTime = new long[256];

	public ConnectionState(Transport transport, short clientId, PacketConverter packetConverter, PacketFactory packetFactory, PortCommunicator portHandler, int lateMillis, boolean outgoing, boolean crypted, String tunnelString)
	{
		super(transport, clientId, packetConverter, packetFactory, portHandler, outgoing, crypted, tunnelString);
		this.transport = transport;
		this.packetFactory = packetFactory;
		this.lateMillis = lateMillis;
	}

	@Override
	public synchronized void udpPacketReceived(Packet p)
	{
		super.udpPacketReceived(p);
		// The ack covers the unacked packets from the oldest one up to its id.
		while(!this.unacked.isEmpty() && ((p.getAckID() - this.unacked.getFirst().getPacketID()) & 0xff) < WINDOW)
			this.unacked.removeFirst();
		this.transport.handleP.noOpRx = p.isNoOp() ? this.transport.handleP.noOpRx + 1 : 0;
	}

	@Override
	public synchronized Packet update()
	{
		long now = System.currentTimeMillis();
		Packet packet = null;

		if(!this.unacked.isEmpty() && now - this.sentTime[this.unacked.getFirst().getPacketID() & 0xff] > this.lateMillis)
			packet = this.unacked.getFirst();
		else if(this.unacked.size() < WINDOW)
		{
			packet = this.getNextPacket();
			if(packet != null && !packet.isSpecial())
				this.unacked.add(packet);
		}

		if(packet == null)
			packet = this.packetFactory.createNoOp(this.getClientId());
		else if(!packet.isSpecial())
			this.sentTime[packet.getPacketID() & 0xff] = now;
		// Counted so that UDP's loop slows down while both sides only exchange no-ops.
		this.transport.handleP.noOpTx = packet.isNoOp() ? this.transport.handleP.noOpTx + 1 : 0;
		packet.setAckID(this.getLastPidAcked());
		return packet;
	}
}

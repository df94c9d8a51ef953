/*
 * A link to one peer (UDP or the HTTPS relay) that carries encoded PeerPackets for a HandlePackets.
 */
package com.obdaria.packets;

import com.obdaria.interfaces.PortCommunicator;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Transport
{
	public HandlePackets handleP;
	/**
	 * Time after which a UDP connection sends an unacknowledged packet again.
	 */
	public int lateMillis;
	/**
	 * Data bytes sent and received since the transport's last statistics tick.
	 */
	public final AtomicInteger sentDataA = new AtomicInteger();
	public final AtomicInteger recDataA = new AtomicInteger();
	protected int sentDataRate10;
	protected int recDataRate10;
	protected int measCount;

	public abstract int getDropTime();

	/**
	 * Called with the challenge id and the send time that an echo answer carries back.
	 */
	public abstract void handleEcho(int challengeId, int sendTime);

	public abstract Connections makeConnection(short clientId, PacketConverter packetConverter, PortCommunicator communicator, boolean outgoing, String tunnel) throws Exception;

	public abstract void sendPacket(byte[] packet);

	public abstract void stop();
}

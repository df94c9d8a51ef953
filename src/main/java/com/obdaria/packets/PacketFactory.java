/*
 * Makes the packets of one client; a transport's factory knows the largest packet that its link
 * carries.
 */
package com.obdaria.packets;

public abstract class PacketFactory
{
	/**
	 * Largest data content of one packet, that is the largest encoded packet less the header.
	 */
	public final int maxDataLength;

	protected PacketFactory(int maxPacketLength)
	{
		this.maxDataLength = maxPacketLength - PeerPacket.HEADER;
	}

	public PeerPacket createDataPacket(short clientId, byte packetId, byte[] data, boolean assemblyEnd, boolean endOfWrite, boolean endOfRead)
	{
		byte flags = (byte) ((assemblyEnd ? Packet.ASSEMBLY_END : 0) | (endOfWrite ? Packet.END_OF_WRITE : 0) | (endOfRead ? Packet.END_OF_READ : 0));
		return new PeerPacket(clientId, packetId, flags, data);
	}

	public PeerPacket createNoOp(short clientId)
	{
		return new PeerPacket(clientId, (byte) 0, Packet.NO_OP, new byte[0]);
	}

	public PeerPacket createConnectionClosed(short clientId)
	{
		return new ConnectionClosedPeerPacket(clientId);
	}
}

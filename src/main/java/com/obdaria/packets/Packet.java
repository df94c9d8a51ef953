/*
 * The flags, ids and data of one packet; PeerPacket holds the wire layout.
 */
package com.obdaria.packets;

public abstract class Packet
{
	public final static byte SPECIAL = 0x01;
	public final static byte NO_OP = 0x02;
	public final static byte ASSEMBLY_END = 0x04;
	public final static byte END_OF_READ = 0x08;
	public final static byte END_OF_WRITE = 0x10;

	protected byte flags;
	/**
	 * Id of a data packet, or the type of a special packet.
	 */
	protected byte packetId;
	/**
	 * Last packet id that the sender received in order; only UDP connections set it.
	 */
	protected byte ackId;
	protected byte[] data = new byte[0];

	public boolean isSpecial()
	{
		return (this.flags & SPECIAL) != 0;
	}

	public boolean isNoOp()
	{
		return (this.flags & NO_OP) != 0;
	}

	public boolean isAssemblyEnd()
	{
		return (this.flags & ASSEMBLY_END) != 0;
	}

	public boolean isEndOfRead()
	{
		return (this.flags & END_OF_READ) != 0;
	}

	public boolean isEndOfWrite()
	{
		return (this.flags & END_OF_WRITE) != 0;
	}

	public byte getPacketID()
	{
		return this.packetId;
	}

	public byte getAckID()
	{
		return this.ackId;
	}

	public void setAckID(byte ackId)
	{
		this.ackId = ackId;
	}

	public byte[] getDataContent()
	{
		return this.data;
	}
}

/*
 * A control packet of a peer link; its type (see PeerPacket) names its kind.
 */
package com.obdaria.packets;

public abstract class SpecialPeerPacket extends PeerPacket
{
	protected SpecialPeerPacket(byte type, short clientId)
	{
		super(clientId, type, SPECIAL, new byte[0]);
	}

	public byte getType()
	{
		return this.packetId;
	}
}

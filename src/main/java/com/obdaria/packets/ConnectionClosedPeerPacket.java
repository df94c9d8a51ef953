package com.obdaria.packets;

public class ConnectionClosedPeerPacket extends SpecialPeerPacket
{
	public ConnectionClosedPeerPacket(short clientId)
	{
		super((byte) 1, clientId);
	}
}

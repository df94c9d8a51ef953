package com.obdaria.packets;

import java.nio.ByteBuffer;

public class ConnectionAcceptedPeerPacket extends SpecialPeerPacket
{
	private final int maxMTU;
	private final int challengeId;

	public ConnectionAcceptedPeerPacket(short clientId, int maxMTU, int challengeId)
	{
		super((byte) 5, clientId);
		this.maxMTU = maxMTU;
		this.challengeId = challengeId;
	}

	ConnectionAcceptedPeerPacket(short clientId, ByteBuffer b)
	{
		this(clientId, b.getInt(), b.getInt());
	}

	public int getChallengeId()
	{
		return this.challengeId;
	}

	@Override
	protected int bodyLength()
	{
		return 8;
	}

	@Override
	protected void writeBody(ByteBuffer b)
	{
		b.putInt(this.maxMTU).putInt(this.challengeId);
	}
}

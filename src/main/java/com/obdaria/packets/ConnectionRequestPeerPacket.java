package com.obdaria.packets;

import java.nio.ByteBuffer;

public class ConnectionRequestPeerPacket extends SpecialPeerPacket
{
	private final int challengeId;
	private final int tunnelId;
	private final int dropTime;
	private final int maxMTU;

	public ConnectionRequestPeerPacket(int tunnelId, int challengeId, int dropTime, int maxMTU, short clientId)
	{
		super((byte) 0, clientId);
		this.tunnelId = tunnelId;
		this.challengeId = challengeId;
		this.dropTime = dropTime;
		this.maxMTU = maxMTU;
	}

	ConnectionRequestPeerPacket(short clientId, ByteBuffer b)
	{
		super((byte) 0, clientId);
		this.challengeId = b.getInt();
		this.tunnelId = b.getInt();
		this.dropTime = b.getInt();
		this.maxMTU = b.getInt();
	}

	public int getChallengeId()
	{
		return this.challengeId;
	}

	public int getMaxMTU()
	{
		return this.maxMTU;
	}

	@Override
	protected int bodyLength()
	{
		return 16;
	}

	@Override
	protected void writeBody(ByteBuffer b)
	{
		b.putInt(this.challengeId).putInt(this.tunnelId).putInt(this.dropTime).putInt(this.maxMTU);
	}
}

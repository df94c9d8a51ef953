package com.obdaria.packets;

import java.nio.ByteBuffer;

public class ConnectionEchoAcceptedPacket extends SpecialPeerPacket
{
	private final int challengeId;
	private final int time;
	private final int messageLength;
	private final int opt;

	public ConnectionEchoAcceptedPacket(int challengeId, int time, int messageLength, int opt)
	{
		super((byte) 3, (short) 0);
		this.challengeId = challengeId;
		this.time = time;
		this.messageLength = messageLength;
		this.opt = opt;
	}

	ConnectionEchoAcceptedPacket(short clientId, ByteBuffer b)
	{
		this(b.getInt(), b.getInt(), b.getInt(), b.getInt());
		this.clientId = clientId;
	}

	public int getChallengeId()
	{
		return this.challengeId;
	}

	public int getTime()
	{
		return this.time;
	}

	@Override
	protected int bodyLength()
	{
		return 16;
	}

	@Override
	protected void writeBody(ByteBuffer b)
	{
		b.putInt(this.challengeId).putInt(this.time).putInt(this.messageLength).putInt(this.opt);
	}
}

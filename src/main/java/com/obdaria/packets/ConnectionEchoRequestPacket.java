package com.obdaria.packets;

import java.nio.ByteBuffer;

public class ConnectionEchoRequestPacket extends SpecialPeerPacket
{
	private final int challengeId;
	private int time;
	private final int messageLength;
	private final int opt;

	public ConnectionEchoRequestPacket(int challengeId, int messageLength)
	{
		super((byte) 2, (short) 0);
		this.challengeId = challengeId;
		this.messageLength = messageLength;
		this.opt = 0;
	}

	ConnectionEchoRequestPacket(short clientId, ByteBuffer b)
	{
		super((byte) 2, clientId);
		this.challengeId = b.getInt();
		this.time = b.getInt();
		this.messageLength = b.getInt();
		this.opt = b.getInt();
	}

	/**
	 * The low 32 bits of the clock, as UDP.handleEcho and HTTP.handleEcho subtract them.
	 */
	public void setCurrentTime()
	{
		this.time = (int) System.currentTimeMillis();
	}

	public int getChallengeId()
	{
		return this.challengeId;
	}

	public int getTime()
	{
		return this.time;
	}

	public int getMessageLength()
	{
		return this.messageLength;
	}

	public int getOpt()
	{
		return this.opt;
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

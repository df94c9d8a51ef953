package com.obdaria.packets;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ConnectionTunnelSendRequestPacket extends SpecialPeerPacket
{
	private final int challengeId;
	private final byte[] tunnel;

	public ConnectionTunnelSendRequestPacket(int challengeId, String tunnel)
	{
		super((byte) 4, (short) 0);
		this.challengeId = challengeId;
		this.tunnel = tunnel.getBytes(StandardCharsets.UTF_8);
	}

	ConnectionTunnelSendRequestPacket(short clientId, ByteBuffer b)
	{
		super((byte) 4, clientId);
		this.challengeId = b.getInt();
		this.tunnel = new byte[b.remaining()];
		b.get(this.tunnel);
	}

	public int getChallengeId()
	{
		return this.challengeId;
	}

	public String getTunnel()
	{
		return new String(this.tunnel, StandardCharsets.UTF_8);
	}

	@Override
	protected int bodyLength()
	{
		return 4 + this.tunnel.length;
	}

	@Override
	protected void writeBody(ByteBuffer b)
	{
		b.putInt(this.challengeId).put(this.tunnel);
	}
}

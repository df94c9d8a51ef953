package com.obdaria.packets;

import java.nio.ByteBuffer;

/**
 * The answer to a tunnel request: its type is the answer, 6 for accepted and 16 for rejected.
 */
public class ConnectionTunnelSendAnswerPacket extends SpecialPeerPacket
{
	private final int challengeId;

	public ConnectionTunnelSendAnswerPacket(int challengeId, byte answer)
	{
		super(answer, (short) 0);
		this.challengeId = challengeId;
	}

	ConnectionTunnelSendAnswerPacket(short clientId, byte answer, ByteBuffer b)
	{
		super(answer, clientId);
		this.challengeId = b.getInt();
	}

	public int getChallengeId()
	{
		return this.challengeId;
	}

	@Override
	protected int bodyLength()
	{
		return 4;
	}

	@Override
	protected void writeBody(ByteBuffer b)
	{
		b.putInt(this.challengeId);
	}
}

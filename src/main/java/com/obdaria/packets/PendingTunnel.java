/*
 * A tunnel offer that waits for the peer's answer and is sent again every REASK_TIMEOUT ms.
 */
package com.obdaria.packets;

public class PendingTunnel
{
	private final PeerPacket request;
	private final int challengeId;
	private long lastRequestTime = 0;
	private int retries = 0;

	public PendingTunnel(ConnectionTunnelSendRequestPacket request)
	{
		this(request, request.getChallengeId());
	}

	protected PendingTunnel(PeerPacket request, int challengeId)
	{
		this.request = request;
		this.challengeId = challengeId;
	}

	/**
	 * True when the request has not been sent within the last timeout ms, that is when it is due.
	 */
	public boolean hasBeenRequested(int timeout)
	{
		return System.currentTimeMillis() - this.lastRequestTime > timeout;
	}

	public int increaseRetries()
	{
		return ++this.retries;
	}

	public PeerPacket getRequestForSending()
	{
		this.lastRequestTime = System.currentTimeMillis();
		return this.request;
	}

	public int getChallengeId()
	{
		return this.challengeId;
	}
}

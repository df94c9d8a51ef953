/*
 * A connection request that waits for the peer's accepted answer and is sent again every
 * REASK_TIMEOUT ms; it keeps the local socket that the connection will carry.
 */
package com.obdaria.packets;

import com.obdaria.common.Log;

import java.io.IOException;
import java.net.Socket;

public class PendingConnection
{
	private final ConnectionRequestPeerPacket request;
	private final Socket socket;
	private long lastRequestTime = 0;
	private int retries = 0;

	public PendingConnection(ConnectionRequestPeerPacket request, Socket socket, int tunnelId)
	{
		this.request = request;
		this.socket = socket;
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
		return this.request.getChallengeId();
	}

	public Socket getSocket()
	{
		return this.socket;
	}

	/**
	 * Closes the local socket that waited for the connection.
	 */
	public void cancel()
	{
		try
		{
			this.socket.close();
		}
		catch(IOException e)
		{
			Log.get().exception(null, null, Log.LEVEL_ERROR, e);
		}
	}
}

/*
 * A connection request that waits for the peer's accepted answer and is sent again every
 * REASK_TIMEOUT ms, as a tunnel offer is; it keeps the local socket that the connection will carry.
 */
package com.obdaria.packets;

import com.obdaria.common.Log;

import java.io.IOException;
import java.net.Socket;

public class PendingConnection extends PendingTunnel
{
	private final Socket socket;

	public PendingConnection(ConnectionRequestPeerPacket request, Socket socket, int tunnelId)
	{
		super(request, request.getChallengeId());
		this.socket = socket;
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

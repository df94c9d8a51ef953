package com.obdaria.interfaces;

/**
 * One end of a tunnel connection: a thread that reads the local port into TransmissionUnits,
 * which the connection takes with receiveIncoming(), and writes what the peer sends with
 * sendPacket(). closeRead() and closeWrite() come from the peer's end-of-read and end-of-write
 * flags; close() ends the connection.
 */
public abstract class PortCommunicator extends Thread implements ListeningThread
{
	//*******************************************************************************************
	public PortCommunicator(String name)
	{
		super(name);
	}
	//*******************************************************************************************
	public abstract void closeRead();
	//*******************************************************************************************
	public abstract void closeWrite();
	//*******************************************************************************************
	/**
	 * Returns the next unit read from the local port, or null when there is none yet; it must not
	 * block.
	 */
	public abstract TransmissionUnit receiveIncoming();
	//*******************************************************************************************
	public abstract void sendPacket(byte[] packet);
	//*******************************************************************************************
	public abstract void close(short clientId, String tunnel);
	//*******************************************************************************************
}

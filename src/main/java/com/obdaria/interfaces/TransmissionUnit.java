package com.obdaria.interfaces;

/**
 * A block of data read from a local port. A splittable unit may reach the peer in several pieces;
 * otherwise it is handed on there as one block. endOfWrite tells the peer that this end sends no
 * more, endOfRead that this end reads no more.
 */
public class TransmissionUnit
{
	public final byte[] data;
	public final boolean splittable;
	public final boolean endOfWrite;
	public final boolean endOfRead;
	//*******************************************************************************************
	public TransmissionUnit(byte[] data, boolean splittable, boolean endOfWrite, boolean endOfRead)
	{
		this.data=data;
		this.splittable=splittable;
		this.endOfWrite=endOfWrite;
		this.endOfRead=endOfRead;
	}
	//*******************************************************************************************
}

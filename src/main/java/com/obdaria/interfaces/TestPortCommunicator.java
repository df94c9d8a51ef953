package com.obdaria.interfaces;

import com.obdaria.packets.HandlePackets;

import java.util.Random;

public class TestPortCommunicator extends PortCommunicator implements ListeningThread 
{
	//*******************************************************************************************
	private TransmissionUnit tu;
	private int mtu;
	private boolean sending;
	byte[] data;
	//*******************************************************************************************
	public TestPortCommunicator(HandlePackets ref,int size,int mtuSize, int speed, boolean send)
	{
		super("TEST");
		mtu=mtuSize;
		sending=send;
		// The buffer exists only in sending mode, so data stays null otherwise; receiveIncoming
		// never reads it in that case.
		if(send)
		{
			data=new byte[size];
			new Random().nextBytes(data);
		}
	}
	
	//*******************************************************************************************
	@Override
	public void closeRead() {
		
	}
	//*******************************************************************************************
	@Override
	public void closeWrite() {
		
	}
	//*******************************************************************************************
	@Override
	public TransmissionUnit receiveIncoming() {
		// Each call wraps the same array in a new unit, so every read returns identical random
		// content of the constructor's size.
		if (sending)
			tu=new TransmissionUnit(data, false, false, false);
		else tu=null;
		return tu;
	}
	//*******************************************************************************************
	@Override
	public void sendPacket(byte[] packet) {
		
	}
	//*******************************************************************************************
	@Override
	public void close(short clientId, String tunnel) {
		
	}
	//*******************************************************************************************
	@Override
	public void closeL() {
		
	}
	//*******************************************************************************************
	@Override
	public int getTunnel() {
		return 1000000;
	}
	
	//*******************************************************************************************
}

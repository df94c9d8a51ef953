package com.obdaria.packets;

/**
 * Packets fit the 1500 byte datagram that UDP's receiving thread reads.
 */
public class UdpPacketFactory extends PacketFactory
{
	public UdpPacketFactory()
	{
		super(1500);
	}
}

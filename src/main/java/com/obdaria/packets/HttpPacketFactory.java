package com.obdaria.packets;

/**
 * Packets fit the 512 byte buffer that HTTP's receiving thread decrypts at a time.
 */
public class HttpPacketFactory extends PacketFactory
{
	public HttpPacketFactory()
	{
		super(512);
	}
}

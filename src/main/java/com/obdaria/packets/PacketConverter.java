/*
 * Cuts the data of one TransmissionUnit into packets and joins the packets of one assembly again.
 */
package com.obdaria.packets;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public class PacketConverter
{
	/**
	 * Packet ids count on from firstPacketId and wrap as a byte. Each fragment of a splittable
	 * unit ends an assembly, so the receiver hands it on at once; otherwise only the last one
	 * does. End of read and end of write go with the last fragment. Empty data still gives one
	 * packet.
	 */
	public Packet[] convertFromBytes(PacketFactory factory, byte[] data, int length, short clientId, byte firstPacketId, boolean splittable, boolean endOfWrite, boolean endOfRead)
	{
		int max = factory.maxDataLength;
		int count = Math.max(1, (length + max - 1) / max);
		Packet[] packets = new Packet[count];

		for(int i = 0; i < count; i++)
		{
			boolean last = i == count - 1;
			byte[] part = Arrays.copyOfRange(data, i * max, last ? length : (i + 1) * max);
			packets[i] = factory.createDataPacket(clientId, (byte) (firstPacketId + i), part, splittable || last, last && endOfWrite, last && endOfRead);
		}
		return packets;
	}

	public byte[] convertToBytes(List<Packet> packets)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Packet p : packets)
			out.write(p.getDataContent(), 0, p.getDataContent().length);
		return out.toByteArray();
	}
}

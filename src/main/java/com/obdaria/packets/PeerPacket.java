/*
 * A packet as both transports carry it (each encrypts these bytes). Layout, big-endian:
 *   0      flags: 0x01 special, 0x02 no-op, 0x04 assembly end, 0x08 end of read, 0x10 end of write
 *   1      packet id of a data packet, or the type of a special packet
 *   2      acknowledged packet id (UDP connections), else 0
 *   3..4   client id
 *   5..8   CRC32 of all other bytes of the packet
 *   9..    body: the data of a data packet, or the fields of a special packet (ints, then text):
 *          0 connection request: challenge id, tunnel id, drop time, max MTU
 *          1 connection closed: none
 *          2 echo request, 3 echo accepted: challenge id, time, message length, option
 *          4 tunnel request: challenge id, tunnel in UTF-8
 *          5 connection accepted: max MTU, challenge id
 *          6 tunnel accepted, 16 tunnel rejected: challenge id
 */
package com.obdaria.packets;

import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public class PeerPacket extends Packet
{
	final static int HEADER = 9;

	protected short clientId;
	private int checksum;

	public PeerPacket(short clientId, byte packetId, byte flags, byte[] data)
	{
		this.clientId = clientId;
		this.packetId = packetId;
		this.flags = flags;
		this.data = data;
	}

	/**
	 * A packet whose checksum fails is given back as a data packet that holds the raw body, so
	 * that its fields are never parsed and isChecksumValid() is false.
	 */
	public static PeerPacket decodeClientPacket(byte[] bytes) throws ProtocolException
	{
		ByteBuffer b = ByteBuffer.wrap(bytes);
		byte flags = b.get();
		byte packetId = b.get();
		byte ackId = b.get();
		short clientId = b.getShort();
		int checksum = b.getInt();
		PeerPacket p;

		if((flags & SPECIAL) == 0 || checksum != checksum(bytes))
		{
			byte[] data = new byte[b.remaining()];
			b.get(data);
			p = new PeerPacket(clientId, packetId, flags, data);
		}
		else
		{
			switch(packetId)
			{
			case 0:
				p = new ConnectionRequestPeerPacket(clientId, b);
				break;
			case 1:
				p = new ConnectionClosedPeerPacket(clientId);
				break;
			case 2:
				p = new ConnectionEchoRequestPacket(clientId, b);
				break;
			case 3:
				p = new ConnectionEchoAcceptedPacket(clientId, b);
				break;
			case 4:
				p = new ConnectionTunnelSendRequestPacket(clientId, b);
				break;
			case 5:
				p = new ConnectionAcceptedPeerPacket(clientId, b);
				break;
			case 6:
			case 16:
				p = new ConnectionTunnelSendAnswerPacket(clientId, packetId, b);
				break;
			default:
				throw new ProtocolException("Unknown special packet type");
			}
		}
		p.ackId = ackId;
		p.checksum = checksum;
		return p;
	}

	/**
	 * Compares the carried checksum with the packet's contents; the fields of a decoded packet
	 * encode back to the bytes that were received.
	 */
	public boolean isChecksumValid()
	{
		return this.checksum == checksum(this.toBytes());
	}

	public short getClientID()
	{
		return this.clientId;
	}

	public void updateChecksum()
	{
		this.checksum = checksum(this.toBytes());
	}

	public byte[] encodePacket() throws ProtocolException
	{
		byte[] bytes = this.toBytes();
		ByteBuffer.wrap(bytes).putInt(5, this.checksum);
		return bytes;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " (client " + (this.clientId & 0xffff) + (this.isSpecial() ? ", type " : ", id ")
				+ (this.packetId & 0xff) + ", ack " + (this.ackId & 0xff) + ", flags " + this.flags + ", " + this.bodyLength() + " bytes)";
	}

	protected int bodyLength()
	{
		return this.data.length;
	}

	protected void writeBody(ByteBuffer b)
	{
		b.put(this.data);
	}

	private byte[] toBytes()
	{
		ByteBuffer b = ByteBuffer.allocate(HEADER + this.bodyLength());
		b.put(this.flags).put(this.packetId).put(this.ackId).putShort(this.clientId).putInt(0);
		this.writeBody(b);
		return b.array();
	}

	/**
	 * Length of the first packet in bytes that may run on into further data: the shortest run
	 * from the start whose checksum matches the one it carries, or -1 when there is none.
	 */
	public static int packetLength(byte[] bytes)
	{
		if(bytes.length < HEADER)
			return -1;
		CRC32 crc = new CRC32();
		crc.update(bytes, 0, 5);
		int checksum = ByteBuffer.wrap(bytes).getInt(5);
		for(int len = HEADER; ; len++)
		{
			if((int) crc.getValue() == checksum)
				return len;
			if(len == bytes.length)
				return -1;
			crc.update(bytes[len]);
		}
	}

	private static int checksum(byte[] bytes)
	{
		CRC32 crc = new CRC32();
		crc.update(bytes, 0, 5);
		crc.update(bytes, HEADER, bytes.length - HEADER);
		return (int) crc.getValue();
	}
}

/*
 * One client (tunnel connection) of a peer link: update() gives its next packet to send,
 * udpPacketReceived() takes the packets the peer sent for it.
 */
package com.obdaria.packets;

public abstract class Connections
{
	public abstract void close();

	public abstract short getClientId();

	public abstract boolean hasSentConnectionClosed();

	public abstract boolean hasTimedOut(int keepAlive);

	public abstract void udpPacketReceived(Packet packet);

	public abstract Packet update();
}

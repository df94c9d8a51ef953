/*
 * Tracks one tunnelled client connection in both directions. Outbound, update takes data from the
 * PortCommunicator through processOneTransmissionUnit, which cuts each unit into packets queued in
 * httpQueue, and returns one packet per call: a no-op after 22.5 seconds without sending, or a
 * connection-closed packet once end-of-read and end-of-write have both been seen and nothing is
 * left to send. Inbound, packetReceived places packets in a 25-slot ring by their distance from
 * the last acknowledged ID, then releases the filled run at the front, reassembling packets up to
 * each assembly-end marker and passing the bytes to the handler. Packet IDs are bytes that wrap
 * modulo 256.
 */
package com.obdaria.http;

import com.obdaria.common.Log;
import com.obdaria.interfaces.PortCommunicator;
import com.obdaria.interfaces.TransmissionUnit;
import com.obdaria.packets.Connections;
import com.obdaria.packets.Packet;
import com.obdaria.packets.PacketConverter;
import com.obdaria.packets.PacketFactory;
import com.obdaria.packets.Transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ConnectionStateHttp extends Connections {
	
	private boolean hasSentConnectionClosed;
	private boolean seenEOR;
	private boolean seenEOW;
	private long lastPacketReceivedTime;
	private long lastPacketSentTime;
	
	private final short clientId;
	private byte nextPacketId;
	private final LinkedList<Packet> httpQueue;
	private final Transport transport;
	private final PacketConverter packetConverter;
	private final PacketFactory packetFactory;
	private final PortCommunicator handler;
	private final String tunnelString;

	// API specific
	private int backOff;

	// Window and fragmentation handling
	private final static int windowSize=25;
	/**
	 * Slot (front + k) % 25 holds the packet whose ID is lastPidAcked + 1 + k, modulo 256.
	 */
	private final Packet[] packets = new Packet[windowSize]; // circle buff
	/**
	 * Starting at 0 makes ID 1 the first packet the window accepts at offset 0.
	 */
	private byte lastPidAcked=0;
	private int front = 0;
	/**
	 * Released packets collect here across calls until one carries the assembly-end marker.
	 */
	private final ArrayList<Packet> udpBuilding = new ArrayList<Packet>();

	public ConnectionStateHttp(Transport transport, short clientId, PacketConverter packetConverter, PacketFactory packetFactory, PortCommunicator portHandler, boolean outgoing, boolean crypted, String tunnelString) {
		this.transport = transport;
		this.clientId = clientId;
		this.tunnelString = tunnelString;
		this.packetConverter = packetConverter;
		this.packetFactory = packetFactory;
		this.httpQueue = new LinkedList<Packet>();
		this.nextPacketId = 1;
		this.handler = portHandler;
		this.hasSentConnectionClosed = false;
		this.seenEOW = false;
		this.seenEOR = false;
		this.lastPacketReceivedTime = System.currentTimeMillis();
		this.lastPacketSentTime = System.currentTimeMillis();	 
	}
	
	public void close()
	{
		handler.close(clientId, tunnelString);
	}
	
	public short getClientId()
	{
		return clientId;
	}

	public boolean hasSentConnectionClosed() {
		return hasSentConnectionClosed;
	}
	
	public boolean hasTimedOut(int keepAlive) {
		return getAgeOfLastPacketReceived() > keepAlive;
	}

	public void udpPacketReceived(Packet udp) {
		packetReceived(udp);
		lastPacketReceivedTime = System.currentTimeMillis();

		if (udp.isEndOfRead()) {
			seenEOR = true;
			handler.closeRead();
		}
		if (udp.isEndOfWrite()) {
			seenEOW = true;
			handler.closeWrite();
		}
	}

	public Packet update() {		
		Packet packet = getNextPacket();
		if (packet != null) {
			lastPacketSentTime = System.currentTimeMillis();
		} else {
			if((System.currentTimeMillis() - lastPacketSentTime) > 22500)
			{
				packet = packetFactory.createNoOp(clientId);
				lastPacketSentTime = System.currentTimeMillis();
			}
		}
		return packet;
	}

	/**
	 * addPacket returns 1 when the packet was stored, 0 when its slot was already filled and -1
	 * when it lies outside the window; only on 1 does the window move. No-op packets refresh the
	 * receive time but take no slot.
	 */
	public void packetReceived(Packet p) {
		int packetInsertionResult;
		lastPacketReceivedTime = System.currentTimeMillis();

		if (p.isNoOp()) {
			return;
		}

		packetInsertionResult = addPacket(p);

		if (packetInsertionResult != 1) {
			Log.get().println(null,null,Log.LEVEL_STAT2,"PacketReceived " + packetInsertionResult);
		} else {
			// If the front slot is still empty, the latest waiting ID equals lastPidAcked, whose
			// offset from front is 255, so the move below returns without releasing anything until
			// the gap is filled.
			moveFrontOfWindowToPid(getLatestWaitingPid());
		}
	}


	/**
	 * Releases the slots from front through pid in order, clearing each and recording its ID as
	 * acknowledged, then puts front just past pid; only the end slot is checked, so callers pass
	 * the end of a filled run.
	 */
	public void moveFrontOfWindowToPid(byte pid) {
		int offsetFromFront = getOffsetFromFront(pid);
		int insertionPoint = (front + offsetFromFront) % getWindowSize();

		if (offsetFromFront >= getWindowSize()) {
			return;
		}
		if (packets[insertionPoint] == null) {
			return;
		}
		for (int i = 0; i <= offsetFromFront; i++) {
			int index = (front + i) % getWindowSize();
			Packet current = packets[index];
			udpBuilding.add(current);

			// A run without an assembly-end packet stays in udpBuilding and is completed by a
			// later call.
			if (current.isAssemblyEnd()) {
				onSlidingWindowCollectedPackets(udpBuilding);
				udpBuilding.clear();
			}
			if (current.isEndOfRead()) {
				seenEOR = true;
			}
			if (current.isEndOfWrite()) {
				seenEOW = true;
			}
			lastPidAcked = current.getPacketID();
			packets[index] = null;
		}

		front = (insertionPoint + 1) % getWindowSize();
	}

	public void onSlidingWindowCollectedPackets(List<Packet> window) {
		byte[] data = packetConverter.convertToBytes(window);
		if (data != null) {

			transport.recDataA.addAndGet(data.length);
			handler.sendPacket(data);
		} else {
			Log.get().println(transport.handleP.pc.peer,transport.handleP.pc.group,Log.LEVEL_DEBUG1,"Packet assembly failed, packet dropped.");
		}
	}

	public byte getLatestWaitingPid() {
		return (byte) (getLastPidAcked() + getLatestWaitingOffset());
	}

	public int getLatestWaitingOffset() {
		int offset = 0;
		int index = front % packets.length; // at least do not die if front was scrapped up
		
		while (packets[index] != null) {
			offset++;
			index = (front + offset) % packets.length;
			// A full ring would otherwise loop forever, so the count stops at windowSize.
			if (index == front) {
				return offset; // every slot of the ring buffer is filled
			}
		}

		return offset;
	}

	public int addPacket(Packet p) {
		int offsetFromFront = getOffsetFromFront(p.getPacketID());
		if (offsetFromFront >= getWindowSize()) {
			return -1;
		}

		int insertionPoint = (front + offsetFromFront) % packets.length;
		if (packets[insertionPoint] == null) {
			packets[insertionPoint] = p;
			return 1;
		}

		return 0;
	}

	/**
	 * Distance modulo 256 from the next expected ID; with lastPidAcked 254 the next ID is 255, and
	 * ID 1 gives (-255 & 0xFF) + 1 = 2.
	 */
	protected int getOffsetFromFront(byte packetId) {
		int id = packetId & 0x00ff;
		int nextPacketId = (getLastPidAcked() + 1) & 0xFF;

		int distance;
		if (id >= nextPacketId) {
			distance = id - nextPacketId;
		} else {
			distance = ((-nextPacketId & 0xFF) + id);
		}

		return distance;
	}

	public int getWindowSize() {
		return packets.length;
	}

	public byte getLastPidAcked() {
		return lastPidAcked;
	}
	
	/**
	 * Queued packets go first, and a new unit is read only when the queue is empty.
	 */
	protected Packet getNextPacket() {
		Packet packet = null;

		if (httpQueue.isEmpty()) {
			if (processOneTransmissionUnit()) {
				packet = httpQueue.remove();
			}
		} else {
			packet = httpQueue.remove();
		}
		if (packet != null) {
			transport.sentDataA.addAndGet(packet.getDataContent().length);
		} else if (seenEOW && seenEOR) {
			packet = packetFactory.createConnectionClosed(clientId);
			hasSentConnectionClosed = true;
		}
		return packet;
	}
	
	private boolean processOneTransmissionUnit(){
		TransmissionUnit outside = handler.receiveIncoming();
		if (outside == null) {
			return false;
		}
		Packet[] ps = packetConverter.convertFromBytes(packetFactory, outside.data, outside.data.length, clientId, nextPacketId, outside.splittable, outside.endOfWrite, outside.endOfRead);
		// Byte addition wraps, so 250 plus 10 packets gives 4.
		nextPacketId += ps.length;
		Collections.addAll(httpQueue, ps);
		return true;
	}

	public long getAgeOfLastPacketReceived() {
		return (System.currentTimeMillis() - lastPacketReceivedTime);
	}
} // end class

package com.obdaria.interfaces;

import com.obdaria.common.Log;
import com.obdaria.packets.HandlePackets;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A UDP port of a tunnel. Each datagram received is one unit; what the peer sends goes out as one
 * datagram. The listening side answers the last sender on its bound port; the other side sends to
 * the address given by addPortForward. Datagrams that wait longer than dropTime ms are dropped.
 */
public class UDPPortCommunicator extends PortCommunicator implements ListeningThread
{
	//*******************************************************************************************
	private final HandlePackets handleP;
	private final DatagramSocket socket;
	private final int mtu;
	private final int dropTime;
	private final boolean listening;
	private SocketAddress target;
	private final LinkedList<TransmissionUnit> units;
	private final LinkedList<Long> times;
	//*******************************************************************************************
	public UDPPortCommunicator(HandlePackets handleP, DatagramSocket socket, int mtu, int dropTime, boolean listening)
	{
		super("UDP comm");
		this.handleP=handleP;
		this.socket=socket;
		this.mtu=mtu;
		this.dropTime=dropTime;
		this.listening=listening;
		units=new LinkedList<TransmissionUnit>();
		times=new LinkedList<Long>();
	}
	//*******************************************************************************************
	public void addPortForward(InetSocketAddress address)
	{
		target=address;
	}
	//*******************************************************************************************
	@Override
	public void run()
	{
		DatagramPacket packet=new DatagramPacket(new byte[mtu], mtu);
		try {
			while(true){
				packet.setLength(mtu);
				socket.receive(packet);
				if(listening) target=packet.getSocketAddress();
				synchronized(units){
					units.add(new TransmissionUnit(Arrays.copyOf(packet.getData(), packet.getLength()), false, false, false));
					times.add(System.currentTimeMillis());
				}
			}
		} catch (IOException e) {
			// the socket was closed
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
		synchronized(units){
			while(!times.isEmpty() && System.currentTimeMillis()-times.getFirst()>dropTime){
				times.remove();
				units.remove();
			}
			times.poll();
			return units.poll();
		}
	}
	//*******************************************************************************************
	@Override
	public void sendPacket(byte[] packet) {
		if(target==null)
			return;
		try {
			socket.send(new DatagramPacket(packet, packet.length, target));
		} catch (IOException e) {
			Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_DEBUG1, "UDP send failed: "+e.getMessage());
		}
	}
	//*******************************************************************************************
	@Override
	public void close(short clientId, String tunnel) {
		closeL();
		Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_INFO, "CLOSE UDP connection ("+tunnel+" ID:"+(clientId & 0xff)+").");
	}
	//*******************************************************************************************
	@Override
	public void closeL() {
		socket.close();
	}
	//*******************************************************************************************
	@Override
	public int getTunnel() {
		return 1000000;
	}
	//*******************************************************************************************
}

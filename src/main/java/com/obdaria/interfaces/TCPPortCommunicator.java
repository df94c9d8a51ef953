package com.obdaria.interfaces;

import com.obdaria.common.Common;
import com.obdaria.common.Log;
import com.obdaria.packets.HandlePackets;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A TCP connection of a tunnel. The end of the local stream is sent as end of write; the peer's
 * end of write shuts the socket's output and is answered with end of read. The socket is closed
 * once both directions have ended, or when the connection is closed.
 */
public class TCPPortCommunicator extends PortCommunicator implements ListeningThread
{
	//*******************************************************************************************
	/**
	 * The reader waits while this many units are queued, so a fast local sender is held back to
	 * the speed of the link.
	 */
	private final static int MAX_UNITS=32;
	private final HandlePackets handleP;
	private final Socket socket;
	private final LinkedList<TransmissionUnit> units;
	private boolean readEnded;
	private boolean writeEnded;
	//*******************************************************************************************
	public TCPPortCommunicator(HandlePackets handleP, Socket socket)
	{
		super("TCP comm");
		this.handleP=handleP;
		this.socket=socket;
		units=new LinkedList<TransmissionUnit>();
	}
	//*******************************************************************************************
	@Override
	public void run()
	{
		byte[] buf=new byte[Common.DEFAULT_MTU];
		try {
			int n;
			while((n=socket.getInputStream().read(buf))>=0){
				synchronized(units){
					units.add(new TransmissionUnit(Arrays.copyOf(buf, n), true, false, false));
					while(units.size()>=MAX_UNITS && !socket.isClosed())
						units.wait(100);
				}
			}
		} catch (IOException | InterruptedException e) {
			// A closed or broken socket ends the stream like an orderly end.
		}
		synchronized(units){
			readEnded=true;
			units.add(new TransmissionUnit(new byte[0], true, true, false));
			if(writeEnded) closeL();
		}
	}
	//*******************************************************************************************
	@Override
	public void closeRead() {
		try {
			socket.shutdownInput();
		} catch (IOException e) {
			// already closed
		}
	}
	//*******************************************************************************************
	@Override
	public void closeWrite() {
		try {
			socket.shutdownOutput();
		} catch (IOException e) {
			// already closed
		}
		synchronized(units){
			writeEnded=true;
			units.add(new TransmissionUnit(new byte[0], true, false, true));
			if(readEnded) closeL();
		}
	}
	//*******************************************************************************************
	@Override
	public TransmissionUnit receiveIncoming() {
		synchronized(units){
			units.notify();
			return units.poll();
		}
	}
	//*******************************************************************************************
	@Override
	public void sendPacket(byte[] packet) {
		if(packet==null || packet.length==0)
			return;
		try {
			socket.getOutputStream().write(packet);
		} catch (IOException e) {
			Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_DEBUG1, "TCP write failed: "+e.getMessage());
			closeL();
		}
	}
	//*******************************************************************************************
	@Override
	public void close(short clientId, String tunnel) {
		closeL();
		Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_INFO, "CLOSE TCP connection ("+tunnel+" ID:"+(clientId & 0xff)+").");
	}
	//*******************************************************************************************
	@Override
	public void closeL() {
		try {
			socket.close();
		} catch (IOException e) {
			Log.get().exception(handleP.pc.peer, handleP.pc.group, Log.LEVEL_ERROR, e);
		}
	}
	//*******************************************************************************************
	@Override
	public int getTunnel() {
		// Like the other communicators, no tunnel id of its own.
		return 1000000;
	}
	//*******************************************************************************************
}

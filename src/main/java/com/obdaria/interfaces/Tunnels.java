/*
 * Tracks tunnels as a map from small integer ids to comma-separated tunnel strings and assigns ids
 * to them. putTunnel and putTunnels turn peer tunnel strings into local strings, store them under
 * free ids and ask the packet handler to request the remote side. processTunnel then acts on a
 * stored tunnel: for an "ltcp" type it starts a listening thread that hands each accepted socket
 * to the handler, and for the other listed types it registers the connection directly. Listening
 * threads are kept in a list so closeAll can stop them.
 */
package com.obdaria.interfaces;

import com.obdaria.common.Common;
import com.obdaria.common.Log;
import com.obdaria.packets.HandlePackets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class Tunnels
{
	//*******************************************************************************************
	public HashMap<Integer,String> tunnels;
	public int tunnelIndex;
	HandlePackets handle;
	String[] local_tun,remote_tun;
	public class TCPlisteningThread implements ListeningThread{
		//--------------------------------------
		volatile ServerSocket serverSocket;
		int tunnel;
		int port;
		InetAddress addr;
		/**
		 * A backlog of 0 makes ServerSocket use its implementation default.
		 */
		int backlog=0;
		/**
		 * Volatile because closeL runs on another thread than run.
		 */
		volatile boolean peerClose;
		//--------------------------------------	
		public TCPlisteningThread(int t)
		{
			serverSocket = null;
			peerClose=false;
			tunnel = t;
			String[] parms=getTunnelParams(t);
			String ad="0.0.0.0";
			if (parms.length>2) ad=parms[2];
			try {
				// If the name cannot be resolved, addr stays null and run fails before binding.
				addr=InetAddress.getByName(ad);
				port=Integer.parseInt(parms[1]);
			} catch (UnknownHostException e) {
				Log.get().exception(handle.pc.peer, handle.pc.group, Log.LEVEL_ERROR, e);
			}
		}
		//*******************************************************************************************
		@Override
		public void run() {
			try {
				// An unresolved bind address must not fall back to all interfaces.
				if(addr==null) throw new UnknownHostException();
				serverSocket  = new ServerSocket(port,backlog,addr);
				// closeL may have run before the socket existed.
				if(peerClose) serverSocket.close();
				Log.get().println(handle.pc.peer,handle.pc.group,Log.LEVEL_INFO, "OPEN TCP Listening port "+port);
				// Each accepted socket gets Nagle disabled and a send buffer of one default MTU
				// before the handler takes it under this tunnel's id.
				while(handle.peersActivity){
					Socket clientSocket = serverSocket.accept();
					clientSocket.setTcpNoDelay(true);
					clientSocket.setSendBufferSize(Common.DEFAULT_MTU);
					handle.addconnection(tunnel, clientSocket);
				}
			} catch (IOException e) {
				// The loop ends through an exception, including the one accept throws when closeL
				// closes the socket. The id is then dropped from the map, and peerClose decides
				// whether this is logged as a failure or as a close.
				tunnels.remove(tunnel);
				if (!peerClose)
					Log.get().println(handle.pc.peer,handle.pc.group,Log.LEVEL_WARN, "FAIL to listen TCP port "+port);
				else Log.get().println(handle.pc.peer,handle.pc.group,Log.LEVEL_INFO, "CLOSE TCP port "+port);
				
			} finally {
				// The port is released however the loop ends.
				closeL();
			}
		}
		//*******************************************************************************************
		@Override
		public void closeL()  {
			// Set before closing, so run's catch block sees the close as intended.
			peerClose=true;
			if(serverSocket!=null)
				try {
					serverSocket.close();
				} catch (IOException e) {
					Log.get().exception(handle.pc.peer, handle.pc.group, Log.LEVEL_ERROR, e);
				}
		}
		//*******************************************************************************************
		@Override
		public int getTunnel() {
			return tunnel;
		}
		//*******************************************************************************************

	}
	/**
	 * Holds every started listener until closeAll closes and removes it.
	 */
	public ArrayList<ListeningThread> listeningThreads;
	//*******************************************************************************************
	public Tunnels(HandlePackets handle)
	{
		tunnels=new HashMap<Integer,String>();
		this.handle=handle;
		listeningThreads=new ArrayList<ListeningThread>();
		tunnelIndex=0;
	}
	//*******************************************************************************************
	private String[] getLocalTunnels() 
	{
		String[] remoteTunnels=Common.getPeerTunnels(handle.pc.group, handle.pc.peer);
		if(remoteTunnels==null||remoteTunnels.length==0) return null;
		String[] localTunnels=new String[remoteTunnels.length];
		for(int i=0;i<remoteTunnels.length;i++)
			localTunnels[i]=getLocalTunnel(remoteTunnels[i]);
		return localTunnels;

	}
	//*******************************************************************************************
	private String getLocalTunnel(String tstring) 
	{
		String localTunnel="invalid";
		// Everything from the last ",@" onward is dropped first.
		if(tstring.contains(",@"))
			tstring=tstring.substring(0,tstring.lastIndexOf(",@"));
		// Example: "tcp,8080>tcp,host,22" splits into two parts and gives "ltcp,8080". A string
		// with one "<" keeps its first part without the "l" prefix. A string with any other shape
		// gives "invalid".
		String[] div=tstring.split(">");
		if(div.length<2){
			div=tstring.split("<");
			if(div.length==2)localTunnel=div[0];
		}else if(div.length==2){
			localTunnel="l"+div[0];
		}
		return localTunnel;
	}
	//*******************************************************************************************
	public int getTunnelIndex()
	{
		// Searches upward from the saved start for an id with no entry. For example, with
		// tunnelIndex 31 and id 31 free, it returns 31 and the next search restarts at 0. The
		// search does not wrap within a call, so it returns -1 when every id from the start to 255
		// is taken.
		for(int i=tunnelIndex;i<256;i++){
			if (tunnels.get(i)==null){
				tunnelIndex=i+1;
				if (tunnelIndex>31) tunnelIndex=0;
				return i;
			}
		}
		return -1;
	}
	//*******************************************************************************************
	private void addTunnels()
	{
		// Local and remote entries are paired by position, so both arrays must exist and have
		// equal length.
		if(local_tun==null||remote_tun==null) return;
		if(local_tun.length!=remote_tun.length) return;
		for(int i=0;i<local_tun.length;i++){
			int ind=getTunnelIndex();
			if(ind!=-1)
			{
				tunnels.put(ind, local_tun[i]);
				try {
					handle.addTunnelRequest(ind,remote_tun[i]);
				} catch (SocketException | UnknownHostException e) {
					e.printStackTrace();
				}
			}
		}
	}
	//*******************************************************************************************	
	public void putTunnel(String remoteTun)
	{
		// Reuses the shared arrays, so each call replaces whatever the previous put left there.
		local_tun=new String[1]; local_tun[0]=getLocalTunnel(remoteTun);
		remote_tun=new String[1]; remote_tun[0]=handle.getRemoteTunnel(remoteTun);
		addTunnels();		
	}
	//*******************************************************************************************	
	public void putTunnels()
	{
		local_tun=getLocalTunnels(); remote_tun=handle.getRemoteTunnels();
		addTunnels();
	}
	//*******************************************************************************************
	public synchronized void closeAll()
	{
		// Walks backward so removing an entry does not shift entries not yet visited.
		for(int i=listeningThreads.size()-1;i>=0;i--) {
			listeningThreads.get(i).closeL();
			listeningThreads.remove(i);
		}
	}
	//*******************************************************************************************
	public synchronized void processTunnel(int tunnel,String addr) 
	{
		Log.get().println(handle.pc.peer,handle.pc.group,Log.LEVEL_DEBUG1, "Process tunnel id="+tunnel+" > "+addr);
		int in=addr.indexOf(",");
		// The type is the text before the first comma. An address with no comma, an empty type or
		// an unlisted type is ignored.
		if(in>0)
		{
			String tunType=addr.substring(0,in);
			if(tunType.equals("ltcp")){
				TCPlisteningThread serv=new TCPlisteningThread(tunnel);
				listeningThreads.add(serv);
				new Thread(serv,"TCPlistening").start();
			}else if (tunType.equals("ludp")||tunType.equals("lrs232")||tunType.equals("laudio")||tunType.equals("ltst")||tunType.equals("lfile")||tunType.equals("lflist"))
				try {
					handle.addconnection(tunnel,null);
				} catch (SocketException | UnknownHostException e) {
					Log.get().exception(handle.pc.peer, handle.pc.group, Log.LEVEL_ERROR, e);	
				}
		}
	}
	//*******************************************************************************************
	public synchronized String getTunnelString(int tunnel) {
		 // The id is taken from bits 8 and up, so 0x0305 looks up tunnel 3; a leading "l" is
		 // removed from the result.
		 String ret=tunnels.get(tunnel>>>8);
		 if (ret.indexOf("l")==0){
			 return ret.substring(1);
		 }
		return ret;
	}
	//*******************************************************************************************
	public synchronized void removeTunnel(int tunnel) {
		tunnels.remove(tunnel>>>8);
	}
	//*******************************************************************************************
	public String[] getTunnelParams(int tunnel) 
	{
		String tstring= tunnels.get(tunnel);
		if(tstring==null) return null;
		Log.get().println(handle.pc.peer,handle.pc.group,Log.LEVEL_DEBUG1, "Get tunnel params id="+tunnel+" > "+tstring);
		// The "l" marker is stripped so that field 0 is the bare type and field 1 the port.
		if(tstring.indexOf("l")==0) tstring=tstring.substring(1);
		return tstring.split(",");
	}
	
	//*******************************************************************************************
}

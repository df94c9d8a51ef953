/*
 * Multiplexes one peer link. It queues control packets (echo probes, tunnel offers and connection
 * requests), pulls data packets from per-client Connections, and decodes each incoming packet
 * either to answer a control message or to feed the matching Connections. The transport drives it
 * by calling update(), which sends at most one packet per call, and handOutCollectedMessages() for
 * each received datagram. Outgoing priority is fixed: queued replies and echo requests come first,
 * then due tunnel requests, then due connection requests, then data taken round-robin. Challenge
 * ids carry the tunnel id above 12 random low bits, which is how an accepted connection finds its
 * tunnel parameters.
 */
package com.obdaria.packets;

import com.obdaria.common.Common;
import com.obdaria.common.Log;
import com.obdaria.common.Peer_Connection;
import com.obdaria.interfaces.AudioPortCommunicator;
import com.obdaria.interfaces.FileListCommunicator;
import com.obdaria.interfaces.PortCommunicator;
import com.obdaria.interfaces.TCPPortCommunicator;
import com.obdaria.interfaces.TestPortCommunicator;
import com.obdaria.interfaces.Tunnels;
import com.obdaria.interfaces.UDPPortCommunicator;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Random;

public class HandlePackets
{
	/**
	 * The retry count returned by a pending request is compared for equality with this value; when
	 * it is reached, the request is dropped instead of sent.
	 */
	public final static int MAX_CONNECTION_RETRIES = 20;
	/**
	 * Passed to hasBeenRequested to decide when a pending tunnel or connection request is due to
	 * be sent again.
	 */
	public final static int REASK_TIMEOUT = 3000;

	
	private Transport transport = null;
	/**
	 * Set to true by the tcp, tst, udp and flist setups and copied into pc.hasSlidingWindow; audio
	 * setups copy it without setting it, so they take whatever an earlier setup left.
	 */
	private boolean needSlidingWindow = false;
	
	/**
	 * Client ids queued by removeClientReq; update() drains at most one per call.
	 */
	private final LinkedList<Short> clientsToBeRemoved = new LinkedList<Short>();
	/**
	 * Active Connections keyed by the 16-bit client id that the accepting side chose.
	 */
	public final HashMap<Short, Connections> connections = new HashMap<Short, Connections>();
	public volatile boolean peersActivity = false;
	/**
	 * Raised while connections is being iterated in closeAll and getNextDataPacket; update()
	 * postpones queued client removals while it is set.
	 */
	private boolean connectionsBlocked = false;
	public int full_cnt_tx = 30;
	public int full_cnt_rx = 30;
	public HashMap<Integer, InetSocketAddress> ecoSendArr = new HashMap<Integer, InetSocketAddress>();
	public int minDelay = 99999999;
	public int noOpTx=0;
	public int noOpRx=0;
	public Peer_Connection pc;
	public boolean outgoing;
	public Tunnels tunns;
	/**
	 * Connection requests awaiting an accepted answer, matched by challenge id.
	 */
	private final LinkedList<PendingConnection> pendingConnections;
	/**
	 * Tunnel offers awaiting a type 6 or 16 answer, matched by challenge id.
	 */
	private final LinkedList<PendingTunnel> pendingTunnels;
	/**
	 * Ready packets (replies and echo probes) that update() sends before anything else.
	 */
	private final LinkedList<PeerPacket> pendingPacketsToSend;
	
	/**
	 * SecureRandom supplies the random low bits of challenge ids and the random start of the
	 * client-id search.
	 */
	private Random rand;
	/**
	 * Round-robin cursor into connections for getNextDataPacket; it is reset to 0 when the map has
	 * shrunk below it.
	 */
	private int nextConnectionUse;
	
	public HandlePackets(Peer_Connection pc, boolean outgoing) throws IOException
	{
		this.ecoSendArr.clear();
		this.pc = pc;
		this.outgoing = outgoing;
		this.tunns = new Tunnels(this);
		this.pendingConnections = new LinkedList<PendingConnection>();
		this.pendingTunnels = new LinkedList<PendingTunnel>();
		this.pendingPacketsToSend = new LinkedList<PeerPacket>();
		this.rand = new SecureRandom();
		this.nextConnectionUse = 0; 
	}
	
		
	/**
	 * Only closes when start() has supplied a transport, so stopping a handler that was never
	 * started does nothing.
	 */
	public void stop() {
		if(this.transport != null)
			this.closeAll();
	}
	/**
	 * Until this is called, update() returns false and nothing is sent.
	 */
	public void start(Transport transport) {
		this.transport = transport;
	}
	
	/**
	 * Example: tunnelId 3 with random bits 0x2a5 gives 0x32a5 (12965), and 12965 >>> 12 gives back
	 * 3. The low 12 bits of tunnelId << 12 are zero, so the addition never carries into the tunnel
	 * part.
	 */
	public int makeChallengeId(int tunnelId) { 
		/* the tunnel id is kept in the bits above the lower 12 random bits */
		return (this.rand.nextInt() & 0xfff) + (tunnelId << 12);
}
	
	/**
	 * Queues a connection request for tunnelId and keeps the local socket with it. update() sends
	 * and resends the request, and when the peer's accepted packet carries the same challenge id,
	 * that socket is wrapped in a TCPPortCommunicator.
	 */
	public void addconnection(int tunnelId, Socket socket)
			throws SocketException, UnknownHostException {
		ConnectionRequestPeerPacket packet = new ConnectionRequestPeerPacket(
				tunnelId, makeChallengeId(tunnelId), this.transport.getDropTime(),
				0, (short) 0);

		PendingConnection pendingConnection = new PendingConnection(packet, socket, tunnelId);

		synchronized (this.pendingConnections) {
			this.pendingConnections.add(pendingConnection);
		}
	}
	
	/**
	 * Echo probes use tunnel 0 in their challenge id and go into the highest-priority queue.
	 * update() stamps the current time just before encoding, so the measured delay excludes the
	 * time spent waiting in the queue.
	 */
	public void addEchoRequest(int msgLen)
			throws SocketException, UnknownHostException {
		
			int chlId = makeChallengeId(0);
			ConnectionEchoRequestPacket packet = new ConnectionEchoRequestPacket(
					chlId, msgLen);	

			synchronized (this.pendingPacketsToSend) {
				this.pendingPacketsToSend.add(packet);
			
			
		}
	}
	
	/**
	 * The caller chooses the challenge id. The peer answers with type 6 or 16 carrying that id,
	 * and that answer is how the entry in pendingTunnels is found and removed.
	 */
	public void addTunnelRequest(int chlId, String tunnel) throws SocketException, UnknownHostException 
	{
		ConnectionTunnelSendRequestPacket packet = new ConnectionTunnelSendRequestPacket(chlId, tunnel);
		synchronized(this.pendingTunnels){
			pendingTunnels.add(new PendingTunnel(packet));
		}
	}

	/**
	 * Returns null rather than an empty array when the peer has no configured tunnels; otherwise
	 * each entry is converted by getRemoteTunnel, keeping the order.
	 */
	public String[] getRemoteTunnels()
	{
		String []tunnels = Common.getPeerTunnels(pc.group, pc.peer);
		if(tunnels == null || tunnels.length == 0)
			return null;
		String []rTunn = new String[tunnels.length];
		
		for(int i=0;i<tunnels.length;i++){
			rTunn[i] = getRemoteTunnel(tunnels[i]);
		}
		
		return rTunn;
	}
	
	public String getRemoteTunnel(String tun)
	{
		System.out.println(tun);
		String app = null;
		// The app name is taken after the last "@", and the tunnel text is cut before the last
		// ",@".
		if(tun.contains(",@"))
		{
			app = tun.substring(tun.lastIndexOf("@") + 1);
			tun = tun.substring(0, tun.lastIndexOf(",@"));
		}
		// save the application to start when tunnel is set
		String name = tun.contains(">")
		|| (tun.contains("<")) ? tun.contains(">") ? tun.substring(0,
				tun.indexOf(">")) : tun.contains("<")
				&& !tun.contains(">") ? tun.substring(0, tun.indexOf("<"))
				: "" : "";
		
		Common.applications.put(name, app);		
		
		// A '>' split into exactly two parts gives the remote part as it is. Otherwise, a '<'
		// split into two parts gives it with an "l" prefix. More parts on either split give
		// "invalid".
		String[] tt = tun.split(">");
		String val = "invalid";
		if(tt.length < 2){
			tt = tun.split("<");
			if(tt.length == 2){
				val = 'l' + tt[1];
			}
		}else if(tt.length == 2){
			val = tt[1];
		}
		
		return val;
	}
	
	/**
	 * Closes the tunnels first, then closes every connection under the connections lock, leaving
	 * the map empty; the blocked flag is cleared only after the lock is released.
	 */
	public synchronized void closeAll()
	{
		this.tunns.closeAll();
		
		synchronized(this.connections)
		{
			this.connectionsBlocked = true;
			
			Iterator<Entry<Short,Connections>> i = this.connections.entrySet().iterator();
			while(i.hasNext())
			{
				Entry<Short,Connections> e = i.next();
				if(e.getValue() != null)
					e.getValue().close();
				i.remove();
			}
		}
		this.connectionsBlocked = false;
	}
	
	/**
	 * Only queues the id; the Connections is closed and its tunnel removed later, inside update().
	 */
	public void removeClientReq(short cid)
	{
		synchronized(this.clientsToBeRemoved)
		{
			this.clientsToBeRemoved.add(cid);
		}
	}

	/**
	 * Sends at most one packet per call and returns whether it sent one, so the caller can tell an
	 * idle round from a busy one.
	 */
	public boolean update() throws Exception
	{
		if(this.transport == null)
			return false;
			
		synchronized(this.clientsToBeRemoved)
		{
			// Removes only one client per call. While connectionsBlocked is set, the removal is
			// skipped and the id stays queued for a later call.
			if(!this.clientsToBeRemoved.isEmpty() && !this.connectionsBlocked)
			{
				synchronized(this.connections){
					short currentClientID = this.clientsToBeRemoved.remove();
					Connections ste = this.connections.remove(currentClientID);
					if(ste != null)
						ste.close();
					this.tunns.removeTunnel(currentClientID);
				}
			}
		}
		
		PeerPacket packet = null;
		
		/* highest priority */
		synchronized(this.pendingPacketsToSend)
		{
			if(!this.pendingPacketsToSend.isEmpty())
				packet = this.pendingPacketsToSend.remove();
		}
	
		// Fallback chain: tunnel offers, then connection requests, then data, each tried only when
		// the one before yields nothing.
		if(packet == null)
		{
			packet = this.getNextPendingTunnelPacket();
			if(packet == null)
			{
				packet = this.getNextPendingConnectionPacket();
				// Data is pulled here only when this side is outgoing or the peer has no sliding
				// window. The opposite case, incoming with a sliding window, is exactly the
				// condition in handOutCollectedMessages, so each Connections is polled by only one
				// of the two paths.
				if(outgoing | !pc.hasSlidingWindow){
					if (packet == null) {
						packet = this.getNextDataPacket();
					}
				}
			}
		}
		
		if(packet == null)
			return false;
		// Echo requests (special type 2) get their send time here, at the last moment, rather than
		// when they were queued.
		if(packet.isSpecial()){
			// echo request
			if(((SpecialPeerPacket) packet).getType() == 2)
				((ConnectionEchoRequestPacket)packet).setCurrentTime();
		}
			
		
		// The checksum is computed after any last change such as the echo timestamp, so it covers
		// the final contents.
		packet.updateChecksum();
		Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_DEBUG2, "Sent: " + packet);
		this.transport.sendPacket(packet.encodePacket());
		return true;
	}

	/**
	 * Visits connections from the cursor toward the end of the map's iteration order and stops at
	 * the first non-null packet. Example with 3 connections and cursor 1: index 1 is polled and
	 * the cursor becomes 2; if it has nothing, index 2 is polled and the cursor wraps to 0; if
	 * that is empty too, null is returned. An empty map skips the loop, so the modulo never
	 * divides by zero.
	 */
	private PeerPacket getNextDataPacket() throws IOException
	{
		PeerPacket packet = null;
		
		synchronized(this.connections)
		{
			this.connectionsBlocked = true;
			int index = 0;
			int size = this.connections.size();
			Iterator<Connections> i = this.connections.values().iterator();
			
			while(i.hasNext())
			{
				Connections ste = i.next();
				// Guards against a cursor left past the end after the map has shrunk.
				if(this.nextConnectionUse > size - 1){
					this.nextConnectionUse = 0;	
				}
				if(index++ == this.nextConnectionUse){
					this.nextConnectionUse = (this.nextConnectionUse + 1) % (size);
					packet = (PeerPacket)ste.update();
					// The timeout check runs even when a packet was produced, so a connection can
					// deliver its last packet and be removed in the same visit.
					if(this.timeoutConnection(ste))
						i.remove();
					
					if(packet != null)
						break;
				}
			}
		}
		
		this.connectionsBlocked = false;
		return packet;
	}
	
	/**
	 * Returns the request of the first pending connection that is due; requests not yet due are
	 * skipped. A request whose retry count reaches MAX_CONNECTION_RETRIES is cancelled and removed
	 * instead, and the scan moves on to the next one.
	 */
	private PeerPacket getNextPendingConnectionPacket()
	{
		synchronized(this.pendingConnections)
		{
			Iterator<PendingConnection> i = this.pendingConnections.iterator();
			while(i.hasNext())
			{
				PendingConnection pendingConnection = i.next();
				
				if(pendingConnection.hasBeenRequested(REASK_TIMEOUT))
				{
					if(pendingConnection.increaseRetries() != HandlePackets.MAX_CONNECTION_RETRIES)
						return pendingConnection.getRequestForSending();
					else
					{
						Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_WARN, "TIMEOUT - connection request cancelled!");
						pendingConnection.cancel();
						i.remove();
					}
				}
			}

			return null;
		}
	}
	
	/**
	 * Follows the same rule as getNextPendingConnectionPacket, except that an expired tunnel offer
	 * is only removed, with no cancel call.
	 */
	private PeerPacket getNextPendingTunnelPacket()
	{
		synchronized(this.pendingTunnels)
		{
			Iterator<PendingTunnel> it = this.pendingTunnels.iterator();			
			while(it.hasNext())
			{
				PendingTunnel pt = it.next();
			
				if(pt.hasBeenRequested(REASK_TIMEOUT))
				{
					if(pt.increaseRetries() != HandlePackets.MAX_CONNECTION_RETRIES)
						return pt.getRequestForSending();
					else
					{
						Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_WARN, "TIMEOUT - Tunnel request cancelled!");
						it.remove();
					}
				}
			}

			return null;
		}
	}

	
	
	/* receiving from transport queue */
	public void handOutCollectedMessages(byte[] data) throws Exception
	{	
		// Packets with a bad checksum are dropped without any answer.
		PeerPacket p = PeerPacket.decodeClientPacket(data);	
		if(!p.isChecksumValid()) 
			return;
		
		Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_DEBUG2, "Received: " + p.toString());
		
		PeerPacket response = null;
		
		// A special packet yields at most one reply, which is queued for update() unless the
		// handler has already sent it directly.
		if(p.isSpecial()){
			/* handle packet */
			response = this.handleSpecialPacket((SpecialPeerPacket) p);
		}else{
			Connections ste = this.getClient(p.getClientID());
			// Data for an unknown client id is answered with a close packet, so the peer drops its
			// side of that client.
			if(ste == null){
				Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_DEBUG1, "Message from unknown client! ClientID: " + (p.getClientID() & 0xffff));
				response = new ConnectionClosedPeerPacket(p.getClientID());
			}
			else{
				ste.udpPacketReceived(p);
				// This is the complement of the data-polling condition in update(): on the
				// incoming side with a sliding window, the connection's next packet is sent at
				// once, bypassing all queues.
				if(!outgoing & pc.hasSlidingWindow){
					response =	(PeerPacket)ste.update();
				}
				if(response != null)
				{
					// answer directly instead of queueing
					response.updateChecksum();
					Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_DEBUG2, "Sent: " + response);
					this.transport.sendPacket(response.encodePacket());
					return;
				}
			}
		}
		
		if(response != null)
		{
			synchronized(this.pendingPacketsToSend){
				this.pendingPacketsToSend.add(response);
			}
		}
	}
	/**
	 * Passes 44000 to hasTimedOut. A timed-out connection is logged as CLOSE if it has sent a
	 * close packet and as TIMEOUT otherwise, then closed. The log shows only the low byte of the
	 * client id, and the caller removes the entry when true is returned.
	 */
	private boolean timeoutConnection(Connections ste)
	{
		if(ste.hasTimedOut(44000))
		{
			if(ste.hasSentConnectionClosed())
				Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_INFO, "CLOSE connection (" + this.tunns.getTunnelString(ste.getClientId()) + " ID:" + (ste.getClientId() & 0xff) + ").");
			else
				Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_WARN, "TIMEOUT connection (" + this.tunns.getTunnelString(ste.getClientId()) + " ID:" + (ste.getClientId() & 0xff) + ").");
			ste.close();
		
			return true;
		}
		
		return false;
	}
	
	private Connections getClient(short clientID)
	{
		synchronized(this.connections){
			return this.connections.get(clientID);
		}
	}
	private Connections removeClient(short clientID)
	{
		synchronized(this.connections){
			return this.connections.remove(clientID);
		}
	}
	
	/**
	 * Searches for a free id starting at portGroup * 256 plus a random 0..255 and tries the 256
	 * ids of that group in turn, so the id keeps its tunnel in the bits above the low 8. Example:
	 * portGroup 2 with random 10 tries 522 through 767, then 512 through 521. The cast to short
	 * wraps ids above 32767 to negative values, and an exception is thrown when all 256 are taken.
	 */
	private short getOpenClientId(int portGroup) throws Exception
	{
		int base = this.rand.nextInt(256);
	
		for(int i=0;i<256;i++)
		{
			short val = (short)(portGroup * 256 + (base + i) % 256);
			if(this.getClient(val) == null)
				return val;
		}
		
		throw new Exception("No Open Client Slots!?");
	}
	
	/**
	 * Handles one control packet by its type and returns a reply for the queue, or null. Echo
	 * requests are answered directly, and unknown types throw ProtocolException.
	 */
	private PeerPacket handleSpecialPacket(SpecialPeerPacket p) throws Exception
	{   
		switch(p.getType())
		{
		// Accepting side of a tunnel offer: if the restrictions check passes, the tunnel is stored
		// under its challenge id and set up, and the answer is 6; otherwise the answer is 16.
		case 4: // tunnel request
			// see if we accept the tunnel entry from peer
			ConnectionTunnelSendRequestPacket ctsrp = (ConnectionTunnelSendRequestPacket)p;
			int chlId = ctsrp.getChallengeId();
			byte answer;
			String tunn = ctsrp.getTunnel();
			if(Common.checkRestrictions(tunn, this.pc.group, this.pc.peer))
			{
				Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_INFO, "ACCEPT TUNNEL: " + tunn);
				answer = 6; // application for the tunnel will be run
				this.tunns.tunnels.put(chlId, tunn);
				this.tunns.processTunnel(chlId, tunn);
			}else{
				Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_WARN, "REJECT TUNNEL: " + tunn);
				answer = 16;
			}
	
			return new ConnectionTunnelSendAnswerPacket(
										ctsrp.getChallengeId(),
										answer);
		// Offering side: the tunnel stored under the challenge id is set up, then the matching
		// pending offer is removed so it is not resent. requireNonNull makes a missing entry throw
		// instead of passing null on.
		case 6: // tunnel accepted
			// remove from pending and set in the active list
			chlId = ((ConnectionTunnelSendAnswerPacket)p).getChallengeId();
			// in case the peer has set that tunnel
			this.tunns.processTunnel(chlId, Objects.requireNonNull(this.tunns.tunnels.get(chlId)));
			synchronized(this.pendingTunnels){
				Iterator<PendingTunnel> it = this.pendingTunnels.iterator();		
				
				while(it.hasNext()){
					PendingTunnel pt = it.next();
					if(pt.getChallengeId() == chlId){
						// replaceFirst drops the first "l" of the stored tunnel string before it
						// is logged and used as the key into Common.applications.
						String currentName = Objects.requireNonNull(this.tunns.tunnels.get(chlId)).replaceFirst("l", "");
						Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_INFO, "SET TUNNEL: " + currentName);
						String app = Common.applications.get(currentName);
						// A RUN line is logged only when an application was recorded for this
						// tunnel name.
						if(app != null)
							Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_RUN, "RUN," + app);
							
						it.remove();
						break;
					}
				}
			}
			return null;
			
		// On rejection, the matching pending offer is only logged and removed.
		case 16: // tunnel rejected
			chlId = ((ConnectionTunnelSendAnswerPacket)p).getChallengeId();
			synchronized(this.pendingTunnels){
				Iterator<PendingTunnel> it = this.pendingTunnels.iterator();
				
				while(it.hasNext()){
					if(it.next().getChallengeId() == chlId){
						Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_WARN, "REJECTED TUNNEL: " + this.tunns.tunnels.get(chlId).replaceFirst("l", ""));
						it.remove();
						break;
					}
				}
			}
			return null;
			
        // The reply echoes the probe's challenge id, time, length and option, and it goes straight
        // to the transport, skipping the queue so waiting packets do not stretch the round trip.
        case 2: // echo request
            ConnectionEchoRequestPacket requestPacket = (ConnectionEchoRequestPacket) p;
            
            ConnectionEchoAcceptedPacket responsePacket = new ConnectionEchoAcceptedPacket(requestPacket.getChallengeId(), requestPacket.getTime(),
                    requestPacket.getMessageLength(),requestPacket.getOpt());
             
            responsePacket.updateChecksum();
            
            if(this.transport != null)
            	this.transport.sendPacket(responsePacket.encodePacket());
        	
            return null; 
            
        // The echoed challenge id and original send time are handed to transport.handleEcho.
        case 3: // echo accepted
        	ConnectionEchoAcceptedPacket reponsePacket = (ConnectionEchoAcceptedPacket) p;
            
            this.transport.handleEcho(reponsePacket.getChallengeId(), reponsePacket.getTime());  	
        	return null;
        	
		// Runs on its own thread because ConnectionRequest may connect a TCP socket and build
		// communicators, which would otherwise block packet handling; its accepted answer is
		// queued later.
		case 0: // connection request
			new Thread(new ConnectionRequest(this, (ConnectionRequestPeerPacket)p), "ConnectionRequestThread").start();
			return null;
				
		// Requesting side: the pending request with the same challenge id is removed. An answer
		// for a request that was already cancelled finds nothing and is ignored.
		case 5: // connection accepted
			ConnectionAcceptedPeerPacket crapp = (ConnectionAcceptedPeerPacket)p;
			PendingConnection pendingConnection = null;
			synchronized(this.pendingConnections)
			{
				Iterator<PendingConnection> it = this.pendingConnections.iterator();
				while(it.hasNext())
				{
					PendingConnection tmpPendingConnection = it.next();
					if(tmpPendingConnection.getChallengeId() == crapp.getChallengeId())
					{
						pendingConnection = tmpPendingConnection;
						it.remove();
						break;
					}
				}
			}
			
			if(pendingConnection == null)
				return null;
			
			// Recovers the tunnel id from the challenge id; for example, 12965 gives tunnel 3.
			int tunnelId = pendingConnection.getChallengeId() >>> 12;
			String params[] = this.tunns.getTunnelParams(tunnelId);
		
			if(params == null || params.length < 1)
				return null;
		
			Connections cl = null;
			PortCommunicator listeningThread = null;
			
			
			// params[0] names the connection type. Each branch builds the local communicator and a
			// Connections keyed by the client id that the peer allocated.
			switch (params[0]){
				case "tcp":{
					this.needSlidingWindow = true;
					this.pc.hasSlidingWindow = this.needSlidingWindow;
					// Wraps the socket kept since addconnection. Unlike the other types, this
					// communicator is started after makeConnection and is not added to
					// tunns.listeningThreads.
					listeningThread = new TCPPortCommunicator(this, pendingConnection.getSocket());
					cl = this.transport.makeConnection(crapp.getClientID(), new PacketConverter(), listeningThread, this.outgoing, this.tunns.getTunnelString(crapp.getClientID()));
					listeningThread.start();
					
					Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_INFO, "TCP Connection established (" + this.tunns.getTunnelString(crapp.getClientID()) + " ID:" + (crapp.getClientID() & 0xff) + ").");
					break;
				}
				case "tst":{
					this.needSlidingWindow = true;
					this.pc.hasSlidingWindow = this.needSlidingWindow;
					
					try
					{
						// The payload size comes from params[1] when it is given, otherwise 1400.
						int maxValue = (params.length > 1)?Integer.parseInt(params[1]):1400;
						// The anonymous subclass only logs on close.
						listeningThread = new TestPortCommunicator(this, maxValue, 1500, transport.getDropTime(), true){
							@Override
							public void close(short cliendID, String tunnel)
							{
								Log.get().println(HandlePackets.this.pc.peer, HandlePackets.this.pc.group, Log.LEVEL_INFO, "CLOSE TEST connection (" + tunnel + " ID:" + (cliendID & 0xff) + ").");
							}
						};
					}
					catch (NumberFormatException e)
					{
						Log.get().exception(this.pc.peer, this.pc.group, Log.LEVEL_ERROR, e);
						return null;
					}
					tunns.listeningThreads.add(listeningThread);
					listeningThread.start();
					
					cl = this.transport.makeConnection(crapp.getClientID(), new PacketConverter(), listeningThread, this.outgoing, this.tunns.getTunnelString(crapp.getClientID()));
					Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_INFO, "TEST Connection established (" + this.tunns.getTunnelString(crapp.getClientID()) + " ID:" + (crapp.getClientID() & 0xff) + ").");
					break;
				}	
				case "udp":{
					this.needSlidingWindow = true;
					this.pc.hasSlidingWindow = this.needSlidingWindow;
					
					String ip = (params.length > 2)?params[2]:"0.0.0.0";
					try
					{
						listeningThread = new UDPPortCommunicator(this, new DatagramSocket(Integer.parseInt(params[1]), InetAddress.getByName(ip)), 1500, transport.getDropTime(), true){
							@Override
							public void close(short cliendID, String tunnel)
							{
								Log.get().println(HandlePackets.this.pc.peer, HandlePackets.this.pc.group, Log.LEVEL_INFO, "CLOSE UDP connection (" + tunnel + " ID:" + (cliendID & 0xff) + ").");
							}
						};
					}
					catch (NumberFormatException | SocketException | UnknownHostException e)
					{
						Log.get().exception(this.pc.peer, this.pc.group, Log.LEVEL_ERROR, e);
						return null;
					}
					tunns.listeningThreads.add(listeningThread);
					listeningThread.start();
					
					cl = this.transport.makeConnection(crapp.getClientID(), new PacketConverter(), listeningThread, this.outgoing, this.tunns.getTunnelString(crapp.getClientID()));
					
					Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_INFO, "UDP Connection established (" + this.tunns.getTunnelString(crapp.getClientID()) + " ID:" + (crapp.getClientID() & 0xff) + ").");
					break;
				}
				case "audio":{
					  
					
					// The requesting side uses ringing(false); the accepting side in
					// ConnectionRequest uses ringing(true).
					listeningThread = new AudioPortCommunicator(this, true, params);
					
					
					tunns.listeningThreads.add(listeningThread);
					listeningThread.start();
					
					((AudioPortCommunicator)listeningThread).ringing(false);					
					// Audio does not set needSlidingWindow; it only copies the current value.
					this.pc.hasSlidingWindow = this.needSlidingWindow;
					
					cl = this.transport.makeConnection(crapp.getClientID(), new PacketConverter(), listeningThread, this.outgoing, this.tunns.getTunnelString(crapp.getClientID()));
					
					Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_INFO, "AUDIO Connection established (" + this.tunns.getTunnelString(crapp.getClientID()) + " ID:" + (crapp.getClientID() & 0xff) + ").");
					break;
				}
				// For rs232, and for any type not listed, cl stays null and the peer is told to
				// close its end.
				case "rs232":{
					Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_WARN, "Connection is not suported ");
					break;
				}
				case "flist":{
					this.needSlidingWindow = true;
					this.pc.hasSlidingWindow = this.needSlidingWindow;
					try
					{
					listeningThread =
					new FileListCommunicator(this, crapp.getClientID(),this.tunns.getTunnelString(crapp.getClientID())){};
					
		
					}catch (NumberFormatException  e)
							{
						Log.get().exception(this.pc.peer, this.pc.group, Log.LEVEL_ERROR, e);
						return null;
					}
					tunns.listeningThreads.add(listeningThread);
					listeningThread.start();
							
					cl = this.transport.makeConnection(crapp.getClientID(), new PacketConverter(), listeningThread, this.outgoing, this.tunns.getTunnelString(crapp.getClientID()));
							
					Log.get().println(this.pc.peer, this.pc.group, Log.LEVEL_INFO, "File list Connection established (" + this.tunns.getTunnelString(crapp.getClientID()) + " ID:" + (crapp.getClientID() & 0xff) + ").");
					break;
				}
			}
			
			if(cl == null)
				return new ConnectionClosedPeerPacket(crapp.getClientID());
			// From here on, incoming data packets with this client id reach cl through
			// handOutCollectedMessages.
			synchronized(this.connections){
				this.connections.put(crapp.getClientID(), cl);				
			}
			return null; // don't send anything
			
		// A close for a known client is answered with a close so the peer can finish. A close for
		// an unknown client gets no answer, which ends the exchange instead of bouncing closes
		// back and forth.
		case 1: // connection closed
			ConnectionClosedPeerPacket ccpp = (ConnectionClosedPeerPacket)p;
			
			Connections ste = this.removeClient(ccpp.getClientID());
			if(ste != null)
			{
				ste.close();
				return new ConnectionClosedPeerPacket(ccpp.getClientID());
			}
			return null;
		
		default:
			throw new ProtocolException("Unknown special packet type");
		}
	}
	
	/**
	 * Accepting side of a connection request. It allocates a client id in the tunnel's block,
	 * builds the communicator named by params[0], registers a Connections for it, and queues an
	 * accepted packet that echoes the request's challenge id.
	 */
	class ConnectionRequest implements Runnable
	{
		HandlePackets handleP;
		ConnectionRequestPeerPacket crcp;
		ConnectionRequest(HandlePackets handleP, ConnectionRequestPeerPacket crcp)
		{
			this.handleP = handleP;
			this.crcp = crcp;
		}
		
		public void run()
		{
			try
			{
				PortCommunicator listeningThread;
	
				int challengeId = this.crcp.getChallengeId();
				// The tunnel id is taken from the upper bits, as packed by makeChallengeId.
				int tunnelId = challengeId >>> 12;
				
				short clientId = getOpenClientId(tunnelId);
				// The MTU advertised back is capped at Common.DEFAULT_MTU.
				int packMaxMTU = Math.min(crcp.getMaxMTU(), Common.DEFAULT_MTU);
				
				
				String params[] = HandlePackets.this.tunns.getTunnelParams(tunnelId);
				
				Connections cl = null;
				
				if(params == null || params.length < 1)
					return;
					
				switch (params[0])
				{
					case "flist":{
						HandlePackets.this.needSlidingWindow = true;
						HandlePackets.this.pc.hasSlidingWindow = HandlePackets.this.needSlidingWindow;
						listeningThread = new FileListCommunicator(handleP, clientId, HandlePackets.this.tunns.getTunnelString(clientId));
						
						Log.get().println(HandlePackets.this.pc.peer, HandlePackets.this.pc.group, Log.LEVEL_INFO, "OPEN File list connection to: " + HandlePackets.this.tunns.getTunnelString(clientId) + " (ID:" + (clientId & 0xff) + ").");
					}
					break;
					
					case "tcp": {
						HandlePackets.this.needSlidingWindow = true;
						HandlePackets.this.pc.hasSlidingWindow = HandlePackets.this.needSlidingWindow;
						Socket socket;
						try
						{
							// Connects to host params[1] on port params[2]; TCP_NODELAY turns off
							// Nagle batching. If this fails, the error is logged and no answer is
							// sent, so the requester keeps resending until MAX_CONNECTION_RETRIES.
							socket = new Socket(params[1], Integer.parseInt(params[2]));
							socket.setTcpNoDelay(true);
							socket.setReceiveBufferSize(Common.DEFAULT_MTU);
						}
						catch(NumberFormatException | IOException e)
						{
							Log.get().exception(HandlePackets.this.pc.peer, HandlePackets.this.pc.group, Log.LEVEL_ERROR, e);
							return;
						}
						
						listeningThread = new TCPPortCommunicator(handleP, socket);
						
						
						Log.get().println(HandlePackets.this.pc.peer, HandlePackets.this.pc.group, Log.LEVEL_INFO, "OPEN TCP connection to: " + HandlePackets.this.tunns.getTunnelString(clientId) + " (ID:" + (clientId & 0xff) + ").");
					}break;
				
					case "udp":{
						HandlePackets.this.needSlidingWindow = true;
						HandlePackets.this.pc.hasSlidingWindow = HandlePackets.this.needSlidingWindow;
						
						// The forward address is read before the socket opens, so a bad port leaves
						// nothing open.
						InetSocketAddress forward = new InetSocketAddress(params[1],Integer.parseInt(params[2]));
						try
						{
							// Port 0 binds an ephemeral local port, and datagrams are forwarded to
							// params[1]:params[2] through addPortForward.
							listeningThread = new UDPPortCommunicator(handleP, new DatagramSocket(0), 1500, transport.getDropTime(), false);
						}
						catch (SocketException e)
						{
							Log.get().exception(HandlePackets.this.pc.peer, HandlePackets.this.pc.group, Log.LEVEL_ERROR, e);
							return;
						}
						
						((UDPPortCommunicator)listeningThread).addPortForward(forward);
									
						Log.get().println(HandlePackets.this.pc.peer, HandlePackets.this.pc.group, Log.LEVEL_INFO, "OPEN UDP connection to: " + HandlePackets.this.tunns.getTunnelString(clientId) + " (ID:" + (clientId & 0xff) + ").");
					}break;
				
					case "audio":{
						
						listeningThread = new AudioPortCommunicator(handleP, false, params);
						
						HandlePackets.this.pc.hasSlidingWindow = HandlePackets.this.needSlidingWindow;
						((AudioPortCommunicator)listeningThread).ringing(true);
						
						Log.get().println(HandlePackets.this.pc.peer, HandlePackets.this.pc.group, Log.LEVEL_INFO, "OPEN AUDIO connection to: " + HandlePackets.this.tunns.getTunnelString(clientId) + " (ID:" + (clientId & 0xff) + ").");
					}break;
					
					case "tst":{
						HandlePackets.this.needSlidingWindow = true;
						HandlePackets.this.pc.hasSlidingWindow = HandlePackets.this.needSlidingWindow;
						
						listeningThread = new TestPortCommunicator(handleP, 1400, 1500, transport.getDropTime(), false);
						
						Log.get().println(HandlePackets.this.pc.peer, HandlePackets.this.pc.group, Log.LEVEL_INFO, "OPEN TEST connection to: " + HandlePackets.this.tunns.getTunnelString(clientId) + " (ID:" + (clientId & 0xff) + ").");
					}break;
					
					case "rs232":{					
						Log.get().println(HandlePackets.this.pc.peer, HandlePackets.this.pc.group, Log.LEVEL_WARN, "Connection is not suported ");
						listeningThread = null;
					}break;
					
					default:
						listeningThread = null;
						break;
				}
				
				// No communicator for this type: nothing is built and no answer is sent.
				if(listeningThread == null)
					return;
				cl = transport.makeConnection(clientId,  new PacketConverter(), listeningThread, HandlePackets.this.outgoing, HandlePackets.this.tunns.getTunnelString(clientId));
				
				listeningThread.start();
				
				// The connection is registered before the accepted packet is queued, so the peer's
				// first data for this id finds it. A concurrent request may have taken the same id
				// meanwhile; this one is then closed unanswered and the requester asks again.
				synchronized(connections){
					if(connections.containsKey(clientId))
					{
						cl.close();
						return;
					}
					connections.put(clientId, cl);
				}
				
				// Echoing the original challenge id lets the requester match this packet to its
				// pending entry.
				ConnectionAcceptedPeerPacket responsePacket = new ConnectionAcceptedPeerPacket(clientId, packMaxMTU, challengeId);
				
		
				synchronized(pendingPacketsToSend){
					pendingPacketsToSend.add(responsePacket);
				}
			}
			catch (Exception e)
			{
				// Any failure here is only logged and no answer is sent, so the requester's
				// retries run out.
				Log.get().exception(pc.peer, pc.group, Log.LEVEL_ERROR , e);
				return;
			}
		}	
	}
}

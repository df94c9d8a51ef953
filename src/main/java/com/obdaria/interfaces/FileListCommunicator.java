package com.obdaria.interfaces;

import com.obdaria.common.FileObj;
import com.obdaria.common.Log;
import com.obdaria.packets.HandlePackets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The flist tunnel ("flist,<folder>"). Each end sends the listing of the folder that its own
 * tunnel string names, as one serialized ArrayList of FileObj marked end of write, and keeps the
 * peer's listing in files; having read it, it sends end of read, so the connection closes once
 * both listings have crossed.
 */
public class FileListCommunicator extends PortCommunicator implements ListeningThread
{
	//*******************************************************************************************
	private final HandlePackets handleP;
	private final short clientId;
	private final String tunnelString;
	private final LinkedList<TransmissionUnit> units;
	public ArrayList<FileObj> files;
	//*******************************************************************************************
	public FileListCommunicator(HandlePackets handleP, short clientId, String tunnelString)
	{
		super("FLIST comm");
		this.handleP=handleP;
		this.clientId=clientId;
		this.tunnelString=tunnelString;
		units=new LinkedList<TransmissionUnit>();
	}
	//*******************************************************************************************
	@Override
	public void run()
	{
		File folder=new File(tunnelString.substring(tunnelString.indexOf(",")+1));
		ArrayList<FileObj> list=new ArrayList<FileObj>();
		File[] entries=folder.listFiles();
		if(entries!=null)
			for(File f : entries)
				list.add(new FileObj(f.getName(), f.getParent(), f.getPath(), f.isDirectory(), null, f.lastModified(), f.length()));
		try {
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			ObjectOutputStream out=new ObjectOutputStream(bytes);
			out.writeObject(list);
			out.close();
			synchronized(units){
				units.add(new TransmissionUnit(bytes.toByteArray(), false, true, false));
			}
		} catch (Exception e) {
			Log.get().exception(handleP.pc.peer, handleP.pc.group, Log.LEVEL_ERROR, e);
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
			return units.poll();
		}
	}
	//*******************************************************************************************
	@Override
	@SuppressWarnings("unchecked")
	public void sendPacket(byte[] packet) {
		// The peer's end-of-read unit carries no data.
		if(packet==null || packet.length==0)
			return;
		try {
			files=(ArrayList<FileObj>)new ObjectInputStream(new ByteArrayInputStream(packet)).readObject();
		} catch (Exception e) {
			Log.get().exception(handleP.pc.peer, handleP.pc.group, Log.LEVEL_ERROR, e);
			return;
		}
		Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_INFO, "FILE LIST ("+tunnelString+" ID:"+(clientId & 0xff)+"): "+files.size()+" entries");
		for(FileObj f : files)
			Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_INFO, (f.isdir ? "  <DIR> " : "  "+f.length+" ")+f.path);
		synchronized(units){
			units.add(new TransmissionUnit(new byte[0], false, false, true));
		}
	}
	//*******************************************************************************************
	@Override
	public void close(short clientId, String tunnel) {
		Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_INFO, "CLOSE File list connection ("+tunnel+" ID:"+(clientId & 0xff)+").");
	}
	//*******************************************************************************************
	@Override
	public void closeL() {
		
	}
	//*******************************************************************************************
	@Override
	public int getTunnel() {
		return 1000000;
	}
	//*******************************************************************************************
}

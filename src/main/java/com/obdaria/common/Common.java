package com.obdaria.common;

import android.content.Context;

import com.obdaria.mediator.SendCmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class Common {
	public static int DEFAULT_MTU = 2900;

	public static String STUNServer="stun.sipgate.net";

	public static String STUNServer2="stun.ekiga.net";

	public static final int CONN_TIMEOUT= 45*1000;

	public static final int UDP_TIMEOUT= 45*1000;
	/**
	 * The group name the user uses to login to the mediator
	 */
	public static String group = "";

	public static Context context;
	/**
	 * The connection default group password
	 */
	public static HashMap<String, String> groupPass = new HashMap<String, String>();

	public static volatile boolean connected2Mediator;

	/**
	 * Static variable of all created by us connections
	 */
	public static final HashMap<String, Peer_Connection> p2pConnections = new HashMap<String,Peer_Connection>();

	/**
	 * The object which sends a commands
	 */
	public static SendCmd sendc=null;

	/**
	 * The timer to call periodicTask 
	 */
	public static Timer periodTimer=null;

	/**
	 * the software version
	 */
	public static String SW="";

	/**
	 * The address of the first connection to mediator server
	 */
	public static String P2PServerStart = "https://p2p-mediator.example:8222/p2p";

	/**
	 * The address of the P2PMediator 
	 */
	public static String P2PServer = P2PServerStart;
	/**
	 * Your user name to login to the mediator
	 */
	public static String UserName = "~~";
	public static int mode=-1;
	public static int options=0;
	/**
	 * Message printed in login frame when the mediator port is changed 
	 * and we want to pass some information to the user
	 */
	public static String mediatorMessage = "";
	/**
	 * Parameters command line and file
	 */
	public static Commands cmd = null;
	public static String[] localAddresses=null;
	public static int checkDelay = 10000;
	public static String appData=".";
	public static String intData=""; //Static config files
	public static HashMap<String, String> applications = new HashMap<String, String>();
	public static SSLSocketFactory socketFactory;

	public static boolean started=false;
	public static Thread periodicTaskThread = null;
	public static Thread checkNetworkThread = null;
	public static boolean activity=false;
	public static boolean offCondition = false;
	    /**
	     * Main function for mediator's client side of the application
	     * @param args - command line arguments
	     */
	public Common(String[] args) {
		String OS_Info = System.getProperty("os.arch")+"/"+System.getProperty("os.name")+"/"+System.getProperty("os.version");

		System.out.println(OS_Info);

		Common.connected2Mediator = false;

		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			socketFactory = sc.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NumberFormatException e){
			e.printStackTrace();
		}

		System.out.println("Configurations folder: "+Common.appData);
		Log.set( new Log("Common_LEVELS_CONSOLE", System.out, Log.LEVELS_CONSOLE) );
		try {
			File myObj = new File(Common.appData+File.separatorChar+"connflow.log"); 
			if (myObj.delete()) { 
				System.out.println(myObj.getName() + " is deleted!");
			} else {
				System.out.println("Delete operation is failed.");
			} 
		}catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Log.get().addLog("Common_LEVELS_FLOW", Log.get().getStream( Common.appData+File.separatorChar+"connflow.log" ), Log.LEVELS_FLOW, true);
			Log.get().addLog("Common_LEVELS_ERROR", Log.get().getStream( Common.appData+File.separatorChar+"errors.log" ), Log.LEVEL_ERROR, true);

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		HashMap<String, String> Config = new HashMap<String, String>();
		BufferedReader fr;
		try {
			fr = new BufferedReader(new FileReader(Common.appData+File.separatorChar+"global.conf"));
			String line;
			while ((line=fr.readLine())!=null){
				String[] kv = line.split("=");
				if (kv.length == 2)
					Config.put(kv[0], kv[1]);
			}
			fr.close();
		} catch (IOException e) {
		}
		if ( Config.get("P2PMediator") != null )
			P2PServerStart = Config.get("P2PMediator");
		if ( Config.get("STUNServer") != null )
			STUNServer = Config.get("STUNServer");
		if ( Config.get("STUNServer2") != null )
			STUNServer2 = Config.get("STUNServer2");
		if ( Config.get("UserName") != null ){
			Common.UserName=Config.get("UserName");
		}

		Encrypter cipher = new Encrypter(Common.UserName,null);
		try{
			FileInputStream fis = new FileInputStream(Common.intData+File.separatorChar+Common.UserName+".key");
			PipedOutputStream pout = new PipedOutputStream();
			PipedInputStream pin = new PipedInputStream(64 * 1024); // holds a whole key map: nothing reads it while it is written
			pout.connect(pin);
			decrypt(fis, pout, cipher);
			fis.close();
			pout.close();

			ObjectInputStream obj_in = new ObjectInputStream(pin);
			groupPass=((HashMap<String, String>)obj_in.readObject());
			pin.close();
			obj_in.close();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
			Log.get().exception(null, null, Log.LEVEL_ERROR, e);
		}
		String AutoLogin = Common.groupPass.get("o~autoLogin");
		if (AutoLogin != null && AutoLogin.equals("true")){
			String pass = Common.groupPass.get("m~"+Common.UserName);
			if (pass != null){
				try {
					SendCmd.password = new String2MD5hash(pass).getHash();
				} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
					Log.get().exception(null, null, Log.LEVEL_ERROR, e);
				}
			}
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				Common.connected2Mediator=false;
				Common.started=false;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.get().exception(null, null, Log.LEVEL_ERROR, e);
				}
			}
		});
		//cmd line commands override the config file
		Common.cmd = new Commands();
		for(String command:args)
			Common.cmd.processCommand(command,false);
		Common.started = true;
	}

	public static synchronized String[] getPeerTunnels(String group, String peer) {
		String local_tunnels = Common.appData+File.separatorChar+peer+"("+group+")"+".cfg";
		BufferedReader fr;
		LinkedList<String> lines = new LinkedList<String>();
		Common.applications.clear();
		try {
			fr = new BufferedReader(new FileReader(local_tunnels));
			String line;
			boolean tunnels=false;

			while ((line=fr.readLine())!=null ){
				line = line.trim();
				if (tunnels){
					//another section starts, look for the next [TUNNELS]
					if (line.contains("[")){
						tunnels=false;
						continue;
					}
					if (line.length()>6)
						lines.add(line);
				}else{
					if (line.contains("[TUNNELS]"))
						tunnels=true;
				}
			} 
			fr.close();

		} catch (IOException e) {
			return null;
		}
		return lines.toArray(new String[0]);
	}

	public void encrypt(InputStream is, OutputStream os, Cipher cipher) throws IOException {
		int read;
		byte[] buffer = new byte[1024];
		try (OutputStream cos = new CipherOutputStream(os, cipher)) {
			while ((read = is.read(buffer)) >= 0) {
				cos.write(buffer, 0, read);
			}
		}
	}

	public void decrypt(InputStream is, OutputStream os, Encrypter decipher) {
		try {
			int read;
			byte[] buffer = new byte[1024];

			while ((read = is.read(buffer)) >= 0) {
				byte[] table = new byte[read];
				System.arraycopy(buffer, 0, table, 0, read);
				os.write(decipher.decrypt(table));
			}

			os.close();
		} catch (IOException ignored) {
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
	}

	private static long getNumber(String string) {
		String[] data = string.split("\\.");
		return Integer.parseInt(data[0])*(256L*256*256)+
				Integer.parseInt(data[1])*(256L*256)+
				Integer.parseInt(data[2])*256L+Integer.parseInt(data[3]);
	}

	/**
	 * " tunnelname, tcp,udp AB.CD.EF.GH/ABCD.EFGH port1-port2"
	 * "empty /255.255.255.255  0-0" means any
	 * @param command - command asked by peer
	 * @param condition - restriction line
	 * @return true - if command match the conditions false otherwise
	 */
	private static boolean matchRestriction(String command, String condition) {
		if (condition.startsWith("#"))
			return false;
		String condParts[]=condition.trim().split(",");
		String type=condParts[0].substring(1);
		String comParts[]=command.trim().split(",");
		String comtype=comParts[0];
		if (type.equals("all"))
			return true;
		String ltype=type.replaceFirst(">", "").replaceFirst("<", "l");
		if (!ltype.contains("any") && !ltype.equals(comtype))
			return false;
		if(condParts.length < 2)
			return true;
		if (comtype.equals("tcp") || comtype.equals("udp")){
			String addrMask[]=condParts[1].split("/");//AB.CD.EF.GH/ABCD.EFGH
			long bmask;
			long conn = getNumber(addrMask[0]);
			if(addrMask.length > 1) 
				bmask = getNumber(addrMask[1]);
			else
				bmask = 0xffffffffL;
			long comp = getNumber(comParts[1]);
			if ((comp & bmask) != (conn & bmask))
				return false;
			if (condParts.length<3)
				return true;
			String readLowUpper[] = condParts[2].split("-");//+ytr, tcp, 203.0.113.56/255.255.255.255 1000
			int lport=Integer.parseInt(readLowUpper[0]);
			int uport=lport;
			if (readLowUpper.length>1)
				uport=Integer.parseInt(readLowUpper[1]);
			int port=Integer.parseInt(comParts[2]);//+ABC, udp, 10.97.9.22,*** 6082
			if (lport+uport==0 || (port>=lport && port<=uport)){
				return true;
			}else
				return false;
		}else if (comtype.equals("ltcp")  || comtype.equals("ludp")){//+tst1, ltcp 200-300
			String ports[] = condParts[1].split("-");
			int lport = Integer.parseInt(ports[0]);
			int uport;
			if(ports.length > 1) 
				uport=Integer.parseInt(ports[1]);
			else
				uport=lport;
			int port = Integer.parseInt(comParts[1]);
			if (lport+uport==0 || (port >= lport && port <= uport))
				return true;
			else
				return false;
		}		
		else {
			if (comtype.contains("rs232")){
				if (condParts[1].equals(comParts[1])) //compare port nums
					return true;
				if (comtype.contains("tst") && (condParts[1].equals(comParts[1])))//compare tunnel names
					return true;
			}
			return false;
		}
	}

	/**
	 * Checks restrictions
	 * @param cmd - command asked by peer
	 * @param nameFile - configuration file name
	 * @param match - result when no restriction matches
	 * @return true - if command must be acted upon false otherwise
	 */
	private static boolean checkRestriction(String cmd, String nameFile, boolean match){
		try (BufferedReader fr = new BufferedReader(new FileReader(nameFile))) {
			String line;
			boolean permissions=false;
			while ((line=fr.readLine())!=null ){
				line = line.trim();
				if (permissions){
					//another section starts, look for the next [RESTRICTIONS]
					if (line.contains("[")){
						permissions=false;
						continue;
					}
					if (line.length()>3)
						if(matchRestriction(cmd, line)){
							if (line.startsWith("+")){
								match=true;
							}else if (line.startsWith("-")){
								match=false;
							}
						}
				}else{
					if (line.contains("[RESTRICTIONS]"))
						permissions=true;
				}
			}  
		} catch (IOException e) {
			return match;//no such file then keep the previous result
		}
		return match;
	}

	public static synchronized boolean checkRestrictions(String cmd, String group, String peer){
		//1.First check for global regulation
		boolean res=checkRestriction(cmd, Common.appData+File.separatorChar+"global.conf", true);
		//2.Check user regulations - overrides global
		res=checkRestriction(cmd, Common.appData+File.separatorChar+group+".cfg",res);
		//3.Check the user's tunnels file
		return checkRestriction(cmd, Common.appData+File.separatorChar+peer+"("+group+")"+".cfg",res);
	}

	private static boolean checkPermission(String name, boolean res){
		try (BufferedReader fr = new BufferedReader(new FileReader(name))) {
			String line;
			boolean permissions=false;
			while ((line=fr.readLine())!=null ){
				line = line.trim();
				if (permissions){
					//another section starts, look for the next [ACCESS]
					if (line.contains("[")){
						permissions=false;
						continue;
					}
					if (line.contains("=")){
						String split[] = line.trim().split("=");
						if (split[0].equals("access"))
							res=!split[1].equals("false");
					}
				}else{
					if (line.contains("[ACCESS]"))
						permissions=true;
				}
			}  
		} catch (IOException e) {
			return res;
		}
		return res;
	}

	public static synchronized boolean checkPermissions(String group, String peer){
		//1.First check for global regulation
		boolean res=checkPermission(Common.appData+File.separatorChar+"global.conf", true);
		//2.Check user regulations - overrides global
		res=checkPermission(Common.appData+File.separatorChar+group+".cfg",res);
		//3.Check the user's tunnels file
		return checkPermission(Common.appData+File.separatorChar+peer+"("+group+")"+".cfg",res);
	}
}

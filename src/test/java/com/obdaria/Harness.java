package com.obdaria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdaria.common.Common;
import com.obdaria.common.String2MD5hash;
import com.obdaria.gui.P2PService;
import com.obdaria.gui.SavePasswords;
import com.obdaria.interfaces.PortCommunicator;
import com.obdaria.mediator.PeriodicTask;
import com.obdaria.packets.Connections;
import com.obdaria.packets.HandlePackets;
import com.obdaria.packets.PacketConverter;
import com.obdaria.packets.Transport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * The stand-in servers on 127.0.0.1 (started once per JVM, or those of the first peer's JVM named by the
 * system properties standin.mediator and standin.stun) and a user set up as GlobalConfActivity saves one.
 */
public final class Harness {
	public static final Map<String, String> PASSWORDS = Map.of("alice", "apass", "bob", "bpass", "carol", "cpass");
	private static StandIns servers;
	private static String mediator = System.getProperty("standin.mediator"), stun = System.getProperty("standin.stun");

	private Harness() {}

	public static synchronized StandIns servers() {
		if (mediator == null) {
			try {
				File users = File.createTempFile("users", ".txt");
				users.deleteOnExit();
				Files.writeString(users.toPath(), "alice apass team,lab\nadam adampass team\nbob bpass team\ncarol cpass lab\ntom&jerry tjpass club\n");
				servers = StandIns.start(0, 0, users);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			mediator = servers.baseUrl;
			stun = "127.0.0.1:" + servers.stunPort;
		}
		return servers;
	}

	public static String mediator() { servers(); return mediator; }

	public static String stun() { servers(); return stun; }

	/** Writes global.conf and the user's key file into the app's files dir, where P2PService points Common. */
	public static void login(String user) throws Exception {
		login(user, PASSWORDS.get(user));
	}

	public static void login(String user, String password) throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		try (PrintWriter out = new PrintWriter(new File(dir, "global.conf"))) {
			out.println("UserName=" + user);
			out.println("P2PMediator=" + mediator());
			out.println("STUNServer=" + stun);
			out.println("STUNServer2=" + stun);
		}
		Common.UserName = user;
		Common.groupPass.put("o~autoLogin", "true");
		Common.groupPass.put("m~" + user, password);
		new SavePasswords(new FileOutputStream(new File(dir, user + ".key"))).savePasswords();
		Common.groupPass.clear();
		Common.UserName = "~~";
	}

	/** One mediator request as that user; the reply's first line, or null. */
	public static String send(String user, String command) throws Exception {
		URL url = new URL(mediator() + "/P2Pserver?userid=" + user + "&password="
				+ new String2MD5hash(PASSWORDS.get(user)).getHash() + "&" + command);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
			return in.readLine();
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/** Runs the main looper until cond holds, for at most 30 s. */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** alice's app running: P2PService started and registered with the mediator stand-in. */
	public static void startCore() throws Exception {
		if (!Common.started)
			login("alice");
		Robolectric.buildService(P2PService.class).create().startCommand(0, 1);
		waitUntil(() -> Common.connected2Mediator && !PeriodicTask.busy);
	}

	/** A transport that sends nothing, for the Connections of one client joined in a test. */
	public static Transport idleTransport(HandlePackets handleP) {
		Transport transport = new Transport() {
			public int getDropTime() { return 0; }
			public void handleEcho(int challengeId, int sendTime) {}
			public Connections makeConnection(short c, PacketConverter pc, PortCommunicator p, boolean o, String t) { return null; }
			public void sendPacket(byte[] packet) {}
			public void stop() {}
		};
		transport.handleP = handleP;
		return transport;
	}
}

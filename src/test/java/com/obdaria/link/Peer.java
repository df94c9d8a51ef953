package com.obdaria.link;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.obdaria.Harness;
import com.obdaria.R;
import com.obdaria.common.Common;
import com.obdaria.common.Peer_Connection;
import com.obdaria.gui.CallScreen;
import com.obdaria.gui.MainActivity;
import com.obdaria.gui.P2PService;
import com.obdaria.gui.PeersActivity;
import com.obdaria.mediator.P2pFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper, no test of its own: one app of a two-app link, with the host's part (Android starting the services
 * and activities that the app starts, the push service delivering what the mediator stand-in holds, the microphone,
 * speaker and codec). The test's JVM is the first peer; {@link Other} runs the second one in a JVM of its own
 * (main below, then serve under Robolectric), driven over stdin/stdout, one line a call: a static String method of
 * this class and its arguments, tab-separated, answered by "@@ " and the result.
 */
@RunWith(RobolectricTestRunner.class)
public class Peer {
	static final long WAIT = 60000;
	static ServiceController<P2PService> service;
	static P2pFirebaseMessagingService push;
	static CallScreen call;
	/** Activities the app started, other than the call screen. */
	static final List<Intent> started = Collections.synchronizedList(new ArrayList<>());
	/** The bytes the speaker played. */
	static final StringBuffer heard = new StringBuffer();
	static int startId;

	/** The user opens the app as its launcher does; the microphone speaks the user's initial. Returns the push token. */
	public static String start(String user) throws Exception {
		Harness.login(user);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		byte voice = (byte) user.charAt(0);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				Arrays.fill(b, off, off + len, voice);
				return len;
			}
		});
		ShadowAudioTrack.addAudioDataListener((AudioTrack t, byte[] b, android.media.AudioFormat f) -> {
			for (byte x : b)
				if (x != 0 && heard.indexOf(String.valueOf((char) x)) < 0)
					heard.append((char) x);
		});
		// a codec that passes the samples on; the decoder takes whatever frame the encoder gives
		ShadowMediaCodec.addEncoder("audio/amr-wb", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
		ShadowMediaCodec.addDecoder("audio/amr-wb", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
		// Android creates the service that the main screen starts before the push token comes
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
		service = Robolectric.buildService(P2PService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, ++startId);
		main.start().postCreate(null).resume().visible();
		push = Robolectric.buildService(P2pFirebaseMessagingService.class).create().get();
		waitUntil(() -> log().contains("connected to P2P mediator") && P2PService.token != null, null);
		return P2PService.token;
	}

	/** The push service delivers one message of the mediator. */
	public static String push(String command) {
		push.onMessageReceived(new RemoteMessage(Map.of("command", command)));
		return "ok";
	}

	/** The link's state with that peer, or -1. */
	public static String state(String peer) {
		synchronized (Common.p2pConnections) {
			Peer_Connection pc = Common.p2pConnections.get(peer);
			return pc == null ? "-1" : Integer.toString(pc.connState);
		}
	}

	/** Data bytes received on the link with that peer within the current second. */
	public static String received(String peer) {
		Peer_Connection pc = Common.p2pConnections.get(peer);
		return pc == null || pc.transport == null ? "0" : Integer.toString(pc.transport.recDataA.get());
	}

	/** Writes a file of the app's folder ("\n" in the text is a line break). */
	public static String write(String name, String text) throws Exception {
		try (FileWriter w = new FileWriter(new File(Common.appData, name))) {
			w.write(text.replace("\\n", "\n"));
		}
		return "ok";
	}

	/** The app's flow log. */
	public static String log() {
		try {
			return new String(Files.readAllBytes(new File(Common.appData, "connflow.log").toPath()));
		} catch (IOException e) {
			return "";
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A client of the tunnel's port says hello; the server behind the other peer answers. */
	static void tcpThrough(int port, ServerSocket server) throws IOException {
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.setSoTimeout((int) WAIT);
			server.setSoTimeout((int) WAIT);
			client.getOutputStream().write("hello".getBytes());
			try (Socket behind = server.accept()) {
				byte[] b = new byte[5];
				new DataInputStream(behind.getInputStream()).readFully(b);
				assertEquals("hello", new String(b));
				behind.getOutputStream().write("world".getBytes());
				new DataInputStream(client.getInputStream()).readFully(b);
				assertEquals("world", new String(b));
			}
		}
	}

	/** Opens the peers screen of a group and returns its lines once one of them contains the word. */
	public static String peers(String group, String word) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PeersActivity.class).putExtra("com.obdaria.gui.group_name", group);
		ListView list = Robolectric.buildActivity(PeersActivity.class, i).setup().get().findViewById(R.id.peers_list);
		List<String> lines = new ArrayList<>();
		waitUntil(() -> {
			lines.clear();
			for (int n = 0; list.getAdapter() != null && n < list.getAdapter().getCount(); n++)
				lines.add(list.getAdapter().getItem(n).toString());
			return lines.toString().contains(word);
		}, null);
		return lines.toString();
	}

	/** The user presses Answer or Reject on the call screen once it rings; returns the screen's title. */
	public static String answer(String button) {
		waitUntil(() -> call != null && ShadowAlertDialog.getLatestAlertDialog() != null, null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(d).getTitle().toString();
		d.getButton(button.equals("Answer") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
		call = null;
		ShadowAlertDialog.reset();
		return title;
	}

	/** What the speaker played once it played the other's initial, or "" after the wait. */
	public static String heard(String initial) {
		long end = System.currentTimeMillis() + WAIT;
		while (heard.indexOf(initial) < 0 && System.currentTimeMillis() < end)
			pump();
		return heard.toString();
	}

	/** Android's part: runs the main looper and starts the services and activities the app started. */
	static void pump() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(P2PService.class.getName()))
				service.withIntent(i).startCommand(0, ++startId);
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(CallScreen.class.getName()))
				call = Robolectric.buildActivity(CallScreen.class, i).setup().get();
			else
				started.add(i);
		}
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Pumps, and hands on the pushes of this peer and of the other one, until cond holds, for at most WAIT. */
	static void waitUntil(BooleanSupplier cond, Other other) {
		long end = System.currentTimeMillis() + WAIT;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			pump();
			if (Harness.servers() != null) {
				for (String m : Harness.servers().takePushes(P2PService.token))
					push(m);
				if (other != null)
					for (String m : Harness.servers().takePushes(other.token))
						other.call("push", m);
			}
		}
	}

	/** The second peer's JVM: runs serve under Robolectric. */
	public static void main(String[] args) {
		System.setProperty("peer.user", args[0]);
		JUnitCore.runClasses(Peer.class);
		System.exit(0);
	}

	/** The second peer's loop: starts the user's app, then answers calls until stdin closes or after ten minutes. */
	@Test
	public void serve() throws Exception {
		PrintStream out = System.out;
		System.setOut(System.err);
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String l; (l = in.readLine()) != null; )
					lines.add(l);
			} catch (Exception ignored) {
			}
			lines.add("");
		});
		reader.setDaemon(true);
		reader.start();
		out.println("@@ " + start(System.getProperty("peer.user")));
		out.flush();
		for (long end = System.currentTimeMillis() + 600000; System.currentTimeMillis() < end; ) {
			String l = lines.poll(10, TimeUnit.MILLISECONDS);
			pump();
			if ("".equals(l))
				break;
			if (l == null)
				continue;
			String[] f = l.split("\t", -1);
			Class<?>[] types = new Class<?>[f.length - 1];
			Arrays.fill(types, String.class);
			String r;
			try {
				Method m = Peer.class.getMethod(f[0], types);
				r = String.valueOf(m.invoke(null, (Object[]) Arrays.copyOfRange(f, 1, f.length)));
			} catch (Throwable t) {
				r = "error " + (t.getCause() != null ? t.getCause() : t);
			}
			out.println("@@ " + r.replace("\n", "\\n"));
			out.flush();
		}
	}

	/** The second peer: the same app in its own JVM, logged in as the user, using this JVM's stand-ins. */
	static class Other implements AutoCloseable {
		final Process process;
		final BufferedWriter in;
		final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
		final String token;

		Other(String user) throws Exception {
			File log = File.createTempFile("peer-" + user, ".log");
			System.out.println("peer " + user + " logs to " + log);
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
					"-Drobolectric.usePreinstrumentedJars=false", "-Dstandin.mediator=" + Harness.mediator(),
					"-Dstandin.stun=" + Harness.stun(), Peer.class.getName(), user)
					.redirectError(log).start();
			in = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
			Thread t = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for (String l; (l = r.readLine()) != null; )
						if (l.startsWith("@@ "))
							replies.add(l.substring(3));
				} catch (Exception ignored) {
				}
			});
			t.setDaemon(true);
			t.start();
			token = reply();
		}

		String reply() {
			try {
				String r = replies.poll(2 * WAIT, TimeUnit.MILLISECONDS);
				if (r == null)
					throw new AssertionError("the other peer didn't answer");
				return r;
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}

		/** Calls a method of Peer in the other JVM; returns its result. */
		synchronized String call(String method, String... args) {
			try {
				in.write(method + (args.length > 0 ? "\t" + String.join("\t", args) : "") + "\n");
				in.flush();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return reply();
		}

		@Override
		public void close() throws Exception {
			in.close();
			if (!process.waitFor(10, TimeUnit.SECONDS))
				process.destroyForcibly();
		}
	}
}

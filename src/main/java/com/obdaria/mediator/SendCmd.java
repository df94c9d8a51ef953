/*
 * Sends form-encoded POST commands to the mediator over a pooled Apache HttpClient and returns the
 * reply body as lines. The constructor picks the HTTPS port from the server URL and registers a
 * TLS socket factory, with 5 s connect and read timeouts. sendCmd posts userid, the static
 * password and the command, and keeps Common.connected2Mediator and Common.mediatorMessage in step
 * with the outcome. Calls are synchronized per instance because the answer list and reader fields
 * are reused.
 */
package com.obdaria.mediator;

import com.obdaria.common.Common;
import com.obdaria.common.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SendCmd {
	/**
	 * Used as the connect timeout and as the stored timeout when sendCmd is given 0.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	/**
	 * Static, so the last constructed instance sets url, and every instance sends the same
	 * password.
	 */
	public static URL url;
	public static String password;
	String server;
	public String userid;
	public int timeout;
	HttpsURLConnection conn = null;
	OutputStreamWriter out;
	BufferedReader in = null;
	ArrayList<String> answer = new ArrayList<>();
	/**
	 * Set after a failure so that only the first of a run of failures is logged; the next success
	 * clears it and logs the recovery once.
	 */
	boolean errorMessage = false;
	HttpClient client;
	/**
	 * HTTPS port for the scheme registry: 443 unless the constructor parses an explicit one.
	 */
	private int port = 443;

	public synchronized Object[] sendCmd(String command, int timeout) {
		if(timeout == 0)
			this.timeout = CONNECTION_TIMEOUT;
		else
			this.timeout = timeout;

		answer.clear();
		Object[] ret = null;
		android.util.Log.d("ContentValues", "Sending: " + command);
		// the user and password go in the form body, not in the logged URL
		HttpPost httppost = new HttpPost(server);
		try {
			// String.valueOf turns a null userid or password into the text "null" instead of
			// throwing; the command is appended without encoding.
			String urlParameters = "userid=" + URLEncoder.encode(String.valueOf(userid), "UTF-8") + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8") + "&" + command;
			StringEntity body = new StringEntity(urlParameters);
			body.setContentType("application/x-www-form-urlencoded");
			httppost.setEntity(body);
			HttpResponse r = client.execute(httppost);
			// a refused request (e.g. 403 Forbidden for a wrong user or password) is an error, not a reply
			if (r.getStatusLine().getStatusCode() >= 400) {
				EntityUtils.consume(r.getEntity()); // gives the pooled connection back
				throw new IOException(r.getStatusLine().toString());
			}
			HttpEntity entity = r.getEntity();
			if (entity != null) {
				in = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line;
				while ((line = in.readLine()) != null) {
					answer.add(line);
				}
				// An empty body returns null, which callers treat as failure, though
				// connected2Mediator is left as it was.
				if (!answer.isEmpty()) {
					ret = answer.toArray();
				}
			}
		} catch (IOException e) {
			// Any I/O failure, including a status of 400 or above, clears connected2Mediator and
			// returns null.
			Common.connected2Mediator = false;
			if (!errorMessage) {
				Common.mediatorMessage = "ERROR message - " + e.getMessage();
				Log.get().println("P2P mediator", "", Log.LEVEL_STATE, Common.mediatorMessage);
			}
			errorMessage = true;
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Common.mediatorMessage = "Connection - OK!";
		if (errorMessage) {
			errorMessage = false;
			Log.get().println("P2P mediator", "", Log.LEVEL_STATE, Common.mediatorMessage);
		}

		errorMessage = false;
		return ret;
	}


	/**
	 * TLS factory built on an SSLContext initialised with the default key and trust managers.
	 * Layered sockets go through the factory's hostname verifier and are closed if it throws.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			try {
				getHostnameVerifier().verify(host, sslSocket);
			} catch (IOException e) {
				try {
					sslSocket.close();
				} catch (IOException ignored) {
				}
				throw e;
			}
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

	}

	public SendCmd(String s) {
		server = s;
		int colon = s.indexOf(":");
		int lastColon = s.lastIndexOf(":");
		if(s.indexOf("://") != -1) {
			if(lastColon == colon)
				colon = -1;
		}
		// explicit port is the number between the last ':' and the next '/'
		boolean bp2p = s.indexOf("p2p") != -1;
		// The port is parsed only when the string contains lowercase "p2p" and has a colon other
		// than the scheme's.
		bp2p &= colon != -1;
		if(bp2p)
			port = Integer.parseInt(s.substring(lastColon > colon ? lastColon+1 : colon+1,s.indexOf('/', lastColon)));

		try {
			SendCmd.url = new URL(s);
		} catch (MalformedURLException e2) {
			Log.get().exception(null, null, Log.LEVEL_ERROR, e2);
		}

		MySSLSocketFactory mySSLSocketFactory = null;

		try {
			// The empty keystore only feeds the superclass constructor; the overridden
			// createSocket methods use the inner SSLContext.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			mySSLSocketFactory = new MySSLSocketFactory(trustStore);
		} catch (KeyStoreException | NoSuchAlgorithmException | IOException | UnrecoverableKeyException | KeyManagementException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		}

		mySSLSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		final SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// Only https uses the parsed port; http is fixed at 80.
		registry.register(new Scheme("https", mySSLSocketFactory, port));

		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);

		final ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
				httpParams, registry);

		client = new DefaultHttpClient(connManager, httpParams);
	}



}

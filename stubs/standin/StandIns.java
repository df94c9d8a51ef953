/*
 * Starts the stand-ins of the three servers the app needs and can't have here (the product's own
 * mediator and relay servers, the public STUN hosts), all on 127.0.0.1 only:
 *  - one HTTPS server with the mediator (Mediator) at <baseUrl>/P2Pserver and the relay (Relay) at
 *    <baseUrl>/ProxyServer, baseUrl being https://127.0.0.1:<httpsPort>/p2p (the mediator hands
 *    it out as "server=", which the client also takes as its relay address);
 *  - the STUN server (Stun) on UDP 127.0.0.1:<stunPort>.
 *
 * The client checks the server's certificate (SendCmd, HTTP), so the HTTPS server uses the
 * keystore stubs/standin/standin.p12 (password "standin", read from the working directory), and a
 * run or test trusts it with -Djavax.net.ssl.trustStore=stubs/standin/truststore.p12 (a PKCS12
 * without password). Both were made once, valid for 36500 days, with:
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=127.0.0.1" \
 *     -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore standin.p12 -storepass standin
 *   keytool -exportcert -alias standin -storetype PKCS12 -keystore standin.p12 -storepass standin -file standin.cer
 *   keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
 *     -importcert -noprompt -alias standin -file standin.cer -storetype PKCS12 -keystore truststore.p12 -storepass standin
 *
 * Start: java -cp target/classes standin.StandIns <httpsPort> <stunPort> <usersFile>
 * (0 for a port picks a free one; the users file format is at the top of Mediator.java).
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    public final int httpsPort, stunPort;
    /** https://127.0.0.1:httpsPort/p2p, the value of global.conf's P2PMediator */
    public final String baseUrl;
    private final HttpsServer https;
    private final ExecutorService executor;
    private final Stun stun;
    private final Mediator mediator;

    private StandIns(HttpsServer https, ExecutorService executor, Stun stun, Mediator mediator, String baseUrl) {
        this.https = https;
        this.executor = executor;
        this.stun = stun;
        this.mediator = mediator;
        this.baseUrl = baseUrl;
        httpsPort = https.getAddress().getPort();
        stunPort = stun.sock.getLocalPort();
    }

    public static StandIns start(int httpsPort, int stunPort, File usersFile) throws Exception {
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin/standin.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress lo = InetAddress.getByName("127.0.0.1");
        Stun stun = new Stun(stunPort);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String base = "https://127.0.0.1:" + https.getAddress().getPort() + "/p2p";
        Mediator mediator = new Mediator(usersFile, base, "127.0.0.1:" + stun.sock.getLocalPort());
        https.createContext("/p2p/P2Pserver", mediator);
        https.createContext("/p2p/ProxyServer", new Relay());
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-https");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(executor);
        https.start();
        return new StandIns(https, executor, stun, mediator, base);
    }

    /** The push messages the mediator sent to this token since the last call, oldest first. */
    public List<String> takePushes(String token) {
        return mediator.takePushes(token);
    }

    public void stop() {
        https.stop(0);
        executor.shutdownNow();
        stun.sock.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: standin.StandIns <httpsPort> <stunPort> <usersFile>");
            System.exit(2);
        }
        StandIns s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("mediator " + s.baseUrl + "/P2Pserver, relay " + s.baseUrl + "/ProxyServer, STUN 127.0.0.1:" + s.stunPort);
    }
}

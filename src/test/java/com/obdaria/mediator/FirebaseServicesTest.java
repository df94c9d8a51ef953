package com.obdaria.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.obdaria.Harness;
import com.obdaria.common.Common;
import com.obdaria.common.Peer_Connection;
import com.obdaria.gui.MainActivity;
import com.obdaria.gui.P2PService;
import com.obdaria.http.HTTP;
import com.obdaria.packets.Transport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The pushes the mediator queues for alice's token after bob asks for her location. */
    private static boolean mediatorKnowsToken(String token) throws Exception {
        // The mediator queues a gps request for whatever token alice registered, so finding it
        // under this token proves the token was registered.
        Harness.send("bob", "getLocation=alice&getLocation=gps");
        return Harness.servers().takePushes(token).contains("getLocation=gps");
    }

    /**
     * A fresh, created service for each message, as Android would build one.
     */
    private P2pFirebaseMessagingService messaging() {
        return Robolectric.buildService(P2pFirebaseMessagingService.class).create().get();
    }

    private static Peer_Connection peer(String name) {
        // Registering under the map's lock matches how state reads it in the link tests.
        Peer_Connection p = new Peer_Connection("team", name, true, 0, null);
        synchronized (Common.p2pConnections) {
            Common.p2pConnections.put(name, p);
        }
        return p;
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithMediator() throws Exception {
        Harness.startCore();
        messaging().onNewToken("token-new");
        assertEquals("token-new", prefs.getString("com.obdaria.token", null));
        // new_token being false shows that the token was taken as handled.
        assertFalse(P2PService.new_token);
        assertTrue(mediatorKnowsToken("token-new"));
    }

    @Test
    public void tokenRefreshStoresInstanceIdToken() {
        // Needs no running core, since only the stored token is checked and not the mediator.
        Robolectric.buildService(P2pFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, P2PService.token);
        assertEquals(token, prefs.getString("com.obdaria.token", null));
    }

    @Test
    public void mainActivityTokenCallbackRegistersTokenWithMediator() throws Exception {
        Harness.startCore();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper runs the token callback that MainActivity posts.
        shadowOf(Looper.getMainLooper()).idle();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs.getString("com.obdaria.token", null));
        assertTrue(mediatorKnowsToken(token));
    }

    @Test
    public void disconnectMessageActsOnlyWhileOnline() throws Exception {
        Harness.startCore();
        Peer_Connection p = peer("bob");
        RemoteMessage disconnect = new RemoteMessage(Map.of("command", "disconnect=bob"));
        // commit writes the preference at once, so the service reads the new value on the very
        // next message.
        prefs.edit().putBoolean("com.obdaria.gui.online", false).commit();
        messaging().onMessageReceived(disconnect);
        // While offline the message leaves no disconnect task and starts no service.
        assertNull(p.disconnectTask);
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("com.obdaria.gui.online", true).commit();
        messaging().onMessageReceived(disconnect);
        assertNotNull(p.disconnectTask);
        assertEquals(P2PService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Waits until the disconnect task has removed bob from the map.
        Harness.waitUntil(() -> !Common.p2pConnections.containsKey("bob"));
    }

    @Test
    public void wakeGetLocationAndBusyMessages() throws Exception {
        Harness.startCore();
        prefs.edit().putBoolean("com.obdaria.gui.online", true).commit();
        messaging().onMessageReceived(new RemoteMessage(Map.of("command", "wake")));
        Intent wake = shadowOf(app).getNextStartedService();
        assertEquals(P2PService.class.getName(), wake.getComponent().getClassName());
        // A plain wake starts the service with no provider extra, unlike getLocation below.
        assertNull(wake.getStringExtra(P2PService.PROVIDER));
        messaging().onMessageReceived(new RemoteMessage(Map.of("command", "getLocation=gps")));
        assertEquals("gps", shadowOf(app).getNextStartedService().getStringExtra(P2PService.PROVIDER));
        Peer_Connection p = peer("carol");
        messaging().onMessageReceived(new RemoteMessage(Map.of("command", "busy=carol")));
        // busy clears reconnectPeer, so the link with carol is dropped rather than retried.
        assertFalse(p.reconnectPeer);
        Harness.waitUntil(() -> !Common.p2pConnections.containsKey("carol"));
    }

    @Test
    public void connecthttpMovesPeerLinkToPushedRelay() throws Exception {
        Harness.startCore();
        prefs.edit().putBoolean("com.obdaria.gui.online", true).commit();
        Common.context = app;
        Peer_Connection p = new Peer_Connection("team", "dave", false, 2, null);
        // The proxy starts at the mediator's address so that the change to the pushed relay is
        // visible.
        p.P2PServerProxy = Harness.mediator();
        assertTrue(p.setHandlePackets(2, "0123456789abcdef", "127.0.0.1", 0, null));
        synchronized (Common.p2pConnections) {
            Common.p2pConnections.put("dave", p);
        }
        Transport before = p.transport;
        // Same server reached under another host name, so the address only matches if the pushed
        // value was stored.
        String relay = Harness.mediator().replace("127.0.0.1", "localhost");
        messaging().onMessageReceived(new RemoteMessage(Map.of("command", "connecthttp=dave&" + relay)));
        assertEquals(relay, p.P2PServerProxy);
        assertTrue(p.transport instanceof HTTP);
        // A new transport object, not the old one switched over.
        assertNotSame(before, p.transport);
        assertTrue(p.handlePackets.outgoing);
        assertNotNull(p.disconnectTask);
    }
}

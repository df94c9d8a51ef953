/*
 * Opens the connection-flow screen for bob, which makes alice's app connect, and waits until the
 * link states match on both sides and the flow text shows the tunnel being set. It then checks the
 * order of the flow lines and bob's peers screen, feeds the flow screen a log line and a RUN
 * message, and expects the text shown and a started activity for the URL. Pressing disconnect must
 * drop both sides' entries, finish the screen and leave the peers screen as the last activity
 * started.
 */
package com.obdaria.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.obdaria.R;
import com.obdaria.common.Log;
import com.obdaria.gui.ConnectionFlowActivity;
import com.obdaria.gui.PeersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6 and 19: alice connects to bob over UDP from the flow screen, and disconnects there. */
@RunWith(RobolectricTestRunner.class)
public class UdpLinkTest {
	@Test
	public void connectsFromTheFlowScreenAndDisconnects() throws Exception {
		Peer.start("alice");
		try (Peer.Other bob = new Peer.Other("bob")) {
			// The group extra names both the group and the peer, joined by a comma.
			Intent i = new Intent(RuntimeEnvironment.getApplication(), ConnectionFlowActivity.class)
					.putExtra("com.obdaria.gui.group_name", "team,bob").putExtra("com.obdaria.gui.tun_type", "sshtunnel");
			ConnectionFlowActivity flow = Robolectric.buildActivity(ConnectionFlowActivity.class, i).setup().get();
			TextView text = flow.findViewById(R.id.flowBox);
			Peer.waitUntil(() -> Peer.state("bob").equals("7") && bob.call("state", "alice").equals("5")
					&& text.getText().toString().contains("SET TUNNEL: tcp,40022"), bob);
			// (?s) lets the dots span line breaks, so SEEKING must come somewhere before the
			// direct-connection line.
			assertTrue(text.getText().toString(), text.getText().toString().matches("(?s)SEEKING.*CONNECTED directly to 'bob'.*"));
			// Runs on bob's JVM: his peers screen for the group must list alice as connected.
			assertTrue(bob.call("peers", "team", "connected").contains("alice (-> connected)"));

			// a flow line with the letters RUN is shown; a RUN line, as the peers screen hands it on, opens a web target at once
			Log.get().println("bob", "team", Log.LEVEL_INFO, "RUNNING");
			// The handler's message text, which must lead to an activity started with the URL as
			// its data; Peer.pump collects such intents in started.
			ConnectionFlowActivity.mHandler.obtainMessage(0, "LEVEL_RUN team,bob - RUN, https://127.0.0.1/app").sendToTarget();
			Peer.waitUntil(() -> text.getText().toString().contains("RUNNING")
					&& Peer.started.stream().anyMatch(s -> "https://127.0.0.1/app".equals(s.getDataString())), bob);

			flow.findViewById(R.id.disconnect_button).performClick();
			Peer.waitUntil(() -> Peer.state("bob").equals("-1") && bob.call("state", "alice").equals("-1"), bob);
			assertTrue(flow.isFinishing());
			// The last activity started must be the peers screen, the one the flow screen hands
			// back to.
			assertEquals(PeersActivity.class.getName(), Peer.started.get(Peer.started.size() - 1).getComponent().getClassName());
		}
	}
}

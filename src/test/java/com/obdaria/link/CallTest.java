/*
 * Places a voice call from alice to bob twice through ConnectionFlowActivity and follows both
 * ends. In the first call bob answers, each side hears the other, and alice ends it from her call
 * screen. In the second call bob rejects. Peer.start runs alice, and Peer.Other for bob is closed
 * by the try when the test ends.
 */
package com.obdaria.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.obdaria.R;
import com.obdaria.gui.CallScreen;
import com.obdaria.gui.ConnectionFlowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: alice calls bob from the flow screen; bob answers, they hear each other, alice ends; then bob rejects. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	@Test
	public void callIsAnsweredHeardEndedAndRejected() throws Exception {
		Peer.start("alice");
		try (Peer.Other bob = new Peer.Other("bob")) {
			CallScreen ringBack = call(bob);
			View end = ringBack.findViewById(R.id.endcall);
			assertEquals(View.VISIBLE, end.getVisibility());
			// The shadow reports the ring as played only once the resource is marked as loaded.
			shadowOf(CallScreen.ringtone_out).notifyResourceLoaded(R.raw.ring, true);
			assertTrue(shadowOf(CallScreen.ringtone_out).wasResourcePlayed(R.raw.ring));

			// bob's answer returns the text of his ringing notice.
			assertEquals("Ringing from ObdaRia network", bob.call("answer", "Answer"));
			// Each side must hear what the other sent: "b" from bob at alice, "a" from alice at
			// bob.
			assertTrue(Peer.heard("b").contains("b"));
			assertTrue(bob.call("heard", "a").contains("a"));

			end.performClick();
			// A state of "-1" on both sides, alice's view of bob and bob's view of alice, means
			// the call has ended.
			Peer.waitUntil(() -> Peer.state("bob").equals("-1") && bob.call("state", "alice").equals("-1"), bob);
			assertTrue(ringBack.isFinishing());

			call(bob);
			bob.call("answer", "Reject");
			Peer.waitUntil(() -> Peer.state("bob").equals("-1") && bob.call("state", "alice").equals("-1"), bob);
		}
	}

	/** alice calls from the flow screen; returns her call screen once it shows. */
	private static CallScreen call(Peer.Other bob) {
		// Clearing Peer.call first makes the wait see the new call's screen and not the one from
		// the previous call.
		Peer.call = null;
		// The extras name group and peer as "team,bob" and ask for a voice tunnel.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ConnectionFlowActivity.class)
				.putExtra("com.obdaria.gui.group_name", "team,bob").putExtra("com.obdaria.gui.tun_type", "voice");
		Robolectric.buildActivity(ConnectionFlowActivity.class, i).setup();
		Peer.waitUntil(() -> Peer.call != null, bob);
		return Peer.call;
	}
}

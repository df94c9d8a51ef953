/*
 * Drives one group's peers screen from login through every screen it opens. Each row shows a
 * peer's name with its state and a colour. A tap or a menu choice starts the matching screen, and
 * that screen's intent names the group and the peer in GROUP_PEER_NAME. The list changes only
 * after bob sends his options and a state line is logged, so those two steps must come before the
 * online checks. Reopening the screen for a group that has no peers shows the empty text and
 * leaves the list without an adapter.
 */
package com.obdaria.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaria.Harness;
import com.obdaria.R;
import com.obdaria.common.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PeersActivityTest {

    /**
     * Clicks the row as position 0 with id 0, then waits through Screens.started for the next
     * activity of class next, passing over any other, and returns its group-peer extra.
     */
    private static String tap(ListView list, TextView row, Class<? extends android.app.Activity> next) {
        list.performItemClick(row, 0, 0);
        return Screens.started(next).getStringExtra(MainActivity.GROUP_PEER_NAME);
    }

    @Test
    public void showsTheGroupsPeersByStateAndOpensTheirScreens() throws Exception {
        PeersActivity peers = Screens.openPeers("alice", "team");
        assertEquals("Peers from group 'team'", peers.getTitle().toString());
        ListView list = peers.findViewById(R.id.peers_list);
        TextView bob = Screens.row(list, "bob (offline)");
        assertEquals("adam (offline)", list.getAdapter().getItem(0));
        assertEquals(Color.RED, bob.getCurrentTextColor());
        // The extra joins group, peer and state with commas, so the offline tap gives
        // "team,bob,OFFLINE".
        assertEquals("team,bob,OFFLINE", tap(list, bob, ServicesActivity.class));

        // bob comes online; a state line that the core logs refreshes the list
        Harness.send("bob", "options=linux&options=1.0&options=-1");
        // The list is redrawn on this logged state line, not on the send above; row() then waits
        // until the redrawn list shows "bob (idle)".
        Log.get().println("bob", "team", Log.LEVEL_STATE, "DISCONNECTED");
        bob = Screens.row(list, "bob (idle)");
        assertEquals("online peers come first", "bob (idle)", list.getAdapter().getItem(0));
        assertEquals(Color.GREEN, bob.getCurrentTextColor());
        assertEquals("team,bob,ONLINE", tap(list, bob, ServicesActivity.class));

        // The long-press items and the group menu carry no state, only "team,bob" or just "team".
        Screens.longPress(peers, bob, R.id.menu_peers_settings_password);
        assertEquals("team,bob", Screens.started(PeerSettingsPasswordActivity.class).getStringExtra(MainActivity.GROUP_PEER_NAME));
        Screens.longPress(peers, bob, R.id.menu_peers_tunnels);
        assertEquals("team,bob", Screens.started(SetTunnelsActivity.class).getStringExtra(MainActivity.GROUP_PEER_NAME));
        shadowOf(peers).clickMenuItem(R.id.group_pass);
        assertEquals("team", Screens.started(GroupSettingsPasswordActivity.class).getStringExtra(MainActivity.GROUP_PEER_NAME));
        shadowOf(peers).clickMenuItem(R.id.action_log);
        Screens.started(ConnectionLogActivity.class);

        // the screen, shown again, finds no peers in its group
        ActivityController<PeersActivity> c = Robolectric.buildActivity(PeersActivity.class, peers.getIntent()).setup();
        ListView shown = c.get().findViewById(R.id.peers_list);
        Screens.row(shown, "adam (offline)");
        c.get().setIntent(new Intent(peers.getIntent()).putExtra(MainActivity.GROUP_PEER_NAME, "nobody"));
        c.pause().resume();
        TextView text = c.get().findViewById(R.id.initial_peers);
        // The empty text is set off the test thread, so it is waited for rather than read at once.
        Harness.waitUntil(() -> text.getText().toString().equals("No online peers"));
        assertEquals(View.VISIBLE, text.getVisibility());
        assertNull(shown.getAdapter());
    }
}

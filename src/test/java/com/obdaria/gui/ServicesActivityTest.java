/*
 * Opens bob's services screen from the peers list after bob has sent his options and a location.
 * It checks the platform, the online state, the location line and the map link. Each tunnel radio
 * button starts ConnectionFlowActivity with the matching TUNNEL_TYPE. The location button instead
 * sends a push to bob's token and finishes the screen. A southern, western location keeps both
 * minus signs in the map link on every tap.
 */
package com.obdaria.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obdaria.Harness;
import com.obdaria.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesActivityTest {

    @Test
    public void showsSinceOnlineWithLocationAndStartsEachAction() throws Exception {
        Harness.send("bob", "options=linux&options=1.0&options=-1&options=bobtoken");
        // The fields are latitude and longitude joined by "-", then accuracy 12.0, the time in
        // milliseconds, and the source. So "42.6977-23.3219" gives 42.6977 and 23.3219.
        Harness.send("bob", "setlocation=42.6977-23.3219;12.0;1700000000000;network");
        PeersActivity peers = Screens.openPeers("alice", "team");
        ListView list = peers.findViewById(R.id.peers_list);
        list.performItemClick(Screens.row(list, "bob (idle)"), 0, 0);
        ServicesActivity s = Screens.open(ServicesActivity.class, Screens.started(ServicesActivity.class));

        TextView platform = s.findViewById(R.id.info4);
        Harness.waitUntil(() -> platform.getText().length() > 0);
        assertEquals("linux", platform.getText().toString());
        assertEquals("ONLINE SINCE", ((TextView) s.findViewById(R.id.info1)).getText().toString());
        assertEquals(View.VISIBLE, s.findViewById(R.id.tunnel_button).getVisibility());
        // The location line is accuracy, then the time in the JVM's default zone with this
        // pattern, then the source.
        assertEquals("12.0 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)) + " network",
                ((TextView) s.findViewById(R.id.info7)).getText().toString());
        s.findViewById(R.id.map_show).performClick();
        // The map link is a geo URI at 0,0 whose query is latitude,longitude.
        assertEquals("geo:0,0?q=42.6977,23.3219", shadowOf(s).getNextStartedActivity().getDataString());

        // The two arrays pair by index; radio_other gives the plain type "tunnel".
        int[] radios = {R.id.radio_rdp, R.id.radio_vnc, R.id.radio_ssh, R.id.radio_other, R.id.radio_voice};
        String[] types = {"rdptunnel", "vnctunnel", "sshtunnel", "tunnel", "voice"};
        for (int i = 0; i < radios.length; i++) {
            ((RadioButton) s.findViewById(radios[i])).setChecked(true);
            s.findViewById(R.id.tunnel_button).performClick();
            Intent flow = Screens.started(ConnectionFlowActivity.class);
            assertEquals("team,bob", flow.getStringExtra(MainActivity.GROUP_PEER_NAME));
            assertEquals(types[i], flow.getStringExtra(ServicesActivity.TUNNEL_TYPE));
        }
        ((RadioButton) s.findViewById(R.id.radio_loc)).setChecked(true);
        s.findViewById(R.id.tunnel_button).performClick();
        // The location choice starts no flow screen: it pushes "getLocation=gps" to bob's token,
        // then the screen finishes.
        Harness.waitUntil(() -> Harness.servers().takePushes("bobtoken").contains("getLocation=gps"));
        assertTrue(s.isFinishing());

        // south and west: both signs stay, on every tap
        Harness.send("bob", "setlocation=-33.8688--70.6693;12.0;1700000000000;network");
        ServicesActivity south = Screens.open(ServicesActivity.class, s.getIntent());
        TextView location = south.findViewById(R.id.info7);
        Harness.waitUntil(() -> location.getText().length() > 0);
        // A second tap must give the same link, so a tap cannot alter the coordinates that the
        // next tap reads.
        for (int tap = 0; tap < 2; tap++) {
            south.findViewById(R.id.map_show).performClick();
            assertEquals("geo:0,0?q=-33.8688,-70.6693", shadowOf(south).getNextStartedActivity().getDataString());
        }
    }
}

package com.obdaria.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.obdaria.Harness;
import com.obdaria.R;
import com.obdaria.common.Common;
import com.obdaria.common.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionLogActivityTest {

    @Test
    public void showsTheFlowLogAndAppendsNewLinesAlsoWhenHidden() throws Exception {
        PeersActivity peers = Screens.openPeers("alice", "team");
        File flow = new File(Common.appData, "connflow.log");
        Harness.waitUntil(() -> {
            try {
                return new String(Files.readAllBytes(flow.toPath())).contains("connected to P2P mediator");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        shadowOf(peers).clickMenuItem(R.id.action_log);
        ConnectionLogActivity log = Screens.open(ConnectionLogActivity.class, Screens.started(ConnectionLogActivity.class));
        TextView box = log.findViewById(R.id.messageBox);
        assertTrue(box.getText().toString().contains("connected to P2P mediator on address: "));

        shadowOf(log).clickMenuItem(R.id.hide);
        assertTrue(shadowOf(log).isTaskMovedToBack());
        Log.get().println("bob", "team", Log.LEVEL_CONNECTING, "a new flow line");
        Harness.waitUntil(() -> box.getText().toString().contains("team,bob - a new flow line\n"));
    }
}

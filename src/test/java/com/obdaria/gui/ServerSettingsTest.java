/*
 * Starts the main screen with a mediator address that refuses connections, then stops searching.
 * SetServers opens with the ERROR code, shows the old address, and saves a new one. Saving stops
 * P2PService and starts the main screen again. ObdaRia.run then rereads global.conf: the new
 * mediator is there, and the user, the STUN server and the [ACCESS] section are unchanged.
 */
package com.obdaria.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaria.Harness;
import com.obdaria.R;
import com.obdaria.common.Common;
import com.obdaria.common.ObdaRia;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

    @Test
    public void stopSearchingOpensServerSettingsThatSaveTheMediator() throws Exception {
        Harness.login("alice");
        Files.write(new File(Screens.app().getFilesDir(), "global.conf").toPath(),
                ("UserName=alice\nP2PMediator=https://127.0.0.1:1/p2p\nSTUNServer=" + Harness.stun() + "\n[ACCESS]\naccess=false\n").getBytes());
        MainActivity main = Screens.openMain();
        assertEquals("Connecting to server...", ((TextView) main.findViewById(R.id.initial)).getText().toString());
        main.findViewById(R.id.stop_searching).performClick();
        Intent i = Screens.started(SetServers.class);
        assertEquals("ERROR", i.getStringExtra(MainActivity.ERROR_CODE));

        SetServers s = Screens.open(SetServers.class, i);
        assertEquals("Can't connect to mediator server", ShadowToast.getTextOfLatestToast());
        EditText address = s.findViewById(R.id.editText1);
        assertEquals("https://127.0.0.1:1/p2p", address.getText().toString());
        address.setText(Harness.mediator());
        s.findViewById(R.id.save_button1).performClick();
        // Saving stops the service and then starts MainActivity again.
        assertEquals(P2PService.class.getName(), shadowOf(Screens.app()).getNextStoppedService().getComponent().getClassName());
        Screens.started(MainActivity.class);

        // Nulling both fields first proves that ObdaRia.run read them from the saved file.
        Common.P2PServerStart = Common.STUNServer = null;
        ObdaRia.run();
        assertEquals(Harness.mediator(), Common.P2PServerStart);
        assertEquals("alice", Common.UserName);
        assertEquals(Harness.stun(), Common.STUNServer);
        // checkPermissions is false for team and bob only because access=false survived the save.
        assertFalse("the other settings stay", Common.checkPermissions("team", "bob"));
    }
}

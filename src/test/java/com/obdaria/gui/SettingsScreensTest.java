/*
 * Each test fills in a settings screen, presses save, and then runs ObdaRia.run or reads Common,
 * so the assertions show what the next start sees. The first test covers the user name and
 * password in global.conf. The second covers group and peer passwords in the key file, where an
 * empty entry removes the password. The third covers a peer's tunnels in "<peer>(<group>).cfg",
 * where [ACCESS] is left in place and an unwritable file keeps the editor open.
 */
package com.obdaria.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obdaria.Harness;
import com.obdaria.R;
import com.obdaria.common.Common;
import com.obdaria.common.ObdaRia;
import com.obdaria.common.String2MD5hash;
import com.obdaria.mediator.SendCmd;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings, group and peer password, tunnels: what is saved is what the next start reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * A screen finishes after a save that succeeds; the failed tunnel save at the end stays open
     * and is checked without this helper.
     */
    private static void save(Activity a, int field, String text, int button) {
        ((EditText) a.findViewById(field)).setText(text);
        a.findViewById(button).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * The extra is "group" or "group,peer", as the peers screen sends it.
     */
    private static Intent intent(Class<?> c, String extra) {
        return new Intent(Screens.app(), c).putExtra(MainActivity.GROUP_PEER_NAME, extra);
    }

    @Test
    public void withNoUserTheSettingsScreenOpensAndSavesTheUser() throws Exception {
        // global.conf names a mediator but no user, so login is refused with "Forbidden" and the
        // main screen opens the settings screen.
        Files.write(new File(Screens.app().getFilesDir(), "global.conf").toPath(), ("P2PMediator=" + Harness.mediator() + "\n").getBytes());
        Screens.openMain();
        Intent i = Screens.started(GlobalConfActivity.class);
        assertEquals("Forbidden", i.getStringExtra(MainActivity.ERROR_CODE));
        GlobalConfActivity conf = Screens.open(GlobalConfActivity.class, i);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        ((EditText) conf.findViewById(R.id.editText3)).setText("apass");
        save(conf, R.id.editText2, "alice", R.id.save_button);
        Screens.started(SetServers.class);

        ObdaRia.run();
        assertEquals("alice", Common.UserName);
        assertEquals(Harness.mediator(), Common.P2PServerStart);
        // The saved password is reread as its MD5 hash, not as "apass".
        assertEquals(new String2MD5hash("apass").getHash(), SendCmd.password);

        // Saving an empty user name makes the next start read the user as "~~".
        save(Screens.open(GlobalConfActivity.class, i), R.id.editText2, "", R.id.save_button);
        ObdaRia.run();
        assertEquals("~~", Common.UserName);
    }

    @Test
    public void groupAndPeerPasswordsGoToTheKeyFileAndEmptyRemovesThem() {
        Robolectric.buildService(P2PService.class).create();
        save(Screens.open(GroupSettingsPasswordActivity.class, intent(GroupSettingsPasswordActivity.class, "team")),
                R.id.groupPassword, " gpass ", R.id.save_group_password_button);
        // "team,bob" is stored under the key "p~team&bob": the comma becomes "&" after the "p~"
        // prefix.
        save(Screens.open(PeerSettingsPasswordActivity.class, intent(PeerSettingsPasswordActivity.class, "team,bob")),
                R.id.peerPassword, "ppass", R.id.save_peer_password_button);
        // Emptying the map makes the two checks below depend only on what ObdaRia.run reads from
        // the key file.
        Common.groupPass = new HashMap<>();
        ObdaRia.run();
        assertEquals("gpass", Common.groupPass.get("g~team"));
        assertEquals("ppass", Common.groupPass.get("p~team&bob"));

        // An empty group password removes g~team but leaves bob's peer password.
        save(Screens.open(GroupSettingsPasswordActivity.class, intent(GroupSettingsPasswordActivity.class, "team")),
                R.id.groupPassword, "", R.id.save_group_password_button);
        Common.groupPass = new HashMap<>();
        ObdaRia.run();
        assertFalse(Common.groupPass.containsKey("g~team"));
        assertEquals("ppass", Common.groupPass.get("p~team&bob"));
    }

    @Test
    public void tunnelsEditorShowsAndSavesThePeersTunnels() throws Exception {
        Robolectric.buildService(P2PService.class).create();
        Files.write(new File(Common.appData, "bob(team).cfg").toPath(),
                "[ACCESS]\nltcp,1,2\n[TUNNELS]\nltcp,3389,127.0.0.1,3390\nshort\n".getBytes());
        SetTunnelsActivity t = Screens.open(SetTunnelsActivity.class, intent(SetTunnelsActivity.class, "team,bob"));
        assertEquals("ltcp,3389,127.0.0.1,3390\n", ((EditText) t.findViewById(R.id.editTunnels)).getText().toString());
        save(t, R.id.editTunnels, "ludp,53,127.0.0.1,5353\nltcp,22,127.0.0.1,2222", R.id.save_tunnels_button);
        // The saved text is split into its two lines, even though it lacks a final newline.
        assertArrayEquals(new String[] {"ludp,53,127.0.0.1,5353", "ltcp,22,127.0.0.1,2222"}, Common.getPeerTunnels("team", "bob"));
        // The [ACCESS] section before the tunnels is kept as it was.
        assertTrue(Files.readString(new File(Common.appData, "bob(team).cfg").toPath()).startsWith("[ACCESS]\nltcp,1,2\n"));

        // A folder with the config file's name cannot be opened for writing, so the save fails and
        // the screen does not finish.
        new File(Common.appData, "carol(team).cfg").mkdir(); // a config file that cannot be written
        t = Screens.open(SetTunnelsActivity.class, intent(SetTunnelsActivity.class, "team,carol"));
        t.findViewById(R.id.save_tunnels_button).performClick();
        assertFalse(t.isFinishing());
    }
}

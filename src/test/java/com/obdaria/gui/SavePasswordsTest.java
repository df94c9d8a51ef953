/*
 * Round-trips the password map through "<user>.key": SavePasswords writes Common.groupPass for
 * Common.UserName, and a new Common reads the file back into groupPass. A second test points the
 * writer at a device that fails every write, and checks that the failure is reported and the
 * stream closed.
 */
package com.obdaria.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obdaria.common.Common;
import com.obdaria.common.String2MD5hash;
import com.obdaria.mediator.SendCmd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SavePasswordsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Saves the passwords as the settings screens do, then reads them back as the next start does. */
    private Map<String, String> saveAndRestart(Map<String, String> passwords) throws Exception {
        // Both data folders point at the temporary folder, where global.conf names alice and where
        // the key file is written and read.
        Common.appData = Common.intData = dir.getRoot().getPath();
        Files.writeString(new File(dir.getRoot(), "global.conf").toPath(), "UserName=alice\n");
        Common.UserName = "alice";
        Common.groupPass = new HashMap<>(passwords);
        new SavePasswords(new FileOutputStream(new File(dir.getRoot(), "alice.key"))).savePasswords();
        // Clearing the map, the user and SendCmd.password first means every value asserted after
        // this call comes from the files.
        Common.groupPass = new HashMap<>();
        Common.UserName = "~~";
        SendCmd.password = null;
        new Common(new String[] {""});
        return Common.groupPass;
    }

    @Test(timeout = 20000)
    public void keyFileSavedIsReadBackByCommonAndLogsIn() throws Exception {
        // With o~autoLogin set to true, the m~alice entry logs in: SendCmd.password becomes the
        // MD5 hash of "apass".
        Map<String, String> auto = Map.of("o~autoLogin", "true", "m~alice", "apass", "g~team", "teampw", "p~bob", "bobpw");
        assertEquals(auto, saveAndRestart(auto));
        assertEquals(new String2MD5hash("apass").getHash(), SendCmd.password);
        // Read as ISO-8859-1, the key file must not contain the group password "teampw" as plain
        // text.
        assertFalse(Files.readString(new File(dir.getRoot(), "alice.key").toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("teampw"));

        Map<String, String> manual = Map.of("o~autoLogin", "false", "m~alice", "apass");
        // With autoLogin false the map still comes back whole, but no login password is set.
        assertEquals(manual, saveAndRestart(manual));
        assertNull(SendCmd.password);

        Map<String, String> large = new HashMap<>(manual); // some 3 KB, more than a pipe's default buffer
        for (int i = 0; i < 60; i++)
            large.put("g~group" + i, "password-of-group-" + i);
        // A hang while writing or reading so large a file fails the test through its 20 s timeout
        // rather than blocking the run.
        assertEquals(large, saveAndRestart(large));
    }

    @Test(timeout = 20000)
    public void aKeyFileThatCannotBeWrittenIsReportedAndClosed() throws Exception {
        Common.UserName = "alice";
        Common.groupPass = new HashMap<>(Map.of("m~alice", "apass"));
        // Opening /dev/full succeeds, but every write to it fails for lack of space.
        FileOutputStream full = new FileOutputStream("/dev/full"); // a full disk
        assertFalse(new SavePasswords(full).savePasswords());
        // The channel reports closed, so savePasswords closes its stream on the failure path as
        // well.
        assertFalse(full.getChannel().isOpen());
    }
}

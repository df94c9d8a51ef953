package com.obdaria.gui;

import static org.junit.Assert.assertEquals;

import com.obdaria.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A class of its own: the core starts once per JVM, and here it starts with the wrong password. */
@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {
    @Test
    public void aPasswordThatTheMediatorRefusesOpensTheSettingsScreen() throws Exception {
        Harness.login("alice", "wrong");
        Screens.openMain();
        assertEquals("Forbidden", Screens.started(GlobalConfActivity.class).getStringExtra(MainActivity.ERROR_CODE));
    }
}

package com.obdaria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private static Handler collect(List<Object> into) {
        return new Handler(Looper.getMainLooper(), m -> into.add(m.obj));
    }

    @Test
    public void lineReachesOutputsOfItsLevelAndLogCommandChangesLevel() {
        ByteArrayOutputStream errors = new ByteArrayOutputStream(), flow = new ByteArrayOutputStream();
        List<Object> screen = new ArrayList<>(), peers = new ArrayList<>();
        Log.set(new Log("errors", new PrintStream(errors), Log.LEVEL_ERROR));
        Log.get().addLog("flow", new PrintStream(flow), Log.LEVELS_FLOW, true);
        Log.get().addLog("screen", null, Log.LEVEL_STATE, true, collect(screen));
        Log.setPeersActivityHandler(collect(peers));
        Log.get().println("bob", "team", Log.LEVEL_STATE, "CONNECTED");
        Log.get().println(null, null, Log.LEVEL_ERROR, "broken");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flow.toString().trim().endsWith("  team,bob - CONNECTED"));
        assertFalse(flow.toString().contains("broken"));
        assertTrue(errors.toString().trim().endsWith("  broken"));
        assertFalse(errors.toString().contains("CONNECTED"));
        assertEquals(1, screen.size());
        assertTrue(screen.get(0).toString().endsWith("  team,bob - CONNECTED\n"));
        assertEquals(List.of("LEVEL_GUI_STATE team,bob - CONNECTED"), peers);
        assertEquals(1, Log.logLineNum);

        // log=<levels>,<output number>: the one output of a new log now takes warnings
        Log.set(new Log("errors", new PrintStream(errors), Log.LEVEL_ERROR));
        Commands cmd = new Commands();
        assertEquals("WRONG COMMAND", cmd.processCommand("log=" + Log.LEVEL_WARN + ",0", false));
        Log.get().println(null, null, Log.LEVEL_WARN, "first warning");
        assertEquals("OK", cmd.processCommand("log=" + Log.LEVEL_WARN + ",1", false));
        Log.get().println(null, null, Log.LEVEL_WARN, "second warning");
        assertFalse(errors.toString().contains("first warning"));
        assertTrue(errors.toString().contains("second warning"));
    }

    @Test
    public void everyOutputGetsThePrefixOfALineBuiltFromPieces() {
        ByteArrayOutputStream one = new ByteArrayOutputStream(), two = new ByteArrayOutputStream();
        Log.set(new Log("one", new PrintStream(one), Log.LEVEL_INFO));
        Log.get().addLog("two", new PrintStream(two), Log.LEVEL_INFO, true);
        Log.get().print("bob", "team", Log.LEVEL_INFO, "took ");
        Log.get().println("bob", "team", Log.LEVEL_INFO, 42);
        assertTrue(one.toString().trim().endsWith("  team,bob - took 42"));
        assertTrue(two.toString().trim().endsWith("  team,bob - took 42"));
    }
}

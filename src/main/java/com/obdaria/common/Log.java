/*
 * Routes log lines to named outputs, each a PrintStream or an Android Handler, keeping a line only
 * where the output's bit mask shares a bit with the call's level. A static singleton is installed
 * with set and read with get. println, print and exception are synchronized and share frontOfLine,
 * so text from print continues without a prefix until a println or exception ends the line. Lines
 * with LEVEL_GUI_STATE or LEVEL_RUN bits also go, tagged, to a static activity Handler, whatever
 * the output masks are.
 */
package com.obdaria.common;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Log {
    /**
     * Counts lines written to stream outputs for any LEVELS_FLOW bit; set() resets it to zero.
     */
    public static int logLineNum;
    /**
     * Each level is a single bit, so levels and masks combine with OR and are tested with AND.
     */
    public static int LEVEL_ERROR = 1;
    public static int LEVEL_WARN = 2;
    public static int LEVEL_INFO = 4;
    public static int LEVEL_STATE = 8;
    public static int LEVEL_STAT1 = 16;
    public static int LEVEL_STAT2 = 32;
    public static int LEVEL_DEBUG1 = 64;
    public static int LEVEL_DEBUG2 = 128;
    public static int LEVEL_CONNECTING = 256;
    public static int LEVEL_RUN = 512;
    public static int LEVEL_FILE = 1024;

    /**
     * Combined masks; for example LEVEL_GUI_STATE is 8 | 256 | 1024 = 1288, so a LEVEL_CONNECTING
     * call matches it.
     */
    public static int LEVELS_FLOW = LEVEL_WARN | LEVEL_INFO | LEVEL_STATE | LEVEL_CONNECTING;
    public static int LEVEL_GUI_STATE = LEVEL_STATE | LEVEL_CONNECTING | LEVEL_FILE ;
    public static int LEVELS_CONSOLE = LEVEL_ERROR | LEVEL_WARN | LEVEL_INFO | LEVEL_STATE | LEVEL_CONNECTING ;

    /**
     * Adding under an existing key replaces that output, and iteration follows HashMap order,
     * which is what changeLogLevel's index counts.
     */
    private final HashMap<String, LogParams> outputStreams = new HashMap<String, LogParams>();
    /**
     * True when the next text starts a new line and so gets the time and peer prefix.
     */
    private boolean frontOfLine;
    private final DateFormat df;
    private static Log singleton = null;

    /**
     * Replaces the process-wide instance; get returns null until this has run.
     */
    public static void set(Log log) { singleton = log; logLineNum = 0; }
    public static Log get() { return singleton; }


    public Log(String key, PrintStream log, int level) {
         // The first output has noPrintStat true, so println writes it without the level number.
         outputStreams.put(key, new LogParams(log, level,true,null));
         frontOfLine = true;
         // Used only through time(), which is called only from synchronized methods, so one thread
         // at a time formats with it.
         df = DateFormat.getDateTimeInstance();
         df.setTimeZone(TimeZone.getTimeZone("Europe/Sofia"));
     }

    public synchronized void removeLog(String key) {
         outputStreams.remove(key);
     }

     public synchronized void addLog(String key, PrintStream log, int level , boolean noPstats) {
         outputStreams.put(key, new LogParams(log, level , noPstats, null));
     }

     public synchronized void addLog(String key, PrintStream log, int level , boolean noPstats, Handler myHandler) {
         outputStreams.put(key, new LogParams(log, level , noPstats, myHandler));
     }

     /**
      * A null filename gives System.out; otherwise the file is opened for appending, and a path
      * that cannot be opened throws FileNotFoundException.
      */
     public PrintStream getStream(String filename) throws FileNotFoundException {
         PrintStream ps = System.out;

         if (filename != null) {
             File logFile = new File(filename);
             FileOutputStream for_append = new FileOutputStream(logFile, true);
             ps = new PrintStream(for_append);
         }
         return ps;
     }

     private String time() {
             Date date = new Date();
             return df.format(date);
         }

    /**
     * Shared by all instances; while null, the GUI and run messages are dropped.
     */
    private static Handler pHandler;

    public static void setPeersActivityHandler(Handler ppHandler){
        pHandler=ppHandler;
    }


    public synchronized void println(String peer, String group, int level , Object oLine)
    {
        String peerString = "", gui_peerString="";

         if (peer != null)
         {
            // Group is joined as passed, so a null group prints as "null".
            peerString = (group + "," + peer + " - ");
         }
         // Sent before the output loop, independent of any output's mask.
         if(0 != (LEVEL_GUI_STATE & level)) {
             Message re_msg = new Message();
             re_msg.obj = "LEVEL_GUI_STATE " + peerString+ oLine;
             if (pHandler != null) pHandler.sendMessage(re_msg);
         }
         if(Log.LEVEL_RUN  == (LEVEL_RUN & level)) {
             Message re_msg = new Message();
             re_msg.obj = "LEVEL_RUN " + peerString+ oLine;
             if (pHandler != null) pHandler.sendMessage(re_msg);
         }

        for (Map.Entry<String, LogParams> outputStream : outputStreams.entrySet()) {

                 LogParams lp = outputStream.getValue();
                    if (0 != (lp.logLevel & level))
                    {
                        // With noPrintStat false the level number leads; level 8 for peer p in
                        // group g gives "8%<time>  g,p - " and then the text.
                        gui_peerString = lp.noPrintStat ? time() + "  " + peerString : level+"%" +   time() + "  " + peerString;


                        String line;
                        // After a print the line is already open, so only the bare text is added.
                        if (frontOfLine)
                            line = gui_peerString + oLine;
                        else
                            line = String.valueOf(oLine);

                        // A Handler output gets the newline inside the message text, because
                        // nothing else ends the line for it.
                        if(lp.lHandler!= null) {
                            Message re_msg = new Message();
                            re_msg.obj = line + "\n";
                            lp.lHandler.sendMessage(re_msg);
                        }
                        else

                        {
                            // Counted once per matching stream, so one call can add more than one.
                            if (0 != (LEVELS_FLOW & level) )logLineNum++;
                            lp.outputStream.println(line);
                            lp.outputStream.flush();
                        }

                    }
                }
        // Set after all outputs, so each gets the same prefix and the reset holds even when no mask matched.
        frontOfLine = true;  // line ended - next call starts with the prefix
        }


    public synchronized void print(String peer, String group, int level , Object oLine)
    {
        String peerString = "";

        if (peer != null)
        {
            peerString = (group + "," + peer + " - ");
        }
        if(0 != (LEVEL_GUI_STATE & level)) {
            Message re_msg = new Message();
            re_msg.obj = "LEVEL_GUI_STATE " + peerString+ oLine;
            if (pHandler != null) pHandler.sendMessage(re_msg);
        }
        if(Log.LEVEL_RUN  == (LEVEL_RUN & level)) {
            Message re_msg = new Message();
            re_msg.obj = "LEVEL_RUN " + peerString+ oLine;
            if (pHandler != null) pHandler.sendMessage(re_msg);
        }

        for (Map.Entry<String, LogParams> outputStream : outputStreams.entrySet()) {

            LogParams lp = outputStream.getValue();
            if ( (lp.logLevel & level) != 0)
            {
                String line;
                // Unlike println, noPrintStat false here means no time at all, only the peer part.
                String prefix = lp.noPrintStat ? time() + "  " + peerString : peerString;

                if (frontOfLine)
                    line = prefix + oLine;
                else
                    line = String.valueOf(oLine);

                if(lp.lHandler!= null)
                {
                    Message re_msg = new Message();
                    // No newline is added, so the receiver joins this text with the next call's.
                    re_msg.obj = line ;
                    lp.lHandler.sendMessage(re_msg);
                }
                else
                {
                    lp.outputStream.print(line);
                    lp.outputStream.flush();
                }

            }
        }
        frontOfLine = false; // mid-line - next call continues without the prefix
    }

    public synchronized void exception(String peer, String group, int level , Throwable e)
     {
        String peerString = "";

        if (peer != null) {
             peerString = (group + "," + peer + " - ");
         }


         for (Map.Entry<String, LogParams> outputStream : outputStreams.entrySet()) {
                LogParams lp = outputStream.getValue();
                if (0 != (lp.logLevel & level) ) {
                    String prefix = lp.noPrintStat ? time() + "  " + peerString : peerString;
                    PrintStream p = lp.outputStream;

                    // The thread name is printed only at line start; the stack trace always goes
                    // to the output's PrintStream, even for outputs that carry a Handler.
                    if (frontOfLine)
                    {
                        p.print(prefix + Thread.currentThread().getName() + ": ");
                    }

                    e.printStackTrace(p);
                    p.println();
                    p.flush();
                }
            }
         // The trace ends its line, so the next call starts with a prefix again.
         frontOfLine = true;
    }

    /**
     * The log command's output number counts the outputs in the map's order; a number past the last
     * changes nothing.
     */
    public synchronized void changeLogLevel(int index, int level) {
        // Post-decrement changes the entry reached when index counts down to zero; a negative
        // index never matches.
        for (LogParams lp : outputStreams.values())
            if (index-- == 0) lp.logLevel = level;
    }

    /**
     * Settings of one output: a stream, an optional Handler that println and print use instead of
     * the stream, a level mask and the prefix-style flag.
     */
    static class LogParams
    {
        LogParams(PrintStream ps, int lev, boolean pstats, Handler hand)
        {
            outputStream = ps;
            logLevel = lev;
            noPrintStat = pstats;
            lHandler=hand;
        }
        PrintStream outputStream;
        Handler lHandler;
        int logLevel;
        boolean noPrintStat;
    }

}

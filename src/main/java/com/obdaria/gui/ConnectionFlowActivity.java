/*
 * Shows the connection-flow log for one group and peer, and starts the requested tunnel once that
 * peer is reported in state 1. onResume takes "group,peer" and the tunnel type from the launching
 * intent, replays matching lines from connflow.log and starts GetPeers with mHandler. mHandler
 * runs on its own HandlerThread and receives both live flow lines from the Log registration and
 * HashMap peer-state snapshots. View changes are handed to the UI thread through runOnUiThread. A
 * DISCONNECTED line, the back key or the disconnect action all return to PeersActivity for the
 * same group.
 */
package com.obdaria.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaria.R;
import com.obdaria.common.Common;
import com.obdaria.common.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public class ConnectionFlowActivity extends AppCompatActivity {
    private TextView textView = null;
    private String peer;
    private String group;
    private String group_peer;
    /**
     * Static, so it can be reached from elsewhere; each new instance's onCreate replaces it.
     */
    public static Handler mHandler;
    private HashMap<String, PeerState> peerstates;
    /**
     * 10000 is the value for a peer not found in the snapshot; anything above 1000 is treated as
     * offline.
     */
    private int state = 10000;
    /**
     * 0 voice, 1 rdptunnel, 2 vnctunnel, 3 sshtunnel, 99 an unrecognised type name, and -1 no type
     * given, in which case no connect command is sent.
     */
    private int tunnelType = 0;
    private HandlerThread handlerThread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("ConnectionFlowActivity onCreate");

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setBackgroundDrawable( new ColorDrawable(Color.parseColor("#ffb62f")));

        setContentView(R.layout.activity_connection_flow);


        textView = (TextView)findViewById(R.id.flowBox);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setTextSize(18);
        Common.context = this;



        handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();

        // Now get the handler for this thread
        Looper looper = handlerThread.getLooper();
        // receives connection flow log lines and peer states
        mHandler = new Handler(looper) {
            public void handleMessage(Message msg) {
                // Dispatch uses the exact runtime class, so only a plain String or a plain HashMap
                // is handled; a subclass falls through both branches.
                if (msg.obj.getClass().equals(String.class)) {
                    String logLine = (String) msg.obj;
                    if (logLine.contains("RUN,")) {
                        // The target is everything after the first "RUN,"; appName is its last
                        // dot-separated part, so "RUN, org.demo.viewer" yields "viewer" for the
                        // prompt.
                        String[] app = logLine.split("RUN,");
                        String appName = app[1].trim().substring(app[1].trim().lastIndexOf(".") + 1);
                        System.out.println("APP: " + app[1]);
                        // A target beginning with http is opened straight away by calling the
                        // listener directly, with no dialog; any other target needs a Yes in the
                        // prompt first.
                        if (app[1].trim().startsWith("http")) {
                            new MyDialogInterface(app[1].trim()).onClick(null, 0);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionFlowActivity.this);
                            builder.setMessage("Press Yes or No").setTitle("Do you want to run " + appName).setCancelable(false).setPositiveButton("Yes", new MyDialogInterface(app[1].trim())).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                    else {
                        // Each line must contain " - ". The last space-separated word before it is
                        // compared with group_peer, the "group,peer" string from the intent: for
                        // "x y g1,alice - SEEKING" that word is "g1,alice" and flowLine[1] is
                        // "SEEKING".
                        String[] flowLine = logLine.split(" - ");
                        String peer_group = flowLine[0].substring(flowLine[0].lastIndexOf(" ") + 1); // Log Peer,Group
                        if (peer_group.equals(group_peer)) {
                            // A disconnect leaves this screen for the group's peer list, and the
                            // return keeps the line from being appended.
                            if (flowLine[1].contains("DISCONNECTED")) {
                                Intent intent = new Intent(ConnectionFlowActivity.this, PeersActivity.class);
                                intent.putExtra("com.obdaria.gui.group_name", group);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                ConnectionFlowActivity.this.startActivity(intent);
                                ConnectionFlowActivity.this.finish();
                                return;
                            }
                            // A new SEEKING attempt clears earlier text; the clear is posted
                            // before appendText's post, so it runs first and the SEEKING line
                            // itself survives.
                            if (flowLine[1].contains("SEEKING")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textView.setText("");
                                    }
                                });
                            }
                            appendText(flowLine[1]);
                        }
                    }
                } else if(msg.obj.getClass().equals(HashMap.class)){
                    // receiving peer status
                    peerstates = (HashMap) msg.obj;
                    Iterator it = peerstates.values().iterator();
                    // Reset before each snapshot, so a peer missing from the map reads as 10000
                    // and is treated as offline.
                    state = 10000;
                    while (it.hasNext()) {
                        PeerState pstates = (PeerState) it.next();
                        if (pstates.peername.equals(peer)) {
                            state = pstates.status;
                            break;
                        }
                    }

                    // Each command runs on a new thread. For group g1, peer alice and tunnelType 1
                    // the command is "connect=g1,alice,udp,rdptunnel", while type 99 sends the
                    // bare "connect=g1,alice".
                    if (state == 1) {
                        if  (tunnelType == 99) {
                            new Thread(new SendCommand("connect=" + group + "," + peer, null), "SendCommand").start();
                        } else if (tunnelType == 0) {
                            new Thread(new SendCommand("connect=" + group + "," + peer + ",udp,voice", null), "SendCommand").start();
                        } else if (tunnelType == 1) {
                            new Thread(new SendCommand("connect=" + group + "," + peer + ",udp,rdptunnel", null), "SendCommand").start();
                        } else if (tunnelType == 2) {
                            new Thread(new SendCommand("connect=" + group + "," + peer + ",udp,vnctunnel", null), "SendCommand").start();
                        } else if (tunnelType == 3) {
                            new Thread(new SendCommand("connect=" + group + "," + peer + ",udp,sshtunnel", null), "SendCommand").start();
                        }
                    }
                    // Covers both a reported state above 1000 and a peer absent from the snapshot;
                    // the Toast can be built on this thread because the HandlerThread has a
                    // Looper.
                    if (state > 1000) {
                        Toast.makeText(getApplicationContext(), "'" + peer + "' is not online!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        };

        // To get messages related to connectionFlow
        Log.get().addLog("ConnectionFlowKey", System.out, Log.LEVELS_FLOW, false, mHandler);

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume, so a resume without fresh extras sends no connect command.
        tunnelType = -1;
        Intent chosenTunnel = getIntent();
        Bundle b = null;

        if (chosenTunnel != null) {
            b = chosenTunnel.getExtras();
            // Clearing the intent consumes the extras: later resumes keep the current group and
            // peer, and only re-read the log and re-query peer states.
            setIntent(null);
        }

        if (b != null) {
            group_peer = b.getString("com.obdaria.gui.group_name");
            // The extra must hold "group,peer": "g1,alice" gives group g1 and peer alice, and a
            // value without a comma makes names[1] throw.
            String[] names = group_peer.split(",");
            group = names[0];
            peer = names[1];

            String typeName = b.getString("com.obdaria.gui.tun_type");
            if (typeName != null) {
                // Only a launch that carries a tunnel type starts a fresh SEEKING view; the replay
                // below appends after it.
                textView.setText("SEEKING... '" + peer + "'");
                int typeCode;
                // Maps the name to a tunnel code in two steps, so "sshtunnel" becomes 3 and any
                // other name ends as 99.
                switch (typeName) {
                    case ("voice"):
                        typeCode = 0;
                        break;
                    case ("rdptunnel"):
                        typeCode = 1;
                        break;
                    case ("vnctunnel"):
                        typeCode = 2;
                        break;
                    case ("sshtunnel"):
                        typeCode = 3;
                        break;
                    default:
                        typeCode = -1;
                }

                switch (typeCode) {
                    case 0:
                        tunnelType = 0;
                        break;
                    case 1:
                        tunnelType =1;
                        break;
                    case 2:
                        tunnelType =2;
                        break;
                    case 3:
                        tunnelType =3;
                        break;
                    default:
                        tunnelType = 99;
                }

            }
        }

        setTitle("Log for '" + peer + "'");

        // construct textView
        try {
            String line;
            // Replays earlier history for this pair with the same " - " parsing the handler uses;
            // a missing file only prints a message.
            BufferedReader br = new BufferedReader(new FileReader(Common.appData + File.separatorChar + "connflow.log"));
            while ((line = br.readLine()) != null) {
                String[] flowLine = line.split(" - ");

                String peer_group = flowLine[0].substring(flowLine[0].lastIndexOf(" ") + 1); // Log Peer,Group
                if (peer_group.equals(group_peer)) {
                    // readLine strips line endings, so a newline is appended back.
                    appendText(flowLine[1] + "\n");
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            System.err.println(e.getMessage());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }

        // to get information about peer state
        new Thread(new GetPeers(group, mHandler), "GetPeerss").start();


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        System.out.println("ConnectionFlowActivity onDestroy");
        // Unregistered before the thread quits, so no further log lines are handed to the stopped
        // looper.
        Log.get().removeLog("ConnectionFlowKey");
        handlerThread.quit();
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.connection_flow, menu);
        return true;
    }


    class MyDialogInterface implements DialogInterface.OnClickListener {
        String app;

        MyDialogInterface(String str) {
            app = str;
        }

        public void onClick(DialogInterface dialog, int id) {
            Intent intent;
            if (app.startsWith("http")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(app));
            } else {
                intent = getPackageManager().getLaunchIntentForPackage(app);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=" + app));
                }
            }
            startActivity(intent);
        }
    }

    /**
     * Posted to the UI thread because callers run on the handler thread. After appending, it
     * scrolls by how far the last line's bottom lies below the visible area: bottom 900, scrollY
     * 200 and height 600 give 100. Before the first layout getLayout is null and no scroll
     * happens.
     */
    private synchronized void appendText(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                textView.append(text);
                Layout layout = textView.getLayout();
                if (layout != null) {
                    int scrollDelta = layout.getLineBottom(textView.getLineCount() - 1)
                            - textView.getScrollY() - textView.getHeight();
                    if (scrollDelta > 0)
                        textView.scrollBy(0, scrollDelta);
                }
            }
        });
    }


    @Override
    public void onBackPressed()
    {

        super.onBackPressed();
        Intent intent = new Intent(ConnectionFlowActivity.this, PeersActivity.class);
        intent.putExtra("com.obdaria.gui.group_name", group);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ConnectionFlowActivity.this.startActivity(intent);
    }

    public void disconnect(View v) {
        Toast.makeText(getApplicationContext(), "DISCONNECTING", Toast.LENGTH_SHORT).show();
        // The disconnect is sent on a background thread, and this screen closes at once without
        // waiting for it.
        new Thread(new SendCommand("disconnect=" + peer, null), "SendCommand").start();
        Intent intent = new Intent(ConnectionFlowActivity.this, PeersActivity.class);
        intent.putExtra("com.obdaria.gui.group_name", group);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ConnectionFlowActivity.this.startActivity(intent);
        finish();
    }

}

/*
 * Lists the peers of one group and lets the user open a peer's actions, its connection flow or its
 * settings. Each onResume registers mHandler with Log, reads the group name from the intent and
 * calls RefreshPeers, which starts a GetPeers worker that is given mHandler. mHandler runs on its
 * own HandlerThread. A HashMap message becomes peerstates and is drawn by fillData. A String
 * message triggers another refresh, a toast, or is forwarded to ConnectionFlowActivity. Every view
 * change is posted to the UI thread with runOnUiThread, and each next activity gets "group,peer"
 * strings in the com.obdaria.gui.group_name extra.
 */
package com.obdaria.gui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaria.R;
import com.obdaria.common.Log;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class PeersActivity extends AppCompatActivity {
    /**
     * Also used by onResume as the "nothing selected" value for selected, since no list position
     * of a normal-sized list equals 10000.
     */
    public final static int NOTIFICATION_ID = 10000;

    private Thread worker;
    private String group;  // current group

    private ListView listView;
    /**
     * Row index highlighted in dark gray by the adapter. It is set on click and reset to
     * NOTIFICATION_ID on every resume.
     */
    private int selected; //selected peer in listview

    private HandlerThread handlerThread;
    /**
     * Created in onCreate on handlerThread's looper. It is handed to Log and to each GetPeers
     * worker, so replies are handled off the UI thread.
     */
    private Handler mHandler = null;
    /**
     * Written on the handler thread and read by fillData on the UI thread. It maps peer keys to
     * PeerState, which carries the status code and peername used for sorting and labels.
     */
    private HashMap<String, PeerState> peerstates;
    /**
     * Labels built by fillData, one per sorted peer. The adapter's getView reads them by position
     * to pick colors.
     */
    private String[] peers;


    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffb62f")));

        setContentView(R.layout.activity_peers);

        listView = (ListView) findViewById(R.id.peers_list);// get the listview
        TextView t = (TextView) findViewById(R.id.initial_peers);
        t.setText("Connecting to server...");

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(android.R.color.darker_gray);

        // A dedicated looper thread, so message handling never blocks the UI. onDestroy quits it,
        // and messages sent after that are dropped.
        handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();

        Looper looper = handlerThread.getLooper();
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // Dispatches on the exact runtime class of msg.obj, which must not be null.
                // Subclasses of String or HashMap would match neither branch.
                if(msg.obj.getClass().equals(String.class)) {
                    //maybe statuschange=LEVEL_GUI_STATE or level=LEVEL_RUN
                    String res = (String)msg.obj;
                    // A status change reported through Log redraws the list by fetching peers
                    // again, on the UI thread because RefreshPeers touches views.
                    if(res.indexOf("LEVEL_GUI_STATE") != -1) {//status change
                        PeersActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RefreshPeers();
                            }
                        });
                    }
                    // A run request is not handled here. A copy of the text is passed on only if
                    // ConnectionFlowActivity currently has a handler, otherwise it is silently
                    // skipped.
                    if(res.indexOf("LEVEL_RUN") != -1 && res.indexOf("RUN") != -1) { //request to connect
                        Message msg2 = new Message();
                        msg2.obj = res;
                        //forward to ConnectionFlowActivity
                        if(ConnectionFlowActivity.mHandler != null) ConnectionFlowActivity.mHandler.sendMessage(msg2);
                    }else if(res.indexOf("ALREADY EXIST") != -1) {
                        // The peer is already connected, so the list is refreshed to show its
                        // current state and the user is told why nothing new happened.
                        PeersActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RefreshPeers();
                                Toast.makeText(getApplicationContext(), "Connection to this peer already exist!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }else if(msg.obj.getClass().equals(HashMap.class)) {
                    // The raw HashMap is stored before the UI post, so fillData reads whatever map
                    // arrived last.
                    peerstates = (HashMap) msg.obj;
                    PeersActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fillData();
                        }
                    });
                }
            }
        };

        // Long-pressing a row opens the peers_item_longpress menu handled in
        // onContextItemSelected.
        registerForContextMenu(listView);
    }

    /**
     * Shows which group is being fetched and starts a new GetPeers worker each call. Several
     * workers may run at once if refreshes come quickly.
     */
    private void RefreshPeers() {//send command getpeers...
        TextView t = (TextView) findViewById(R.id.initial_peers);
        t.setText("Connecting to group " + group);

        worker = new Thread(new GetPeers(group, mHandler),"GetPeerss");
        worker.start();
    }

    /**
     * Orders peer keys by descending status, then by peername ascending. Two keys with equal
     * status and equal name compare as 0.
     */
    class ValueComparator implements Comparator<String> {

        Map<String, PeerState> base;

        public ValueComparator(Map<String, PeerState> base) {
            this.base = base;
        }

        // Note: this comparator imposes orderings that are inconsistent with equals.
        @Override
        public int compare(String a, String b) {
            // Example: status 5 versus 1 gives di=4>0, so a sorts first and returns -1. Status 1
            // versus 1 falls back to name order, so "alice" comes before "bob".
            int di = base.get(a).status-base.get(b).status;
            int dc = base.get(a).peername.compareTo(base.get(b).peername);

            if (di > 0) {
                return -1;
            } else if(di == 0) {
                return dc;
            } else {
                return 1;
            }
        }
    }

    /**
     * Rebuilds the list from peerstates, read once, since the handler thread may replace it
     * meanwhile. It shows the placeholder text as "No online peers" and empties the list when the
     * map is null or empty, and hides the text otherwise.
     */
    synchronized private void fillData() {
        int i = 0;
        HashMap<String, PeerState> states = peerstates;

        TextView t = (TextView) findViewById(R.id.initial_peers);
        if(states!=null && states.size()>0) {
            t.setVisibility(View.INVISIBLE);

            // sort peers
            ValueComparator vc =  new ValueComparator(states);
            // The TreeMap gets its ordering from the comparator, so iterating values() yields
            // peers highest status first.
            TreeMap<String,PeerState> sorted_map = new TreeMap(vc);
            sorted_map.putAll(states);

            peers = new String[sorted_map.size()];
            // Maps each status code to a label suffix. 3 is seeking, 2 and 4 are connecting, 5 is
            // outgoing connected, 7 is incoming connected, 1 is idle, and any other value is
            // offline. The click and color logic later key on these suffix words.
            for(PeerState pss: sorted_map.values()) {
                if(pss.status==3) {
                    peers[i++] = pss.peername + " (seeking)";
                }else if(pss.status==2 || pss.status==4) {
                    peers[i++] = pss.peername + " (connecting)";
                }else if(pss.status==5) {
                    peers[i++] = pss.peername + " (-> connected)";
                }else if(pss.status==7) {
                    peers[i++] = pss.peername + " (<- connected)";
                } else if(pss.status==1) {
                    peers[i++] = pss.peername + " (idle)";
                } else {
                    peers[i++] = pss.peername + " (offline)";
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.peer_row, peers) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Get the current item from ListView
                    View view = super.getView(position,convertView,parent);

                    TextView tv = (TextView) view;
                    tv.setBackgroundColor(Color.LTGRAY);
                    // Colors are chosen by searching the label text, checked in this order. Labels
                    // for seeking and connecting fall through to black on yellow.
                    if(peers[position].indexOf("idle")!=-1) {
                        tv.setTextColor(Color.GREEN);
                        tv.setBackgroundColor(Color.GRAY);
                    }else if(peers[position].indexOf("offline")!=-1) {
                        tv.setTextColor(Color.RED);
                    }else if(peers[position].indexOf("<- connected")!=-1) {
                        tv.setTextColor(Color.BLUE);
                        tv.setBackgroundColor(Color.GRAY);
                    }else if(peers[position].indexOf("-> connected")!=-1) {
                        tv.setTextColor(Color.CYAN);
                        tv.setBackgroundColor(Color.GRAY);
                    }else {
                        tv.setTextColor(Color.BLACK);
                        tv.setBackgroundColor(Color.YELLOW);
                    }
                    // highlight the selected item
                    if (selected == position) {
                        // Overrides the state color for the clicked row.
                        tv.setBackgroundColor(Color.DKGRAY);
                    }

                    return view;
                }
            };

            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The row is remembered so getView highlights it the next time the list is
                    // drawn.
                    selected = position;

                    String peer = (String) ((TextView) view).getText();
                    ((TextView) view).setText(peer);
                    // The peer name is taken as the text before the first space, so for "alice
                    // (idle)" peerName is "alice".
                    String[] peer_info = peer.split(" ");
                    String peerName = peer_info[0];

                    // Idle and offline peers open ServicesActivity with "group,peer,ONLINE" or
                    // "group,peer,OFFLINE", which its onResume splits on commas. Seeking,
                    // connecting and connected peers go straight to ConnectionFlowActivity.
                    if (peer.indexOf("idle") != -1) {
                        Intent intent1 = new Intent(PeersActivity.this, ServicesActivity.class);
                        intent1.putExtra("com.obdaria.gui.group_name", group + "," + peerName + "," + "ONLINE");
                        startActivity(intent1);
                    } else if (peer.indexOf("offline") != -1) {
                        Intent intent1 = new Intent(PeersActivity.this, ServicesActivity.class);
                        intent1.putExtra("com.obdaria.gui.group_name", group + "," + peerName + "," + "OFFLINE");
                        startActivity(intent1);
                    }else {
                        Intent intent1 = new Intent(PeersActivity.this, ConnectionFlowActivity.class);
                        intent1.putExtra("com.obdaria.gui.group_name", group + "," + peerName);
                        startActivity(intent1);
                    }

                }
            });

        }else {
            t.setText("No online peers");
            t.setVisibility(View.VISIBLE);
            listView.setAdapter(null);
        }
    }

    @Override
    protected void onResume() {
        // Registered before the refresh so status messages from Log reach this activity's handler
        // while it is in front.
        Log.setPeersActivityHandler(mHandler);
        // Clears any highlight from an earlier visit.
        selected = NOTIFICATION_ID;
        super.onResume();

        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// group stays at its previous value, or null, when the intent has no extras. The title
			// and GetPeers then use that value.
			group = extras.getString("com.obdaria.gui.group_name");
		}
        setTitle("Peers from group '" + this.group + "'");
        // Refreshes on every resume, so the list is current after returning from a child activity.
        RefreshPeers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.peers, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
                RefreshPeers();
                return true;
            case R.id.group_pass:
                Intent intent1 = new Intent(this, GroupSettingsPasswordActivity.class);
                intent1.putExtra("com.obdaria.gui.group_name", group);
                startActivity(intent1);
                return true;
            case R.id.action_log:
                Intent in = new Intent(this, ConnectionLogActivity.class);
                startActivity(in);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.peers_item_longpress, menu);
    }

    @Override
    protected void onDestroy() {
        System.out.println("PeerswActivity onDestroy");
        // Stops the looper thread, so mHandler, which Log may still hold, no longer processes
        // messages.
        handlerThread.quit();
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String peer="", peer_info[];

        switch (item.getItemId()) {
            case R.id.menu_peers_settings_password:
                // Reads the long-pressed row's label and keeps the text before the first space as
                // the peer name, the same as a tap does.
                peer = ((TextView) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView).getText().toString();
                peer_info = peer.split(" ");
                peer = peer_info[0];
                Intent intent1 = new Intent(this,PeerSettingsPasswordActivity.class);
                intent1.putExtra("com.obdaria.gui.group_name", this.group + "," + peer);
                startActivity(intent1);
                return true;

            case R.id.menu_peers_tunnels:
                peer = ((TextView) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView).getText().toString();
                peer_info = peer.split(" ");
                peer = peer_info[0];
                Intent intent2 = new Intent(this,SetTunnelsActivity.class);
                intent2.putExtra("com.obdaria.gui.group_name", this.group+","+peer);
                startActivity(intent2);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }
}

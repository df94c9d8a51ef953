/*
 * Shows status details for one peer and offers actions on it: opening a tunnel, requesting its
 * location, or showing it on a map. onResume parses "group,peer,STATUS" from the intent, then
 * sends a sinceonline or sinceoffline command through SendCommand on a new thread, with mHandler
 * as the reply target. mHandler runs on its own HandlerThread and posts to the UI thread, where
 * the comma-separated reply fills the info views. That reply also sets coor and showOffline for
 * mapShow and mapHistory. makeTunnel turns the checked radio button into a tunnel type for
 * ConnectionFlowActivity.
 */
package com.obdaria.gui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaria.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class ServicesActivity extends AppCompatActivity {
	
	/**
	 * Extra key that carries the chosen tunnel type from makeTunnel to ConnectionFlowActivity.
	 */
	public static final String TUNNEL_TYPE = "com.obdaria.gui.tun_type";
	public static final String COORDINATES = "com.obdaria.gui.coor";
	
	/**
	 * coor holds the last location received in a reply, or "0_0" when none. status must be ONLINE
	 * or OFFLINE for onResume to send a query.
	 */
	String coor="0_0", status, peer;
	/**
	 * Set to true when the reply has status fields but no location. It becomes the offline flag
	 * added by mapHistory.
	 */
	boolean showOffline = false;
    private HandlerThread handlerThread;
    private Handler mHandler = null;
    private String group_peer, group;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffb62f")));

		setContentView(R.layout.activity_services);

		// Replies are handled on this looper thread, and view updates are then posted to the UI
		// thread.
		handlerThread = new HandlerThread("MyHandlerThread");
	    handlerThread.start();
	    
	    Looper looper = handlerThread.getLooper();
        mHandler = new Handler(looper) {
        	@Override
        	public void handleMessage(Message msg) {
          	  // msg.obj must be a String, as SendCommand always posts. An empty reply changes
          	  // nothing on screen.
          	  final String text = (String)msg.obj;
          	  if(text.length()>0) {
		            ServicesActivity.this.runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
                            // Example: "a,b,c" shows "a b" in info2 and "c" in info4, and hides
                            // info5 and info6. Replies with fewer than 3 fields are ignored.
                            String[] info = text.split(",");
		            	    if(info.length<3) return;
		            	    
		            	    TextView tv = (TextView) findViewById(R.id.info2);
		            	    tv.setTextSize(15);
		            	    tv.setText(info[0] + " " + info[1]);

                            tv = (TextView) findViewById(R.id.info4);
                            tv.setTextSize(15);
                            tv.setText(info[2]);

                            tv = (TextView) findViewById(R.id.info7);
		            	    tv.setVisibility(View.INVISIBLE);
                            Button b = (Button) findViewById(R.id.map_show);
                            b.setVisibility(View.INVISIBLE);
		            	    // More than 3 fields means info[3] and info[4] are read, so such a
		            	    // reply needs at least 5 fields.
		            	    if(info.length>3) {
                                tv = (TextView) findViewById(R.id.info5);
                                tv.setVisibility(View.VISIBLE);

                                tv = (TextView) findViewById(R.id.info6);
                                tv.setVisibility(View.VISIBLE);
                                tv.setTextSize(15);
                                tv.setText(info[3] + " " + info[4]);

                                coor = "0_0";
                                // Reset for each reply, so a later reply without a location clears
                                // any earlier coordinates.
                                showOffline = true;

                                if(info.length>5) {
                                    showOffline = false;
                                    tv = (TextView) findViewById(R.id.info7);
                                    tv.setVisibility(View.VISIBLE);
                                    b = (Button) findViewById(R.id.map_show);
                                    b.setVisibility(View.VISIBLE);

                                    // location data separated by ';', the third field is a time in milliseconds
                                    String[] coordata = info[5].split(";");
                                    // A sixth field holds at least four ';'-separated parts. Part
                                    // 0 becomes coor for mapShow, and parts 1 and 3 are shown
                                    // around the formatted time.
                                    coor = coordata[0];
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    // The time part must parse as a long. It is rendered in the
                                    // device's default time zone as yyyy-MM-dd HH:mm:ss.
                                    String date = sdf.format(new Date(Long.valueOf(coordata[2]).longValue()));
                                    tv.setText(coordata[1] + " " + date + " " + coordata[3]);
                                }
                            }else {
                                tv = (TextView) findViewById(R.id.info5);
                                tv.setVisibility(View.INVISIBLE);
                                tv = (TextView) findViewById(R.id.info6);
                                tv.setVisibility(View.INVISIBLE);
                            }
		                }
		            });
                }
            }
        };
        
        
	}

    @Override
    protected void onDestroy() {
        System.out.println("ServicesActivity onDestroy");
        handlerThread.quit();
        super.onDestroy();
    }
    
    
    
    
	@Override
	protected void onResume() {
		super.onResume();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			group_peer = extras.getString("com.obdaria.gui.group_name");
			// The extra must have at least three comma-separated parts, as PeersActivity builds
			// them for idle or offline peers. Without extras, group, peer and status keep their
			// earlier values.
			String[] parts = group_peer.split(",");
			group = parts[0];
			peer = parts[1];
			status = parts[2];
		}
		
		setTitle("Actions for '" + this.peer + "'");
		
		RadioButton r = (RadioButton) findViewById(R.id.radio_rdp);
		r.setChecked(true);
		
		TextView tv = (TextView) findViewById(R.id.info1);
	    tv.setTextSize(15);
		// The tunnel button is shown only for online peers. Any status other than ONLINE or
		// OFFLINE sends no query and leaves the button as it was.
		if(status.equals("ONLINE")) {
			// The worker posts its reply to mHandler, which fills the info views.
			new Thread(new SendCommand("sinceonline="+peer, mHandler),"SendCommand").start();//get when online
		    tv.setText("ONLINE SINCE");
			Button b = (Button) findViewById(R.id.tunnel_button);
			b.setVisibility(View.VISIBLE);
		}else if(status.equals("OFFLINE")) {
			new Thread(new SendCommand("sinceoffline="+peer, mHandler),"SendCommand").start();//get when offline
		    tv.setText("OFFLINE SINCE");
			Button b = (Button) findViewById(R.id.tunnel_button);
			b.setVisibility(View.INVISIBLE);
		}
		tv = (TextView) findViewById(R.id.info3);
	    tv.setTextSize(15);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.services, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_settings_tunnels:
	            Intent intent1 = new Intent(this,SetTunnelsActivity.class);
	    		intent1.putExtra("com.obdaria.gui.group_name", this.group+","+peer);
	    		startActivity(intent1);
	        	return true;
	        case R.id.action_settings_peerpw:
	            Intent intent2 = new Intent(this,PeerSettingsPasswordActivity.class);
	    		intent2.putExtra("com.obdaria.gui.group_name", this.group+","+this.peer);
	    		startActivity(intent2);
	        	return true;
	    	default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	public void makeTunnel(View view) {
    	String choice="";
    	// RDP is the default because onResume checks radio_rdp. If no button matches, choice stays
    	// empty.
    	if(((RadioButton) findViewById(R.id.radio_rdp)).isChecked()) {
    		choice = "rdptunnel";
    	}else if(((RadioButton) findViewById(R.id.radio_vnc)).isChecked()) {
    		choice = "vnctunnel";
    	}else if(((RadioButton) findViewById(R.id.radio_ssh)).isChecked()) {
    		choice = "sshtunnel";
    	}else if(((RadioButton) findViewById(R.id.radio_other)).isChecked()) {
    		choice = "tunnel";
    	}else if(((RadioButton) findViewById(R.id.radio_voice)).isChecked()) {
			choice = "voice";
		}else if(((RadioButton) findViewById(R.id.radio_loc)).isChecked()) {
            // The location request is sent without a handler, so its reply is dropped and the
            // screen closes at once.
            new Thread(new SendCommand("getLocation="+peer+","+"gps", null),"SendCommand").start();
            finish();
            return;
		}
    	
    	Intent intent = new Intent(this, ConnectionFlowActivity.class);
      	intent.putExtra("com.obdaria.gui.group_name", this.group+","+peer);
      	// FLAG_ACTIVITY_CLEAR_TOP reuses an existing ConnectionFlowActivity in the task and
      	// removes the activities above it.
      	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      	intent.putExtra(TUNNEL_TYPE, choice);
      	startActivity(intent);
    }


    public void mapShow(View view) {
        // Turns the stored coordinate text into "x,y" for the geo query. A leading "-" is set
        // aside, and the first "--" becomes ",-" or else the first "-" becomes ",". Example:
        // "12.5-3.4" gives "12.5,3.4", "12.5--3.4" gives "12.5,-3.4" and "-12.5-3.4" gives
        // "-12.5,3.4". coor itself is kept, so a second tap gives the same query.
        String sign = "", xy = coor;
        if(xy.startsWith("-")) {
            sign = "-";
            xy = xy.replaceFirst("-", "");
        }
        if(xy.indexOf("--")!=-1) {
            xy = xy.replaceFirst("--", ",-");
        }else {
            xy = xy.replaceFirst("-", ",");
        }
        xy = sign + xy;
        System.out.println(xy);
        Uri gmmIntentUri = Uri.parse("geo:0,0?q="+xy);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    public void mapHistory(View view) {
        String offs = "";
        // The offline parameter is added only when the last reply had status fields but no
        // location.
        if(showOffline) {
            offs = "&offline=true";
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://history.example?user="+peer+offs));
        startActivity(i);
    }
}

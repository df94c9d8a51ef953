/*
 * Main screen that lists the user's groups. onCreate starts a HandlerThread whose handler,
 * published as the static mHandler, receives "loginPass=..." strings and String[] group lists.
 * Once permissions are granted, it starts P2PService and a CheckConnAuth thread. An "OK" login
 * sets loginCheck and starts GetGroups, and the returned array is drawn by fillData on the UI
 * thread; "Forbidden" or "ERROR" redirect to a settings screen unless changeSettings is set.
 * Tapping a group opens PeersActivity, and a long press opens that group's password screen.
 */
package com.obdaria.gui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obdaria.R;
import com.obdaria.common.Common;

import java.net.URLEncoder;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so worker threads such as GetGroups can post to it; it runs on handlerThread, not the
     * UI thread, and is replaced on every onCreate.
     */
    public static Handler mHandler;
    public static final String ERROR_CODE = "com.obdaria.gui.error_code";
    public static final String ONLINE = "com.obdaria.gui.online";
    public static final String GROUP_PEER_NAME = "com.obdaria.gui.group_name";

    /**
     * Set true by GlobalConfActivity.onResume and by any options-menu selection, and reset in
     * onResume here; while true, a failed login does not redirect.
     */
    public static boolean changeSettings = false;
    private ListView listView;
    private String group;
    String[] groups;
    private HandlerThread handlerThread;
    /**
     * Becomes true only after an "OK" login reply; onResume refetches groups only when it is set.
     */
    private boolean loginCheck = false;

    private static final int PERMISSION_REQUEST_CODE = 200;
    private static final int BACKGROUND_LOCATION_PERMISSION_CODE = 201;
    /**
     * Both permissions are requested together at start; background location is requested
     * separately on Android 10 and later.
     */
    String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // With every check permitted, StrictMode raises no penalty for disk or network access done
        // on the main thread.
        StrictMode.setThreadPolicy(policy);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffb62f")));

        setContentView(R.layout.activity_main);
        listView = (ListView) findViewById(R.id.groups_list);
        setTitle("Groups");
        TextView initial = (TextView) findViewById(R.id.initial);

        initial.setText("Connecting to server...");
        System.out.println("MainActivity onCreate " + MainActivity.changeSettings);
        // The looper of this thread backs mHandler; onDestroy quits it.
        handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message message) {
                // Messages are dispatched by the exact class of obj: a String for login replies, a
                // String[] for group lists.
                if (message.obj.getClass().equals(String.class)) {
                    String s = (String) message.obj;

                    System.out.println("MainActivity handleMessage:" + s);
                    // For example, "loginPass=Forbidden" splits so that spl[1] is "Forbidden".
                    if (s.startsWith("loginPass")) {
                        String[] spl = s.split("=");
                        if (!spl[1].equals("OK") & !MainActivity.changeSettings) {
                            Intent intent = null;
                            if (spl[1].equals("Forbidden"))
                                intent = new Intent(MainActivity.this, GlobalConfActivity.class);
                            else if (spl[1].equals("ERROR"))
                                intent = new Intent(MainActivity.this, SetServers.class);
                            // The code is passed along so GlobalConfActivity.onResume can show the
                            // wrong-credentials toast for "Forbidden".
                            intent.putExtra(MainActivity.ERROR_CODE, spl[1]);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else if (spl[1].equals("OK")) {
                            System.out.println("MainActivity handleMessage is OK");
                            // GetGroups posts its String[] back to this handler, where the branch
                            // below displays it.
                            loginCheck = true;
                            (new Thread(new GetGroups(), "GetGroups")).start();
                        }
                    }

                } else if (message.obj.getClass().equals(String[].class)) {
                    groups = (String[]) message.obj;
                    // This handler runs on a background looper, so changes to views must be made
                    // on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fillData();
                            // A null list first makes fillData show "No available groups", and
                            // then the process exits.
                            if (groups == null) {
                                System.exit(0);
                                finish();
                            }
                        }
                    });
                }
            }
        };

        String packageName = this.getPackageName();
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // While the app is not exempt from battery optimization, each onCreate opens the system
        // dialog that asks for the exemption.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }

        if (!hasPermissions(this, PERMISSIONS)) {
            requestPermission();
        } else {
            // On Android 10 and later, background location must also be granted before the service
            // and login check start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    // In this branch nothing starts yet; onRequestPermissionsResult starts the
                    // service once the background permission is granted.
                    askPermissionForBackgroundUsage();
                } else {
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.setSelector(android.R.color.darker_gray);

                    Context appContext = getApplicationContext();
                    Intent intent = new Intent(appContext, P2PService.class);
                    startService(intent);
                    loginCheck = false;
                    // The loop flag is set before the thread starts; options-menu selections and
                    // stopSearching set it back to false.
                    CheckConnAuth.loop = true;
                    (new Thread(new CheckConnAuth(), "CheckConnAuth")).start();
                    registerForContextMenu(listView);
                    // Records ONLINE=true in the default shared preferences each time this start
                    // sequence runs.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(ONLINE, true).apply();
                }
            } else {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setSelector(android.R.color.darker_gray);

                Context appContext = getApplicationContext();
                Intent intent = new Intent(appContext, P2PService.class);
                startService(intent);
                loginCheck = false;
                CheckConnAuth.loop = true;
                (new Thread(new CheckConnAuth(), "CheckConnAuth")).start();
                registerForContextMenu(listView);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(ONLINE, true).apply();
            }
        }

        // Task completion listeners run on the main thread by default, so the send below happens
        // on that thread.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.e("FirebaseToken", "Fetching FCM registration token failed", task.getException());
                return;
            }
            // Get new FCM registration token
            String token = task.getResult();
            Log.i("FirebaseToken", "Retrived FCM token");
            P2PService.token = token;
            // The token is sent only when a user name is set and Common.sendc exists; otherwise it
            // is just kept in P2PService.token.
            if (!Common.UserName.equals("~~") && Common.sendc != null) {
                Common.sendc.userid = Common.UserName;
                // Three URL-encoded options are built: "arch/osname/version", Common.SW and "-1";
                // the token is then appended without encoding.
                String command = "options=" + URLEncoder.encode(System.getProperty("os.arch") + "/" + System.getProperty("os.name") + "/" + System.getProperty("os.version")) + "&options=" + URLEncoder.encode(Common.SW) + "&options=" + "-1";
                if (P2PService.token != null) {
                    command = command + "&options=" + P2PService.token;
                    Log.d("ContentValues", "HAS token");
                }
                Object[] response = Common.sendc.sendCmd(command, 0);

                // new_token is cleared only when the server replied, but the token is saved to
                // preferences either way.
                if (response != null)
                    P2PService.new_token = false;
                String msg = "Token Sent to Server";
                Log.i("FirebaseToken", msg);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("com.obdaria.token", P2PService.token).apply();
            }
        });
    }


    /**
     * Returns true for a null context, a null array or an empty array, and false at the first
     * permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // resets the static variable MainActivity.changeSettings to false, to know the state of the application
        MainActivity.changeSettings = false;

        // Refreshes the list on return from PeersActivity or the password screen, but only after a
        // successful login.
        if (loginCheck) {
            (new Thread(new GetGroups(), "GetGroups")).start();
        }

        super.onResume();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the stop button and either fills the list or shows "No available groups" when the
     * array is null or empty.
     */
    private void fillData() {
        TextView initial = (TextView) findViewById(R.id.initial);
        Button stop = (Button) findViewById(R.id.stop_searching);
        stop.setVisibility(View.INVISIBLE);

        if (groups != null && groups.length > 0) {
            initial.setVisibility(View.INVISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.list_groups, groups) {
                //Override the getView to have the text color customized.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;

                    // GetGroups adds " *" to connected groups, and those rows are drawn in blue.
                    if (groups[position].contains(" *")) {
                        textView.setTextColor(Color.BLUE);
                    }
                    return view;
                }
            };

            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // Get the selected item text from ListView
                    String gname = (String) ((TextView) view).getText();
                    // Keeps the text before the first space, dropping the marker, so "team *"
                    // becomes "team".
                    group = gname.split(" ")[0];
                    Intent pa = new Intent(MainActivity.this, PeersActivity.class);
                    pa.putExtra(MainActivity.GROUP_PEER_NAME, group);
                    startActivity(pa);
                }
            });
        } else
            initial.setText("No available groups");
    }

    @Override
    protected void onPause() {
        System.out.println("MainActivity onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        System.out.println("MainActivity onStop");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with Back also stops P2PService.
        stopService(new Intent(MainActivity.this, P2PService.class));
    }

    @Override
    protected void onDestroy() {
        System.out.println("MainActivity onDestroy");
        // Quitting the looper means messages posted to mHandler after this point are not handled.
        handlerThread.quit();
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.p2_pgroups, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        CheckConnAuth.loop = false;
        MainActivity.changeSettings = true;
        switch (item.getItemId()) {
            case R.id.menu_version:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setCancelable(false);
                dialog.setTitle("Version");
                dialog.setMessage(Common.SW);
                dialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                dialog.show();
                return true;
            case R.id.menu_settings: {
                Intent intent = new Intent(this, GlobalConfActivity.class);
                // CLEAR_TASK makes the settings screen the only activity, and finish closes this
                // one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;
            }
            case R.id.server_settings: {
                Intent intent = new Intent(this, SetServers.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;
            }
            case R.id.map_history:
                // Opens an external view of the map history URL, with the user name as the user
                // parameter.
                startActivity(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://history-map.example?user=" + Common.UserName)));
                return true;
            case R.id.stop_service: {
                // P2PService.userExit is set before the service is stopped.
                P2PService.userExit = true;
                stopService(new Intent(MainActivity.this, P2PService.class));
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.p2p_group_item_longpress, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_group_settings_password: {
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                View targetView = menuInfo.targetView;
                // Uses the same first-word split as a tap, so the " *" marker is not part of the
                // group name.
                group = (((TextView) targetView).getText().toString().split(" ")[0]);
                Intent intent = new Intent(this, GroupSettingsPasswordActivity.class);
                intent.putExtra(MainActivity.GROUP_PEER_NAME, group);
                startActivity(intent);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    public void stopSearching(View view) {

        // This button only clears the loop flag; the running CheckConnAuth thread is not otherwise
        // touched.
        CheckConnAuth.loop = false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The service and login check start once, when every requested permission is granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permissions are a must", Toast.LENGTH_SHORT).show();
                finish();
                break;
            } else if (hasPermissions(this, permissions)) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setSelector(android.R.color.darker_gray);
                Context appContext = getApplicationContext();
                Intent intent = new Intent(appContext, P2PService.class);
                startService(intent);
                loginCheck = false;
                CheckConnAuth.loop = true;
                (new Thread(new CheckConnAuth(), "CheckConnAuth")).start();
                registerForContextMenu(listView);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(ONLINE, true).apply();
                break;
            }
        }
    }

    public void runtimeEnableAutoInit() {
        // Enables automatic FCM token generation at runtime.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
    }

    private void askPermissionForBackgroundUsage() {

        // When the system asks for a rationale, a dialog is shown first; CANCEL requests nothing,
        // so the service is not started in that case.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Permission Needed!")
                    .setMessage("Background Location Permission Needed!, tap \"Allow all time in the next screen\"")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_PERMISSION_CODE);
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_PERMISSION_CODE);

        }
    }

}

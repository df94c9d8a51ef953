/*
 * Shows the whole connflow.log and keeps appending new flow log lines as they arrive. The history
 * is read in onCreate; then a handler on its own HandlerThread is registered with Log under
 * "ConnectionLogKey" and receives each new line, which it appends on the UI thread. onDestroy
 * unregisters it before stopping the thread. The hide menu item sends the task to the background
 * instead of finishing, so the registration stays active.
 */
package com.obdaria.gui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaria.R;
import com.obdaria.common.Common;
import com.obdaria.common.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;

public class ConnectionLogActivity extends AppCompatActivity {

    private TextView textView  = null;
    private Handler mHandler;
    private HandlerThread handlerThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setBackgroundDrawable( new ColorDrawable(Color.parseColor("#ffb62f")));

        setContentView(R.layout.activity_connection_log);


        textView = (TextView)findViewById(R.id.messageBox);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setTextSize(15);

        try {
            String line;
            // Lines are read one by one with newlines restored, since readLine strips them; a
            // missing file only prints a message and the view starts empty.
            BufferedReader br = new BufferedReader(new FileReader(Common.appData + File.separatorChar + "connflow.log"));
            while ((line = br.readLine()) != null) {
                appendText(line + "\n");
            }
            br.close();
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }

        handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();

        Looper looper = handlerThread.getLooper();

        // receives new connection flow log lines; the view is changed on the UI thread
        mHandler = new Handler(looper) {
            public void handleMessage(Message msg) {
                // msg.obj must be a String here; any other object fails the cast.
                final String logLine = (String) msg.obj;
                runOnUiThread(new Runnable() {
                    public void run() {
                        appendText(logLine);
                    }
                });
            }
        };
        // Registered after the replay, so live lines follow the history already shown.
        Log.get().addLog("ConnectionLogKey", System.out, Log.LEVELS_FLOW, true, mHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Scrolls by how far the last line's bottom lies below the visible area: bottom 900, scrollY
     * 200 and height 600 give 100. No scroll happens while getLayout is null before the first
     * layout.
     */
    private synchronized void appendText(final String text) {

        textView.append(text);
        Layout layout = textView.getLayout();
        if (layout != null) {
            int scrollDelta = layout.getLineBottom(textView.getLineCount() - 1)
                    - textView.getScrollY() - textView.getHeight();
            if (scrollDelta > 0)
                textView.scrollBy(0, scrollDelta);
        }
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.hide) {
            // Sends the whole task to the background without finishing this activity, so this call
            // does not trigger onDestroy and live lines keep arriving.
            moveTaskToBack(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        Log.get().removeLog("ConnectionLogKey"); // stop getting messages related to connectionFlow
        // Quit only after removeLog, so no new lines are sent to a stopped looper.
        handlerThread.quit();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.connection_log, menu);
        return true;
    }
}

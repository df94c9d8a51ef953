/*
 * Screen for entering the user name and password. saveCfg rewrites global.conf with UserName,
 * P2PMediator, STUNServer and STUNServer2 taken from Common, followed by the kept lines. It then
 * stores the password in Common.groupPass and writes the user's key file through SavePasswords.
 * Only when that save succeeds does it restart the app at SetServers in a fresh task. onResume
 * sets MainActivity.changeSettings, which stops MainActivity's login handler from redirecting
 * while this screen is in use.
 */
package com.obdaria.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaria.R;
import com.obdaria.common.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

public class GlobalConfActivity extends AppCompatActivity {

    /**
     * The other lines of global.conf, read by saveCfg before it is overwritten; they are written
     * after the four fixed keys.
     */
    private final static LinkedList<String> otherParams = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffb62f")));

        setContentView(R.layout.activity_global_conf);
        // "~~" is the marker for no user name, so in that case the field is left empty.
        if (!Common.UserName.equals("~~")) {
            TextView text = findViewById(R.id.editText2);
            text.setText(Common.UserName);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // sets the static variable MainActivity.changeSettings to true, to know the state of the application
        MainActivity.changeSettings = true;
        Bundle extras = getIntent().getExtras();
        // Opened from the settings menu, the intent carries no extras, so no error is shown.
        if (extras == null) {
            return;
        }

        String error = extras.getString(MainActivity.ERROR_CODE);
        // MainActivity passes "Forbidden" here when the server rejects the login.
        if (error.equals("Forbidden")) {
            Toast.makeText(getApplicationContext(), "Wrong user name or password", Toast.LENGTH_LONG).show();
        }
    }


    public void saveCfg(View view) {
        EditText et = findViewById(R.id.editText2);
        // An empty field stores the "~~" marker, the same value that onCreate checks.
        if (et.length() > 0)
            Common.UserName = et.getText().toString();
        else
            Common.UserName = "~~";

        // The four names passed here are the keys this method writes itself below.
        SetServers.readOtherParams(otherParams, "UserName", "P2PMediator", "STUNServer", "STUNServer2");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(Common.appData + File.separatorChar + "global.conf");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try (PrintWriter out1 = new PrintWriter(fos)) {
            Iterator<String> it = GlobalConfActivity.otherParams.iterator();

            // The four fixed keys are written first, then the kept lines in the order they were
            // read.
            out1.println("UserName=" + Common.UserName);
            out1.println("P2PMediator=" + Common.P2PServerStart);
            out1.println("STUNServer=" + Common.STUNServer);
            out1.println("STUNServer2=" + Common.STUNServer2);

            while (it.hasNext()) {
                out1.println(it.next());
            }

        }

        EditText pass = findViewById(R.id.editText3);
        String passord = pass.getText().toString();
        // A password of one character or less is not stored, so any earlier "m~" entry for this
        // user stays as it was.
        Common.groupPass.put("o~autoLogin", "true");
        if (passord.length() > 1)
            Common.groupPass.put("m~" + Common.UserName.trim(), passord.trim());
        try {
            // The key file is named after the current user name and kept in app-private storage.
            fos = openFileOutput(Common.UserName + ".key", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // If the key file cannot be opened, fos still refers to the closed global.conf stream, so
        // saving fails and the screen stays open.
        SavePasswords sp = new SavePasswords(fos);
        if (!sp.savePasswords())
            return;
        Intent intent = new Intent(this, SetServers.class);
        // CLEAR_TASK leaves SetServers as the only activity, and finish closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }


}

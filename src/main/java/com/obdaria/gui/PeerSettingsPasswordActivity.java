/*
 * Lets the user set or clear the password for one peer in one group. onCreate splits the
 * group_name extra into group and peer; saveCfg updates Common.groupPass, rewrites the user's .key
 * file through SavePasswords and closes the screen only when saving succeeds.
 */
package com.obdaria.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaria.R;
import com.obdaria.common.Common;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Objects;

public class PeerSettingsPasswordActivity extends AppCompatActivity
{
    String peer;
    String group;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffb62f")));
        setContentView(R.layout.activity_peer_settings_password);
        Bundle extras = getIntent().getExtras();
        String namePeer = extras.getString("com.obdaria.gui.group_name");
        String separator = ",";
        // Expects "group,peer", e.g. "g1,p1" gives group g1 and peer p1; a value without a comma
        // has no second part.
        String parts[] = namePeer.split(separator);
        group = parts[0];
        peer = parts[1];
    }

    public void saveCfg(View v)
    {
        FileOutputStream fos = null;
        EditText et = findViewById(R.id.peerPassword);
        String password = et.getText().toString().trim();

        // Key format p~group&peer, e.g. p~g1&p1.
        String peerKey = "p~"+group+"&"+peer;
        // Empty or whitespace-only input removes the stored password instead of saving an empty
        // one.
        if (password.length()>0)
            Common.groupPass.put(peerKey, password);
        else
            Common.groupPass.remove(peerKey);
        try
        {
            // MODE_PRIVATE truncates the file, so every entry in groupPass is written again; if
            // opening fails, nothing is saved and the screen stays open.
            fos = openFileOutput(Common.UserName+".key",Context.MODE_PRIVATE);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return;
        }
        SavePasswords savePass = new SavePasswords(fos);
        // A failed save keeps the activity open so the user can retry.
        if (!savePass.savePasswords())
            return;
        finish();
    }
}

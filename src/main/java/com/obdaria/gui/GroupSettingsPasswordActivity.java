/*
 * Sets or clears the password for one group, whose name arrives in the GROUP_PEER_NAME extra.
 * saveCfg keeps a non-empty trimmed password in Common.groupPass under "g~" + group and removes
 * that entry when the field is blank. It then rewrites the user's key file through SavePasswords
 * and closes the screen only if the save succeeds.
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

public class GroupSettingsPasswordActivity extends AppCompatActivity {
    String group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffb62f")));

        setContentView(R.layout.activity_group_settings_password);
        Bundle b = getIntent().getExtras();
        // MainActivity's group context menu supplies this extra.
        group = b.getString(MainActivity.GROUP_PEER_NAME);
    }


    public void saveCfg(View view) {
        String password = ((EditText) findViewById(R.id.groupPassword)).getText().toString().trim();
        String groupk = "g~" + group;
        // Whitespace-only input trims to empty, so it clears the group password.
        if (!password.isEmpty()) {
            Common.groupPass.put(groupk, password);
        } else
            Common.groupPass.remove(groupk);

        FileOutputStream fout;
        try {
            fout = openFileOutput(Common.UserName + ".key", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // On failure nothing is saved and the screen stays open.
            return;
        }
        SavePasswords sp = new SavePasswords(fout);
        if (!sp.savePasswords())
            return;

        finish();
    }
}

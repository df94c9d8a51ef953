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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

public class SetServers extends AppCompatActivity {
  /**
   * Extra lines for global.conf, read from it by saveCfg before it is truncated. saveCfg writes
   * them verbatim after the UserName and P2PMediator lines, in list order. The list is static, so
   * it is shared by every instance of this activity.
   */
  private static LinkedList<String> otherParams=new LinkedList<String>();

  @Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
    getSupportActionBar().setIcon(R.mipmap.ic_launcher);
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffb62f")));

    setContentView(R.layout.activity_set_servers);
    TextView editText1=(TextView)findViewById(R.id.editText1);
    editText1.setText(Common.P2PServerStart);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This is set on every resume, not only after a save, so MainActivity sees a settings change
    // whenever this screen was shown.
    MainActivity.changeSettings=true;
    Bundle extras=getIntent().getExtras();
    // Without extras the screen was opened normally, so there is no error to report.
    if(extras==null) {
      return;
    }
    String errorCode=extras.getString("com.obdaria.gui.error_code");
    if(errorCode.equals("ERROR")){
      Context context = getApplicationContext();
      CharSequence text = "Can't connect to mediator server";
      int duration = Toast.LENGTH_LONG;

      Toast toast = Toast.makeText(context, text, duration);
      toast.show();
    }

  }

  public void saveCfg(View view) {
    EditText editText1 = (EditText) findViewById(R.id.editText1);
    String text = editText1.getText().toString();
    Common.P2PServerStart =text;
    readOtherParams(otherParams, "UserName", "P2PMediator");

    FileOutputStream fos;
    try {
      // Opening the stream truncates global.conf. If it cannot be opened, nothing is written and
      // the running service is left untouched.
      fos = new FileOutputStream(Common.appData+ File.separatorChar+"global.conf");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }
    PrintWriter pw=new PrintWriter(fos);
    try {
      // UserName and P2PMediator always come first, followed by the stored extra lines.
      pw.println("UserName=" + Common.UserName);
      pw.println("P2PMediator=" + Common.P2PServerStart);

      for (Iterator<String> i = otherParams.iterator(); i.hasNext(); ) {
        String param = i.next();
        pw.println(param);
      }
    } finally {
      pw.close();
    }
    // The service is stopped, then MainActivity is started in a fresh task, so the saved mediator
    // is used from then on.
    Intent service = new Intent(this, P2PService.class);
    stopService(service);
    Intent intent=new Intent(this,MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);

    startActivity(intent);
    finish();
  }

  /**
   * Fills params with the lines of global.conf that set none of the given keys, such as the STUN
   * servers and the [RESTRICTIONS] and [ACCESS] sections; a missing file leaves it empty.
   */
  static void readOtherParams(LinkedList<String> params, String... keys) {
    params.clear();
    try (BufferedReader br = new BufferedReader(new FileReader(Common.appData + File.separatorChar + "global.conf"))) {
      String line;
      lines:
      while ((line = br.readLine()) != null) {
        for (String key : keys) {
          if (line.startsWith(key + "="))
            continue lines;
        }
        params.add(line);
      }
    } catch (IOException e) {
    }
  }
}

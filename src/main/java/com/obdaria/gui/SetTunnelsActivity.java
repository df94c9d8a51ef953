/*
 * Lets the user edit the tunnel lines of one peer's config file "<peer>(<group>).cfg" in the app
 * data directory. onCreate reads the file, shows the lines from its [TUNNELS] sections in the
 * editTunnels field and keeps every other line in otherLines. saveCfg rewrites the file as those
 * other lines followed by a single [TUNNELS] section holding the field's text, then closes the
 * activity. saveCfg therefore depends on onCreate having set peer, group and otherLines.
 */
package com.obdaria.gui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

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
import java.util.LinkedList;
import java.util.Objects;

public class SetTunnelsActivity extends AppCompatActivity {
  String peer;
  String group;
  /** The lines of the config file outside its [TUNNELS] sections, written back by saveCfg. */
  private final LinkedList<String> otherLines=new LinkedList<String>();
  @Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
    getSupportActionBar().setIcon(R.mipmap.ic_launcher);
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffb62f")));
    setContentView(R.layout.activity_set_tunnels);
    Bundle extras=getIntent().getExtras();
    // The extra holds "group,peer"; for example "home,alice" gives group "home", peer "alice" and
    // the file name "alice(home).cfg", and any text after a second comma is ignored.
    String group_name=extras.getString("com.obdaria.gui.group_name");
    String[] values=group_name.split(",");
    group=values[0];
    peer=values[1];
    LinkedList<String> tunnels=new LinkedList<String>();
    String[] tunnelsArray=null;
    try {
        String line;
        String trim;
        // State 0 means outside a [TUNNELS] section and 1 means inside one; tunnel lines and
        // [TUNNELS] headers are kept out of otherLines, so saveCfg does not write them twice.
        int state;
        BufferedReader br = new BufferedReader(new FileReader(Common.appData + File.separatorChar + peer + "(" + group +").cfg"));
        state = 0;
        while ((line = br.readLine()) != null) {
            trim = line.trim();
            if (state == 0) {
              if(trim.indexOf("[TUNNELS]")!=-1){
                state=1;
              }else{
                otherLines.add(line);
              }
            }else if(state==1){
              // another section starts; look for the next [TUNNELS] block
              if(trim.indexOf("[")!=-1){
                state=0;
                otherLines.add(line);
                continue;
              }
              // Only trimmed lines longer than six characters count as tunnels; shorter ones,
              // blank lines included, go into neither list, so saving drops them from the file.
              if(trim.length()>6){
                tunnels.add(trim);
              }
            }
        }
        tunnelsArray=tunnels.toArray(new String[0]);
        br.close();
      } catch (IOException exception) {
    }
    if(tunnelsArray!=null){
      EditText editText=(EditText) findViewById(R.id.editTunnels);
      String massage="";
      for(int i=0;i<tunnelsArray.length;i++){
        massage+=tunnelsArray[i]+"\n";
      }
      editText.setText(massage);
    }

  }

  @Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.set_tunnels, menu);
    return true;
  }
  public void saveCfg(View view) {
    EditText editText = (EditText) findViewById(R.id.editTunnels);
    String text=editText.getText().toString();
    // String.split drops trailing empty strings, so the newline after the last tunnel adds no
    // blank line, but inner blank lines stay: "a\n\nb\n" gives ["a", "", "b"].
    String[] tunnels=text.split("\n");

    if (tunnels != null) {
      FileOutputStream fos=null;
      try {
        // The whole file is rewritten: the other sections as they were read, then a single
        // [TUNNELS] section.
        fos = new FileOutputStream(Common.appData + File.separatorChar + peer + "(" + group +").cfg");
      } catch (FileNotFoundException ex) {
        ex.printStackTrace();
        return;
      }
      PrintWriter pw = new PrintWriter(fos);
      for (String line : otherLines) {
        pw.println(line);
      }
      pw.println("[TUNNELS]");
      try {
        for (int j = 0; j < tunnels.length; j++) {
          pw.println(tunnels[j]);
        }
      } finally {
        pw.close();
      }
      finish();
    }
  }

}

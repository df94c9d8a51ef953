/*
 * Restarts P2PService through the receiving context on every broadcast delivered to this receiver,
 * whatever the intent holds.
 */
package com.obdaria.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceDestroyReceiver extends BroadcastReceiver {
	@Override   
  public void onReceive(Context context, Intent intent) {
  
  	// restart the service
  	System.out.println("ServeiceDestroy onReceive...");
  	context.startService(new Intent(context, P2PService.class));
  }

}

/*
 * Runs one CheckConnAuth.sendCommand call on the thread that executes run and posts the reply
 * string to mHandler as msg.obj. With a null handler the reply is dropped.
 */
package com.obdaria.gui;

import android.os.Handler;
import android.os.Message;

public class SendCommand implements Runnable {
	private String cmd;
	private Handler mHandler;
	
	public SendCommand(String cmd, Handler mHandler) {
		this.cmd = cmd;
		this.mHandler = mHandler;
	}
	
	@Override
	public void run() {
		String res = CheckConnAuth.sendCommand(cmd);

		if(mHandler != null) {
			Message msg = new Message();
			msg.obj = res;
			mHandler.sendMessage(msg);
		}
	}

}

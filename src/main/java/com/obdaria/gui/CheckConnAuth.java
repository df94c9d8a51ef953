/*
 * Background task that waits for Common.started and then reports the login outcome to
 * MainActivity.mHandler as a message whose obj is "loginPass=" plus OK, Forbidden or ERROR. With a
 * user name other than "~~" and a password set, it polls "mediatorState" once a second until the
 * reply contains OK or Forbidden. Otherwise it reports Forbidden at once.
 */
package com.obdaria.gui;

import android.os.Message;

import com.obdaria.common.Common;
import com.obdaria.common.ObdaRia;
import com.obdaria.mediator.SendCmd;

public class CheckConnAuth implements Runnable {

    public void run() {
        String res;

        while (!Common.started) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!Common.UserName.equals("~~") && SendCmd.password != null) {
            // sendCommand goes through the pass= gate of Commands: the user's own password opens it
            sendCommand("pass=" + Common.UserName + "," + Common.groupPass.get("m~" + Common.UserName));

            String state = "ERROR";
            try {
                try {
                    // Clearing the static loop flag ends polling with state still ERROR, and that
                    // state is then reported.
                    while (loop) {
                        res = sendCommand("mediatorState").trim();
                        // OK is tested first, so a reply containing both words counts as OK.
                        if (res.contains("OK")) {
                            state = "OK";
                            break;
                        } else if (res.contains("Forbidden")) {
                            state = "Forbidden";
                            break;
                        } else {
                            Thread.sleep(1000);
                        }
                    }
                } catch (Throwable t) {
                    // report the failure before passing the exception on
                    Message msg2 = new Message();
                    msg2.obj = "loginPass=" + "ERROR";
                    MainActivity.mHandler.sendMessage(msg2);
                    System.out.println("CheckConnAuth " + msg2);
                    // An InterruptedException lands in the outer catch after ERROR was already
                    // sent, so no second message follows; other throwables leave run.
                    throw t;
                }
                Message msg = new Message();
                msg.obj = "loginPass=" + state;
                MainActivity.mHandler.sendMessage(msg);
                System.out.println("CheckConnAuth " + msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Message msg = new Message();
            msg.obj = "loginPass=" + "Forbidden";
            MainActivity.mHandler.sendMessage(msg);
            System.out.println("CheckConnAuth " + msg);
        }
    }

    /**
     * Synchronized and static, so calls from all threads reach processCommand one at a time.
     */
    public synchronized static String sendCommand(String req) {

        return ObdaRia.common.cmd.processCommand(req, true);
    }

    public static boolean loop = true;


}

/*
 * Call screen that either rings for an incoming call or plays a looping ring-back sound for an
 * outgoing one, working on the shared AudioPortCommunicator.audioPort and its handleP.pc call
 * state. For an unaccepted incoming call it vibrates, plays the default ringtone and shows a
 * non-cancelable Answer/Reject dialog. Answering connects the audio data line and reveals the
 * end-call button. For an outgoing call the button is shown at once, and a sound from a static
 * SoundPool loops until the activity is destroyed. Ending, rejecting or a failed audio connection
 * all schedule a disconnect through newDisconnectTaskDelay(100, true).
 */
package com.obdaria.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaria.R;
import com.obdaria.common.Log;
import com.obdaria.interfaces.AudioPortCommunicator;

import java.util.Objects;

public class CallScreen extends AppCompatActivity {
    private Ringtone mRingtone;
    AudioPortCommunicator audioComm;
    AlertDialog.Builder alertDialog;
    Button endCallButton;
    /**
     * Static pool allowing two simultaneous streams; streamID and sound are static too, so
     * onDestroy can stop and unload what the outgoing branch started.
     */
    public static SoundPool ringtone_out = new SoundPool(2, AudioManager.STREAM_VOICE_CALL, 0);
    boolean loaded = false;
    public static int streamID;
    public static int sound;
    public static CallScreen callScreen = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setBackgroundDrawable( new ColorDrawable(Color.parseColor("#ffb62f")));

        // Publishes the live instance for other code; onDestroy clears it again.
        callScreen = this;

        setContentView(R.layout.activity_answer_call);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        audioComm = AudioPortCommunicator.audioPort;
        // Setup happens only while the call is not yet accepted; a screen created for an accepted
        // call starts no ringing, dialog or sound.
        if (audioComm.handleP.pc.callAccepted == false) {
            endCallButton = (Button) findViewById(R.id.endcall);
            endCallButton.setVisibility(View.INVISIBLE);


            alertDialog = null;
            if (audioComm.incomming) {
                startRinging();
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setCancelable(false);
                alertDialog.setTitle("Ringing from ObdaRia network");
                alertDialog.setMessage(audioComm.handleP.pc.peer + " from group " + audioComm.handleP.pc.group + " is calling");

                alertDialog.setNegativeButton("Answer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopRinging();
                        // On success the call is marked accepted, so a re-created screen skips
                        // ringing; on failure a warning is logged and the call is torn down after
                        // a delay of 100.
                        if (audioComm.connectDataLine()) {
                            audioComm.handleP.pc.callAccepted = true;
                            endCallButton.setVisibility(View.VISIBLE);
                        } else {
                            Log.get().println(audioComm.handleP.pc.peer, audioComm.handleP.pc.group, Log.LEVEL_WARN, "AUDIO Connection failed !");
                            audioComm.handleP.pc.newDisconnectTaskDelay(100, true);
                        }
                    }
                });

                alertDialog.setPositiveButton("Reject", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopRinging();
                        audioComm.handleP.pc.newDisconnectTaskDelay(100, true);
                        // Reject also closes this screen, whereas Answer keeps it open to show the
                        // end-call button.
                        dialog.cancel();
                        finish();
                    }
                });

                alertDialog.show();
            } else {
                audioComm.initRxTraffic = true;
                endCallButton.setVisibility(View.VISIBLE);

                sound = ringtone_out.load(this, R.raw.ring, 1);
                ringtone_out.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        loaded = true;
                        // Playback starts only once loading completes, and a loop value of -1
                        // repeats the sound until onDestroy stops the stream.
                        streamID = ringtone_out.play(sound, 1, 1, 1, -1, 1f);
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ringtone_out != null) {
            ringtone_out.stop(streamID);
            ringtone_out.unload(sound);
            // The static pool would otherwise keep this screen through its listener.
            ringtone_out.setOnLoadCompleteListener(null);
        }
        stopRinging();
        callScreen = null;
    }

    public void End_Call(View view) {
        audioComm.handleP.pc.newDisconnectTaskDelay(100, true);
        finish();
    } // End_Call

    /**
     * Starts the ringing sound and vibration.
     */
    private  synchronized void startRinging() {
        // Set up vibration
        Vibrator vibrator = (Vibrator) this
                .getSystemService(Context.VIBRATOR_SERVICE);

        // Starts at once, vibrates 1000 ms, then pauses 1000 ms; repeat index 1 loops this on/off
        // pair until stopRinging cancels it.
        long[] pattern = {0, 1000, 1000};
        vibrator.vibrate(pattern, 1);


        // Start audio tone, but only if the ring volume is not muted.
        AudioManager audioManager = (AudioManager) this.getSystemService(
                Context.AUDIO_SERVICE);
        // Vibration runs regardless of volume, but the ringtone plays only when the ring stream
        // volume is above zero.
        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
            // Use ringtone default:
            Uri ringtoneUri = Uri.parse(Settings.System.DEFAULT_RINGTONE_URI
                    .toString());
            mRingtone = RingtoneManager.getRingtone(this, ringtoneUri);
            mRingtone.play();
        } // if

    } // startRinging

    /**
     * Stops the ringing sound and vibration.
     */
    public   synchronized void stopRinging() {
        ((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).cancel();

        // mRingtone stays null for outgoing calls or a muted ring stream, so in those cases only
        // the vibrator is cancelled.
        if (mRingtone != null) {

            mRingtone.stop();
        } // if

    } // stopRinging


    // Handling the keyboard events
    public boolean onKeyDown(int keycode, KeyEvent e) {

        // Returns false without calling the superclass, so the superclass's key handling is
        // skipped for this activity.
        return false;
    }


}

/*
 * Carries a two-way voice call: run() captures microphone audio and queues it as transmission
 * units, and sendPacket() plays audio arriving from the peer. Both directions use the codec named
 * in params[1]. "amr-wb" goes through a MediaCodec encoder and decoder at 16000 Hz. "pcm" moves
 * raw 16-bit mono samples, decimated by five on capture and repeated five times on playback unless
 * params[2] fixes the rate. The first non-empty packet that arrives with initRxTraffic set opens
 * playback through connectDataLine(), which clears connecting and so lets run() start capturing.
 * Captured units are queued only while handleP.pc.callAccepted is set, receiveIncoming() takes
 * them out, and kill() stops both directions.
 */
package com.obdaria.interfaces;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Message;

import com.obdaria.common.Log;
import com.obdaria.gui.CallScreen;
import com.obdaria.gui.P2PService;
import com.obdaria.packets.HandlePackets;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class AudioPortCommunicator extends PortCommunicator implements ListeningThread {
	
	/**
	 * Records the flag last passed to ringing().
	 */
	public boolean incomming;
	private  String codec;
	/**
	 * Call parameters: index 1 names the codec and an optional index 2 gives the PCM sample rate;
	 * the constructor keeps its own copy of the array.
	 */
	public String[] params;
	AudioRecord recorder = null;
	AudioTrack player;
	/**
	 * Recorder buffer size in bytes, set by findAudioRecord() or by the PCM branch of run(), and
	 * also the length of every read.
	 */
	int minBufSize;
	/**
	 * Reset by connectDataLine() and run() to the rate of the active codec: 16000 for amr-wb, and
	 * 44100 or the params[2] value for pcm.
	 */
	int sampleRate = 16000;
	private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private MediaCodec encoder = null;
	ByteBuffer [] inputBuffersEncoder;
    ByteBuffer [] outputBuffersEncoder;
    ByteBuffer inputBufferEncoder;
    ByteBuffer outputBufferEncoder;
    MediaCodec.BufferInfo bufferInfoEncoder;
    private MediaCodec decoder = null;
    ByteBuffer [] inputBuffersDecoder;
    ByteBuffer [] outputBuffersDecoder;
    ByteBuffer inputBufferDecoder;
    ByteBuffer outputBufferDecoder;
    MediaCodec.BufferInfo bufferInfoDecoder;
    final int BUF_SIZE = 300;
    /**
     * Cleared only by kill(); the capture thread tests it in its wait and capture loops, hence
     * volatile.
     */
    private volatile boolean status = true;
    /**
     * Cleared by connectDataLine() once playback is running; run() waits for this before opening
     * the microphone.
     */
    private volatile boolean connecting = true;
    /**
     * Outgoing audio units, guarded by their own lock and shared between the capture thread and
     * receiveIncoming().
     */
    private final LinkedList<TransmissionUnit> transmissionUnits;
    /**
     * Stays true for PCM at the default 44100 Hz; a rate in params[2] turns it off so samples pass
     * through unchanged in both directions.
     */
    private boolean resample = true;
    /**
     * When set, the next non-empty sendPacket() call opens playback and marks the call accepted.
     */
    public boolean initRxTraffic =false;
	public static final String AUDIO_OBJECT = "com.obdaria.interfaces.audio_obj";
    public static AudioPortCommunicator audioPort;
    public HandlePackets handleP;
    
    
	/**
	 * Only stores state; no audio object exists until connectDataLine() and run() create them.
	 * Resetting callAccepted keeps captured audio out of the send queue until playback has been
	 * set up.
	 */
	public AudioPortCommunicator(HandlePackets handlePack,boolean incomming ,String[] prms) 
    {
		super("AUDIO comm ");
		audioPort = null;
		this.handleP = handlePack;
		transmissionUnits = new LinkedList<TransmissionUnit>();
        this.handleP.pc.callAccepted = false;
		this.params = prms.clone();
	}

	/**
	 * Posts a message carrying this port to P2PService.mHandler after recording whether the call
	 * is incoming.
	 */
	public void ringing(boolean incomming)
	{
		this.incomming = incomming;
		Message newMessage = new Message();
		newMessage.obj = this;
		P2PService.mHandler.sendMessage(newMessage);
		
	}

	/**
	 * Releases codecs before their audio objects and sets status false so run() leaves its loops.
	 * It is reached from closeL, close, closeRead and closeWrite and may run more than once:
	 * player and recorder are nulled, so a repeated call skips their release. It holds this
	 * object's lock, which the capture thread holds around each read.
	 */
	synchronized void kill()
	{
		if(player!=null)
		{
			if(decoder != null)
			{
				decoder.stop();
				decoder.release();
			}

	   		// A track that failed to initialize cannot be stopped, only released.
	   		if(player.getState() == AudioTrack.STATE_INITIALIZED)
	   			player.stop();
	   		player.flush();
	   		player.release();

            decoder = null;
	   		player = null;
		}

		status = false;
		if(recorder!=null)
		{
			if(encoder!=null)
			{
				encoder.stop();
				encoder.release();
			}
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		// Clears the shared static reference, then closes the call screen if one exists.
		audioPort = null;
		if(CallScreen.callScreen!= null)
		CallScreen.callScreen.finish();
	}

	/**
	 * Opens playback for the codec in params[1] and returns whether it succeeded; only success
	 * clears connecting. Each AudioTrack uses the smallest buffer the platform reports for 16-bit
	 * mono output at the chosen rate, and its state is checked after a 100 ms pause.
	 */
	public boolean connectDataLine()
	{
		codec = params[1];

		if(codec.equals("amr-wb"))
		{
			sampleRate = 16000;
			// The decoder is configured here but is started only after the track is playing.
			boolean isDecoderSet = setDecoder(sampleRate);
			if(!isDecoderSet) 
			{
				Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"DECODER is not INITIALIZED !");
				handleP.pc.newDisconnectTaskDelay(100, true);
				return false;
			}	
			int buffer_size = AudioTrack.getMinBufferSize(sampleRate,
		            AudioFormat.CHANNEL_OUT_MONO,
		            AudioFormat.ENCODING_PCM_16BIT);
		    // getMinBufferSize returns a negative error code when the rate or format is
		    // unsupported.
		    if(buffer_size<=0)
		    {
		        Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"Unsupported playback audio FORMAT !");
		        return false;
		    }
		    // MODE_STREAM means audio is fed by repeated write() calls from sendPacket().
		    player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate,
		            AudioFormat.CHANNEL_OUT_MONO,
		            AudioFormat.ENCODING_PCM_16BIT, buffer_size, AudioTrack.MODE_STREAM);
		    
		    try
		    {
		    	Thread.sleep(100);
		    }catch (InterruptedException e1) {
		    	e1.printStackTrace();
		    }
		    if (player.getState() != AudioRecord.STATE_INITIALIZED) 
		    {
		         Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"Audio playback is not INITIALIZED !");
		         return false;
		    }
		     
		     player.play();
		     decoder.start();

		     // Releases run() from its wait loop.
		     connecting = false;
		}else if(codec.equals("pcm"))
		{
			sampleRate = 44100;
			// A third parameter fixes the rate for both directions and turns off the five-to-one
			// resampling; a params[2] of " 8000" gives 8000 after trimming.
			if(params.length > 2)
			{
				sampleRate = Integer.parseInt(params[2].trim());
				resample = false;
			}
		    int buffer_size = AudioTrack.getMinBufferSize(sampleRate,
		                    AudioFormat.CHANNEL_OUT_MONO,
		                    AudioFormat.ENCODING_PCM_16BIT);
		    
		    if(buffer_size<=0)
		    {
		        Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"Unsupported playback audio FORMAT !");
		        return false;
		    }    
		    player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate,
		            AudioFormat.CHANNEL_OUT_MONO,
		            AudioFormat.ENCODING_PCM_16BIT, buffer_size, AudioTrack.MODE_STREAM);
		    try
		    {
		    	Thread.sleep(100);
		    }catch (InterruptedException e1) {
		    	e1.printStackTrace();
		    }
		    if (player.getState() != AudioRecord.STATE_INITIALIZED) 
		    {
		         Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"Audio playback is not INITIALIZED !");
		         return false;
		    }
		    player.play();

		    connecting = false;
		}else
		{
			// An unknown codec leaves connecting set, so run() keeps waiting until status is
			// cleared.
			Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"DECODER is not INITIALIZED !");
			return false;
		}

		return true;
	}
	
	/**
	 * Capture thread: it waits for playback to come up, opens the microphone for the negotiated
	 * codec, then loops every 10 ms reading one buffer and queueing it until status is cleared.
	 * After the wait, any setup failure logs a warning, schedules a disconnect and returns.
	 */
	public void run()   
	{
		// wait until the playback side is connected or the port is closed
		while(status&connecting)
		{
			try
	        {
	        	Thread.sleep(100);
	        }catch (InterruptedException e1) {
	        	e1.printStackTrace();
	        }
		}

		// Reached when status was cleared while playback was still unconnected, so no recorder is
		// opened.
		if(connecting) return;//connection is failed

		if(codec.equals("amr-wb"))
		{
			sampleRate = 16000;
            // findAudioRecord() returns the rate it opened, not a frame size; only its -1 failure
            // value is checked here, and minBufSize sets the read length.
            int frameSize = findAudioRecord();
            if(frameSize == -1) 
            {
                Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"Audio record is not found !");
                handleP.pc.newDisconnectTaskDelay(100, true);
                return;
            }
            Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"SAMPLE REATE = "+sampleRate);
            try
            {
            	Thread.sleep(200);
            }catch (InterruptedException e1) {
            	e1.printStackTrace();
            }
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) 
            {
                Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"Audio record is not INITIALIZED !");
                handleP.pc.newDisconnectTaskDelay(100, true);
                return;
            }
            
            boolean isEncoderSet = setEncoder(sampleRate);
            if(!isEncoderSet) 
            {
            	Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"ENCODER is not INITIALIZED !");
            	handleP.pc.newDisconnectTaskDelay(100, true);
            	return;
            }
            
            encoder.start();
            recorder.startRecording();
            
            try
            {
            	Thread.sleep(100);
            }catch (InterruptedException e1) {
            	e1.printStackTrace();
            }
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) 
            {
                Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"Audio could not RECORD !");
                handleP.pc.newDisconnectTaskDelay(100, true);
                return;
            }

            byte rawFrame[] = new byte[minBufSize];
            int frame_size = minBufSize;
            int rCount = 0;
            while(status)
            {
            	try
            	{
            		Thread.sleep(10);
            	}catch (InterruptedException e1) {
            		e1.printStackTrace();
            	}
            	synchronized(this)
            	{
            		// kill() may have released the recorder since the loop test.
            		if(!status) break;
            		rCount = recorder.read(rawFrame, 0, frame_size);
            	}
            	if(rCount <1) continue;
            	int offSet = 0;
            	// Feeds the bytes of one read into as many encoder input buffers as needed,
            	// advancing offSet; if an input buffer holds 1024 bytes, a 1280-byte read goes in
            	// as 1024 and then 256.
            	while(rCount > 0) 
            	{
            		try
            		{    
            			inputBuffersEncoder = encoder.getInputBuffers();
            			outputBuffersEncoder = encoder.getOutputBuffers();
            			// Waits up to 10 ms for a free input buffer; on timeout nothing is queued
            			// and rCount is unchanged, so this pass only drains output and the loop
            			// tries again.
            			int inputBufferIndex = encoder.dequeueInputBuffer(10000);
            			
            			if (inputBufferIndex >= 0) 
            			{

            				// fill inputBuffers[inputBufferIndex] with valid data

            				inputBufferEncoder = inputBuffersEncoder[inputBufferIndex];

            				int sizeToPut = inputBufferEncoder.capacity() <rCount? inputBufferEncoder.capacity() : rCount;
                    		byte frame[] = new byte[sizeToPut]; 
                    		System.arraycopy(rawFrame, offSet, frame, 0, sizeToPut);

                    		offSet+=sizeToPut;
                    		rCount-=sizeToPut;
                    		// clear() resets position and limit so the chunk lands at index 0,
                    		// matching the offset 0 passed to queueInputBuffer.
                    		inputBufferEncoder.clear();
                    		inputBufferEncoder.put(frame);

                    		encoder.queueInputBuffer(inputBufferIndex, 0,sizeToPut, 0, 0);
                    		
            			}
                    	

                		bufferInfoEncoder = new MediaCodec.BufferInfo();
                		// Only the first dequeue waits, up to 10 ms; the later ones inside the
                		// loop return at once, so all output already encoded is sent before the
                		// next input.
                		int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfoEncoder,10000);
                		while (outputBufferIndex >= 0) 
                		{
                			// outputBuffer is ready to be processed or rendered.

                			outputBufferEncoder = outputBuffersEncoder[outputBufferIndex];
                			// Narrows the buffer to the encoded bytes the codec reported, so get()
                			// copies exactly size bytes.
                			outputBufferEncoder.position(bufferInfoEncoder.offset);
                			outputBufferEncoder.limit(bufferInfoEncoder.offset + bufferInfoEncoder.size);
                			byte[] data = new byte[bufferInfoEncoder.size];
                			outputBufferEncoder.get(data);
                			synchronized (transmissionUnits) 
                			{
                				// Until the call is accepted, encoded output is discarded rather
                				// than queued.
                				if(handleP.pc.callAccepted) 
                				{
                					// Keeps at most 12 units pending: with 12 already waiting, the
                					// whole queue is dropped along with this unit.
                					if(transmissionUnits.size() < 12) {
                						transmissionUnits.add(new TransmissionUnit(data, false, false, false));

                					} 
                					else transmissionUnits.clear();
                				}
                				


                			}
                    		
                			// Hands the buffer back to the codec only after its data has been
                			// copied out.
                			encoder.releaseOutputBuffer(outputBufferIndex, false);
                			outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfoEncoder,0);
                		}
                		
            		} catch (Throwable t)
            		{
            			// A codec failure ends capture and closes the call, unless the call is
            			// already closing.
            			if(status)
            			{
            				Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"ENCODER failed !");
            				handleP.pc.newDisconnectTaskDelay(100, true);
            			}
            			return;
            		}
            	}
            }
			
		}else if(codec.equals("pcm"))
		{
			// connectDataLine() has set sampleRate: 44100, or the negotiated rate.
			minBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, audioFormat);
			if(minBufSize<=0)
			{
		         Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"Unsupported audio FORMAT !");
		         handleP.pc.newDisconnectTaskDelay(100, true);
		         return;
			}
			
			// Rounds up to the next multiple of 10 bytes, five 16-bit samples, so a full read
			// splits evenly into decimation groups: 3528 becomes 3530, and 3530 becomes 3540.
			if(resample) minBufSize = (minBufSize/10+1)*10;
	        Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_INFO,"Min AudioRecord buffer size: " + minBufSize);
	        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
	                                  audioFormat, minBufSize);
	        
	        try
	        {
	        	Thread.sleep(200);
	        }catch (InterruptedException e1) {
	        	e1.printStackTrace();
	        }
		    
		    
		     if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
		     {
		         Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"Audio record is not INITIALIZED !");
		         handleP.pc.newDisconnectTaskDelay(100, true);
		         return; 
		     }
		     recorder.startRecording();
		     try
		     {
             	Thread.sleep(100);
		     }catch (InterruptedException e1) {
		    	 	e1.printStackTrace();
		     }
		     if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) 
		     {
		     	Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"Audio could not RECORD !");
		     	handleP.pc.newDisconnectTaskDelay(100, true);
		     	return; 
		     }
		     byte rawFrame[]  = new byte[minBufSize];
		     byte resampledFrame[];
		     int frame_size = minBufSize;
		     int rCount = 0;
		     while(status)
		     {
                 try
                 {
                     Thread.sleep(10);
                 }catch (InterruptedException e1) 
                 {
                         e1.printStackTrace();
                 }
                 synchronized(this)
                 {
                	 // kill() may have released the recorder since the loop test.
                	 if(!status) break;
                	 rCount = recorder.read(rawFrame, 0, frame_size);
                 }
                 // an error code or an empty read carries no audio
                 if(rCount <1) continue;

                 if(resample)
                 {
                	 // keep one 16-bit sample out of every five
                	 resampledFrame = new byte[rCount/5];
                	 // Takes the first sample of each 10-byte group: a 3530-byte read at 44100 Hz
                	 // gives 706 bytes, 353 samples, or 8820 samples a second.
                	 for(int i = 0, y = 0; i < rCount; i+=10, y+=2)
                	 {
                		 // When rCount is not a multiple of 10, the last group would fall past the
                		 // end; for 3528 bytes the array is 705 long and the final pair at y=704
                		 // is skipped.
                		 if(y<= resampledFrame.length-2)
                		 {
                			 resampledFrame[y]=rawFrame[i];
                    		 resampledFrame[y+1]=rawFrame[i+1];
                		 }
                		 
                	 }
                 }else
                 {
                	 // The read is copied because rawFrame is reused by the next read.
                	 resampledFrame = new byte[rCount];
                	 System.arraycopy(rawFrame, 0, resampledFrame, 0, resampledFrame.length);
                	
                 }

                 synchronized (transmissionUnits) 
                 {
                	 // The same callAccepted gate and 12-unit bound as the amr-wb path.
                	 if(handleP.pc.callAccepted) 
                	 {
                		 if(transmissionUnits.size() < 12) {
                     		transmissionUnits.add(new TransmissionUnit(resampledFrame, false, false, false));
                     	} 
                     	else transmissionUnits.clear();
                	 }
                 } 
		     }
		   
		}
			

	}

	/**
	 * Reached through ListeningThread; tears everything down via kill().
	 */
	@Override
	public void closeL() {
		kill();
	}

	/**
	 * Returns the oldest queued unit, or null when none is waiting, under the same lock the
	 * capture thread uses.
	 */
	@Override
	public TransmissionUnit receiveIncoming() {

		synchronized (transmissionUnits) {
			if(transmissionUnits.isEmpty())
				return null;
			return transmissionUnits.remove();
		}
	}

	@Override
	public void sendPacket(byte[] data) {
		
		// Empty packets return before the setup below, so they never open playback.
		if(data == null || data.length == 0)
			return;
		// The first packet after initRxTraffic is set stops the outgoing ringtone if one is
		// loaded, then opens playback.
		if(initRxTraffic)//switching
		{
			if(CallScreen.ringtone_out != null)
			{
				CallScreen.ringtone_out.stop(CallScreen.streamID);
				CallScreen.ringtone_out.unload(CallScreen.sound);
			}	
			initRxTraffic =false;
            // playback
			boolean isConnectedToAudio = connectDataLine();
			if(!isConnectedToAudio)
			{
                Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_WARN,"AUDIO Connection failed !");
                handleP.pc.newDisconnectTaskDelay(100, true);
                return;
            }
			// From here on, captured audio enters the send queue.
			handleP.pc.callAccepted = true;
		}

		
		// Packets are dropped when playback was never set up or kill() has released it.
		if(player == null)  return;

		if(codec.equals("amr-wb"))
		{
			sampleRate = 16000;
            inputBuffersDecoder = decoder.getInputBuffers();
            outputBuffersDecoder = decoder.getOutputBuffers();
            
                	// A timeout of -1 waits without limit for a free input buffer; each packet
                	// goes into a single input buffer whole.
                	int inputBufferIndex = decoder.dequeueInputBuffer(-1);

                	if (inputBufferIndex >= 0) 
                	{

                		// fill inputBuffers[inputBufferIndex] with valid data
                		inputBufferDecoder = inputBuffersDecoder[inputBufferIndex];

                		inputBufferDecoder.clear();
                		inputBufferDecoder.put(data);
                		decoder.queueInputBuffer(inputBufferIndex, 0,data.length, 0, 0);
                	}
                	

                		bufferInfoDecoder = new MediaCodec.BufferInfo();
                		// A zero timeout means only PCM the decoder has already produced is played
                		// now; anything still in progress is written on a later packet.
                		int outputBufferIndexDecoder = decoder.dequeueOutputBuffer(bufferInfoDecoder,0);
                		
                		while (outputBufferIndexDecoder >= 0) 
                		{

                			outputBufferDecoder = outputBuffersDecoder[outputBufferIndexDecoder];
                			outputBufferDecoder.position(bufferInfoDecoder.offset);
                			outputBufferDecoder.limit(bufferInfoDecoder.offset + bufferInfoDecoder.size);
                			byte[] dataToWrite = new byte[bufferInfoDecoder.size];
                			
                			outputBufferDecoder.get(dataToWrite);
                			player.write(dataToWrite, 0,dataToWrite.length);
                		
                    		decoder.releaseOutputBuffer(outputBufferIndexDecoder, false);
                			outputBufferIndexDecoder = decoder.dequeueOutputBuffer(bufferInfoDecoder,0);

                		}
                		player.flush();
		}else if(codec.equals("pcm"))
		{
			// Matches the five-to-one decimation on capture, so a 706-byte packet becomes 3530
			// bytes.
			if(resample)
			{
				// repeat every 16-bit sample five times
				byte[] resampledFrame = new byte[data.length*5];

				for(int i = 0, y = 0; i < data.length; i+=2, y+=10)
				{
					resampledFrame[y]=data[i];
					resampledFrame[y+1]=data[i+1];
					resampledFrame[y+2]=data[i];
					resampledFrame[y+3]=data[i+1];
					resampledFrame[y+4]=data[i];
					resampledFrame[y+5]=data[i+1];	
					resampledFrame[y+6]=data[i];
					resampledFrame[y+7]=data[i+1];	
					resampledFrame[y+8]=data[i];
					resampledFrame[y+9]=data[i+1];
				}

				//start palying
				player.write(resampledFrame, 0, resampledFrame.length);
			}else player.write(data, 0, data.length);
			player.flush();
		}
	}

	@Override
	public void close(short clientId, String tunnel) {
		kill();
		// clientId & 0xFF logs only the low byte, as 0 to 255, so a clientId of -1 prints as 255.
		Log.get().println(handleP.pc.peer,handleP.pc.group,Log.LEVEL_INFO, handleP.pc.peer+" - CLOSE local AUDIO port ("+tunnel+" ID:"+(clientId & 0xFF)+").");
	}


	@Override
	public int getTunnel() {
		return 1000000;
	}
	
	/**
	 * Tries each rate in oRates, which holds only the current sampleRate, and returns the first
	 * that yields an initialized recorder, or -1. It sets minBufSize and recorder as side effects;
	 * an exception during construction is logged and counts as failure.
	 */
	private int findAudioRecord() 
	{
		
		int [] oRates = new int[]{sampleRate}; 
        for (int rate : oRates) 
        {
            try 
            {
                minBufSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                if (minBufSize != AudioRecord.ERROR_BAD_VALUE) 
                {
                    // check if we can instantiate and have a success
                	recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, minBufSize);

                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                    {
                        android.util.Log.v("===========final rate ", rate + "Hz, bits: " + audioFormat + ", channel: "
                            + channelConfig);
                        return rate;
                    }
                }
            } catch (Exception e) 
            {
                android.util.Log.v("error", "" + rate);
            }
        }
        return -1;
    }
	
	/**
	 * Creates and configures a mono AMR-WB encoder at the given rate without starting it, since
	 * run() starts it. Any Throwable while creating or configuring yields false.
	 */
	private boolean setEncoder( int sampleRate)
    {
   	 try 
   	 {
   		 encoder = MediaCodec.createEncoderByType("audio/amr-wb");
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, "audio/amr-wb"); 
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 15850);
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

   	     }
		catch (Throwable t)
		{
			t.printStackTrace();
   	 		return false;
		}
   	  return encoder != null;
    }
	
	/**
	 * Builds the matching decoder, configured without the encode flag; connectDataLine() starts it
	 * once the track is playing.
	 */
	private boolean setDecoder( int sampleRate)
    {
   	 try 
   	 {
   		decoder = MediaCodec.createDecoderByType("audio/amr-wb");   		
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, "audio/amr-wb"); 
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 15850);
            decoder.configure(mediaFormat, null , null, 0);

   	     }
		catch (Throwable t)
		{
			t.printStackTrace();
   	 		return false;
		}
   	  return decoder != null;
    }

	/**
	 * Closing either direction runs the full kill(), stopping capture and playback alike.
	 */
	@Override
	public void closeWrite() {
		kill();		
	}

	/**
	 * Same full teardown as closeWrite().
	 */
	@Override
	public void closeRead() {
		kill();		
	}

}

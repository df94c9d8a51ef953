/*
 * Runs the app's background service. onCreate records version and storage paths in Common, loads
 * the saved token, starts the ObdaRia core if Common.started is false, and prepares a handler
 * thread, the sensor manager and the notification channel. Each onStartCommand may promote the
 * service to the foreground, asks getLocation for a fix and sends it as a setlocation command on a
 * new thread, arms the accelerometer if it is not armed, and starts a new PeriodicTask thread.
 * onSensorChanged sets Common.activity on a shake and stops listening, and onDestroy removes the
 * listeners and sends exit to the command processor.
 */
package com.obdaria.gui;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obdaria.R;
import com.obdaria.common.Common;
import com.obdaria.common.ObdaRia;
import com.obdaria.interfaces.AudioPortCommunicator;
import com.obdaria.mediator.PeriodicTask;

/**
 * Long-running service that starts the ObdaRia core, shows its foreground notification, reports
 * location once per start and watches the accelerometer for a shake.
 */
public class P2PService extends Service implements SensorEventListener, LocationListener
{

	/**
	 * Set to this instance in onCreate.
	 */
	public static Service service;
	/**
	 * Extra key naming the provider passed to getLocation: "gps" skips the network lookup, an
	 * empty or absent value asks for one network fix without further updates.
	 */
	public static final String PROVIDER = "com.obdaria.gui.provider";
	/**
	 * Extra key whose presence with any string value makes onStartCommand call startForeground; an
	 * intent with extras but without this key turns foreground off.
	 */
	public static final String FOREGROUND = "com.obdaria.gui.foreground";
	/**
	 * Reset in onCreate; when it is true at onDestroy, the online preference is written as false.
	 */
	public static boolean userExit;
	public static boolean new_token = false;
	/**
	 * Read from the com.obdaria.token preference in onCreate; null when nothing was saved.
	 */
	public static String token;
	/**
	 * Handler on handlerThread; a message whose obj is exactly an AudioPortCommunicator may open
	 * CallScreen.
	 */
	public static Handler mHandler;
	private HandlerThread handlerThread;

	Notification notification;
	private static final String CHANNEL_ID = "ObdaRia_service";
	private NotificationCompat.Builder builder;
	private NotificationManagerCompat notificationManager;

	@Override
	public void onCreate() 
	{
		System.out.println("P2PService creating");
		try 			
		{        //get our version info
			// Common.SW becomes "package - versionName"; if the lookup fails it keeps its previous
			// value.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Common.SW = packageInfo.packageName+" - "+packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
		KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(getApplicationContext().KEYGUARD_SERVICE);
		ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo  = conMgr.getActiveNetworkInfo();

		service = this;
		Common.intData = getFilesDir().getPath();
		Common.appData = Common.intData;
		System.out.println(Common.appData);
		userExit=false;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		token = preferences.getString("com.obdaria.token", null);
		Log.d(TAG,"Saved token: "+(token != null ? "present" : "none"));
		if (Common.started== false)
		{
			ObdaRia.run();
		}
		// A dedicated looper thread, so handleMessage runs off the main thread; onDestroy quits
		// it.
		handlerThread = new HandlerThread("MyHandlerThread");
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		mHandler = new Handler(looper) 
		{
			public void handleMessage(Message msg) 
			{
				// Exact class equality, so a subclass of AudioPortCommunicator is ignored.
				if (msg.obj.getClass().equals(AudioPortCommunicator.class)) 
				{
					AudioPortCommunicator audioCommunicator = (AudioPortCommunicator) msg.obj;
					// Only the first communicator is kept and opens the call screen; while
					// audioPort is set, later ones are dropped.
					if (AudioPortCommunicator.audioPort == null)
					{
						AudioPortCommunicator.audioPort = audioCommunicator;
						Intent intent = new Intent(P2PService.this, CallScreen.class);
						// NEW_TASK is needed because the activity is started from a service
						// context.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
		};
		
	    mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);

		builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setContentTitle("ObdaRia");
		builder.setContentText("ObdaRia service");
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);

		notificationManager = NotificationManagerCompat.from(this);
		// Notification channels exist only from API 26; on older versions the builder's channel id
		// is not used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel personalChannel = P2PServiceApiHelper.createNotificationChannel(CHANNEL_ID, "P2PtunnelsChannel", NotificationManager.IMPORTANCE_DEFAULT);
			personalChannel.setDescription("ObdaRia channel for foreground service notification");
			notificationManager.createNotificationChannel(personalChannel);
		}
	}
	
	// Fire off a restart
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{		
     	// Schedules one start of this same service a second after the task is removed;
     	// ELAPSED_REALTIME does not wake the device, so the start may wait until it is awake.
     	Intent restartIntent=new Intent(getApplicationContext(),this.getClass());
     	restartIntent.setPackage(getPackageName());
		PendingIntent restartService = PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
     	AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
     	alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartService);
     	System.out.println("service restart intent");
     } 
	 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String provider = null;
		Log.d(TAG, "P2PService starting");
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			// A null intent, as after a sticky restart, or one without extras leaves foreground at
			// its previous value and provider null.
			if (extras != null)
			{
				provider = extras.getString(PROVIDER);
				if (extras.getString(FOREGROUND) != null)
					foreground = true;
				else
					foreground = false;
			}
		}
		if (foreground)
		{
			// From SDK 33 the helper passes the special-use foreground service type along with the
			// notification.
			if (Build.VERSION.SDK_INT < 33)
				startForeground(PeersActivity.NOTIFICATION_ID, builder.build());
			else
				P2PServiceApiHelper.startForegroundCompat(this, PeersActivity.NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		}
		Location location = getLocation(provider);
		if(location!=null)
		{
			// Builds "lat-lon;accuracy;time;provider" with latitude and longitude strings cut to
			// 10 characters, e.g. 2.3522219375 becomes 2.35222193; the result is also kept in loc
			// for the sending thread.
			Log.d(TAG,loc = maxLen(Double.toString(location.getLatitude()),10)+"-"+maxLen(Double.toString(location.getLongitude()),10)+";"+location.getAccuracy()+";" + location.getTime() + ";"+location.getProvider() );
			if (loc != null && Common.sendc != null )
			{
				// Sending runs on its own thread so sendCmd does not block the service's main
				// thread; sendc is read again there because it is static and read later.
				new Thread(new Runnable()
				{
					public void run()
					{
						if (Common.sendc != null)
							Common.sendc.sendCmd("setlocation="+loc, 0);
					}
				}).start();
			}
		}
		// mAccel is null on the first start and after a shake unregistered the listener, so a
		// later start re-arms detection; firstMeas makes the next reading only a baseline.
		if (mAccel == null) 
		{
			mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (mAccel != null)
			{
				firstMeas=true;
				mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		// Every call creates and starts a new PeriodicTask thread and overwrites the reference in
		// Common.
		Common.periodicTaskThread = new Thread(new PeriodicTask(), "PeriodicTask");
		
		Common.periodicTaskThread.start();

		// START_STICKY lets the system recreate the service after it is killed, calling
		// onStartCommand again with a null intent.
		return START_STICKY;
	}
	

	@Override
	public void onDestroy()
	{
		handlerThread.quit();

		if (userExit)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			Editor editor = preferences.edit();
			editor.putBoolean("com.obdaria.gui.online", false);
			editor.apply();
			System.out.println("service done");
		}

		if (mAccel != null)
			mSensorManager.unregisterListener(this);
		// A fix that getLocation still waits for is not wanted once the service is gone.
		if (locationManager != null)
			locationManager.removeUpdates(this);
		// Exit is sent last, after the handler thread, sensor and location listeners are stopped.
		Common.cmd.processCommand("exit", false);
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	
	/**
	 * Shake-detection state: the current and previous accelerometer readings and their summed
	 * difference.
	 */
	private float x=0,y=0,z=0;
	private float lastX=0,lastY=0,lastZ=0;
	private float force=0;
	/**
	 * Minimum change in the summed x+y+z reading, in m/s², that counts as a shake.
	 */
	private static final float threshold = 4.0f;
    private SensorManager mSensorManager = null;
    private Sensor mAccel=null;
    private boolean firstMeas=true;
    String loc;
	/**
	 * Set by getLocation; while false, onLocationChanged ignores fixes.
	 */
	private boolean listenGPS = false;
	private boolean foreground = false;
    
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		x = event.values[0];
        y = event.values[1];
        z = event.values[2];
        if (firstMeas)
        {
            lastX=x;
            lastY=y;
            lastZ=z;
            firstMeas=false;
        }
        // Compares axis sums, not each axis: readings (0,0,9.8) then (3,2,9.8) give |14.8-9.8| = 5
        // > 4, a shake, while equal and opposite changes on two axes cancel out.
        force = Math.abs(x + y + z - lastX - lastY - lastZ);
        if(Float.compare(force, threshold) >0 )
        {
     		Log.d(TAG,"SHAKE "+force);
        	Common.activity = true;
            if (mAccel != null)
            {
        		mSensorManager.unregisterListener(this);
                mAccel = null;
            }
        }
        // Updated after every event, so force measures change between consecutive readings only.
        lastX=x;
        lastY=y;
        lastZ=z;
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i)
	{
	}

	/**
	 * Returns at most len leading characters; shorter strings come back whole.
	 */
	private synchronized String maxLen(String s, int len)
	{
		return s.substring(0, Math.min(s.length(), len));
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		Log.d(TAG,"Listen GPS "+listenGPS);
		// Only one accepted fix is used, because updates are removed right after it is formatted.
		if (listenGPS)
		{
			loc = maxLen(Double.toString(location.getLatitude()),10)+"-"+maxLen(Double.toString(location.getLongitude()),10)+";"+location.getAccuracy()+";" + location.getTime() + ";"+location.getProvider();
			locationManager.removeUpdates(this);
			if (loc != null && Common.sendc != null)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						if (Common.sendc != null)
							Common.sendc.sendCmd("setlocation="+loc, 0);
					}
				}).start();
			}
		}
	}
 
	private LocationManager locationManager;
	private Location location;
 
	/**
	 * Returns the network provider's last known fix when one is cached, otherwise null, and sets
	 * listenGPS and the update requests so a later fix can arrive through onLocationChanged.
	 * Example: provider "gps" with GPS on skips the network lookup, sets listenGPS, requests GPS
	 * updates and returns null; provider "" with a cached network fix removes the updates,
	 * requests no GPS and returns that fix.
	 */
	public Location getLocation(String provider)
	{
		if (provider== null)
			provider = "";
		Location location = null;
		try
		{
			locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// Falls back to the network provider when GPS is asked for but switched off.
			if(!isGPSEnabled && provider.equals("gps"))
				provider = LocationManager.NETWORK_PROVIDER; 
			Log.d(TAG, "isGPSEnabled=" + isGPSEnabled);
	        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	        Log.d(TAG, "isNetworkEnabled=" + isNetworkEnabled);
	        listenGPS = false;
	        // With both providers off, no updates are requested and listenGPS stays false.
	        if (!isGPSEnabled && !isNetworkEnabled)
	        {
				return null;
			}
	        else
	        {
	            if(!provider.equals("gps"))
	            {
	                if (isNetworkEnabled)
	                {
						// From API 23 the network lookup returns null unless fine or coarse
						// location permission is granted.
						if (Build.VERSION.SDK_INT >= 23 && P2PServiceApiHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
								P2PServiceApiHelper.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
							return null;
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	                	if (locationManager != null)
	                    {
			            	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                		Log.d(TAG, "Network Location");
	                    }
	                }
				}
	            // A cached network fix suppresses the GPS request; without one, later fixes are
	            // accepted.
	            if(location!=null)
	            	isGPSEnabled = false;
	            else
	            	listenGPS = true;
	            // An empty provider drops the network updates just requested; any other provider
	            // keeps listening.
	            if(provider.isEmpty())
	            	locationManager.removeUpdates(this);
	            else
	            	listenGPS = true;
		        if (isGPSEnabled)
		        {
		            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		            Log.d(TAG, "GPS Location");
		        }
		    }
		}
        catch (Exception e) { e.printStackTrace(); }
		// Exceptions are printed and whatever location was found before them is returned.
		return location;
	}

	@Override
	public void onProviderDisabled(String provider) { }
 
	@Override
	public void onProviderEnabled(String provider) { }
 
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

}

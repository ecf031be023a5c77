/*
 * Runs a started and bindable Android service that records a journey. On a start request it claims
 * the application-wide recorder flag, goes to the foreground with an ongoing notification, opens a
 * PositionLog and activates phone, connectivity and location monitors whose callbacks feed back
 * into it. Location updates are added to the log and, while a journey leg is in progress, turned
 * into elapsed time, distance, odometer and speed. These values are broadcast to this app's own
 * receivers and cached in the _prev fields. Bound clients talk to it through Messengers, and
 * onDestroy releases the flag, announces the stop and tears everything down.
 */
package co.uk.synedex.android.phonetrack;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Recorder extends Service {
	public static final String START_RECORDING = "co.uk.synedex.android.phonetrack.START_RECORDING";
	public static final String RECORDER_EVENT = "co.uk.synedex.android.phonetrack.RECORDER_EVENT";
	
	/**
	 * Codes that clients put in Message.what; MessageHandler dispatches on them, and any other
	 * code goes to the base Handler.
	 */
	public static final int REGISTER_MESSAGE_TYPE = 1;
	public static final int UNREGISTER_MESSAGE_TYPE = 2;
	public static final int STOP_MESSAGE_TYPE = 3;
	public static final int END_JOURNEY_LEG_MESSAGE_TYPE = 4;
	
	/**
	 * Set by procStart and cleared by onDestroy; notifyStatus does nothing while this is false.
	 */
	private boolean _isActive = false;
	
	/**
	 * Parameter lists used in onCreate to find the foreground methods by reflection; if the lookup
	 * fails, both Method fields are null and the compat methods call the API directly.
	 */
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	    
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Reused for every reflective call, so each compat method fills them just before invoking.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	private static final int NOTIFICATION_ID = 1;
	
	private PhoneTrack _application = null;
	private static final int MY_DATA_CHECK_CODE = 1;
	private TextToSpeech _tts = null;
	/**
	 * Set by the init listener whatever status it reports; notifyStatus speaks only once this is
	 * true, because the engine starts asynchronously.
	 */
	private boolean _ttsInitFlag = false;
	String _lastMsg;
	
	private PhoneMonitor _phoneMonitor = null;
	private ConnectivityMonitor _connectivityMonitor = null;
	private LocationMonitor _locationMonitor = null;
	private PositionLog _positionLog = null;
	private Messenger _localMessenger = null;
	private Messenger _remoteMessenger = null;
	
	public static final int JOURNEY_LEG_IS_ACTIVE = 1;
	/**
	 * Last progress values broadcast, cached so a client that registers mid-journey can be sent
	 * them at once.
	 */
	private long _prevTime;
	private double _prevLat;
	private double _prevLong;
	private Float _prevAltitude;
	private float _prevDistance;
	private float _prevOdometer;
	private float _prevSpeed;
	private Float _prevBearing;
	/**
	 * Millisecond time of the previous location update; with _locCount it lets a speed be derived
	 * when an update carries none.
	 */
	private long _prevUTC_Time;
	long _locCount;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate() {
		UncaughtExceptionLogger.use();
		if(Logger.isEnabled(Logger.RECORDER_SERVICE_EVENTS_MASK,this)) Logger.log("Recorder service: onCreate",Logger.USAGE);  
		_application = (PhoneTrack)getApplication();
		TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener()
   		{
       		public void onInit(final int status)
       		{
       			_ttsInitFlag = true;
       		}
   		};
   		_tts = new TextToSpeech(this,listener); 
   		try {
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
        // Created here so onBind can hand out its binder; Handler with no looper argument uses the
        // looper of the creating thread, the main one in onCreate.
        _localMessenger = new Messenger(new MessageHandler());
        _locCount = 0;
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		procStart(intent);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		procStart(intent);
		// START_STICKY lets the system restart the service with a null intent, which procStart
		// accepts.
		return Service.START_STICKY;
	}
	
	private void procStart(Intent intent)
	{
		if(Logger.isEnabled(Logger.RECORDER_SERVICE_EVENTS_MASK,this)) Logger.log("Recorder service: onStart",Logger.USAGE);
		// Starts only for a null intent or the START_RECORDING action, and only when the shared
		// test-and-set returns true; the && order means the flag is touched only for a valid
		// intent.
		if((intent==null || (intent.getAction()!=null && intent.getAction().equals(START_RECORDING))) && PhoneTrack.testAndSetRecorderIsActive())
		{
			if(intent!=null){
				PreferencesAccessor prefs = new PreferencesAccessor(this);
				// While the key is missing or true it is rewritten as "no earlier session": first
				// start, count 0, stores true and count 1; next start stores false and count 2;
				// after that the block is skipped and the count stops growing.
				if(!prefs.hasKey("beginJourneyLegOnFirstFix") || prefs.getBoolean("beginJourneyLegOnFirstFix")) {
					int sessionCount = prefs.preferences().getInt("recorderSessionCount",0);
					SharedPreferences.Editor editor = prefs.getEditor();
					editor.putBoolean("beginJourneyLegOnFirstFix", sessionCount==0);
					editor.putInt("recorderSessionCount",sessionCount+1);
					editor.commit();
				}
			}
			_isActive = true;
			// The service is made foreground before any monitor is created or activated.
			startForegroundCompat(NOTIFICATION_ID, statusNotification(getText(R.string.RecorderStarted),true));
			_positionLog = new PositionLog(this, _application);
       		_locationMonitor = new LocationMonitor(
       				new LocationMonitor.Callbacks()
       				{
       					public		void	onDisabled()
       					{
       						// Losing location stops the service; onDestroy does the teardown.
       						stopSelf();
       					}
       					
       					public 		void	notifyStatus(CharSequence msg, boolean audible)
       					{
       						Recorder.this.notifyStatus(msg, audible);
       					}
       					       					
       					public		void	onUpdateLocation(long UTC_Time, double latitude, double longitude, Float altitude, float deltaDistance, Float speed, Float bearing, Float accuracy, int nSatellites, boolean newFix)
       					{
       						if(_positionLog==null)
       							Logger.log("Recorder service: no position log",Logger.ERROR);
       						else
       						{
       							// Only new fixes are written to the log; other updates are still
       							// broadcast.
       							if(newFix)
       								_positionLog.addRecord(UTC_Time, latitude, longitude, altitude, deltaDistance, speed, bearing, accuracy, nSatellites);
       							if(_positionLog.journeyState().inProgress()){
       								// Elapsed seconds of the leg; for example, UTC_Time 1000500000
       								// ms gives 1000500 s, and with a start time of 1000000 that is
       								// 500 s.
       								long time = (UTC_Time / 1000) - _positionLog.journeyState().startTime();
       								// On a new fix the log's totals are used as they are;
       								// otherwise this update's deltaDistance, which was not logged,
       								// is added on top.
       								float distance = _positionLog.journeyState().distance() + (newFix ? 0 : deltaDistance);
       	       						float odometer = _positionLog.odometer() + (newFix ? 0 : deltaDistance);
       								// Integer division gives whole seconds, so 1999 ms becomes 1
       								// s.
       								long deltaTime = (UTC_Time - _prevUTC_Time) / 1000;
       	       						float mySpeed;
       	       						// Fallback speed: 30 m over 10 s gives 3.0; the first update
       	       						// or a gap of zero or fewer seconds gives 0, which avoids
       	       						// dividing by zero.
       	       						if(speed!=null)
       	       							mySpeed = speed;
       	       						else if(_locCount==0 || deltaTime<=0)
       	       							mySpeed = 0;
       	       						else
       	       							mySpeed = deltaDistance / deltaTime;
       								broadcastProgress(time, latitude, longitude, altitude, distance, odometer, mySpeed, bearing);
            						_prevTime = time;
            						_prevLat = latitude;
            						_prevLong = longitude;
            						_prevAltitude = altitude;
            						_prevDistance = distance;
            						_prevOdometer = odometer;
            						_prevSpeed = mySpeed;
            						_prevBearing = bearing;
       							}
	       						// Updated for every update, even outside a leg, so the next
	       						// derived speed uses the latest time.
	       						_locCount++;
	       						_prevUTC_Time = UTC_Time;
       						}
       					}
       				},
       				this
       		);
       		_connectivityMonitor = new ConnectivityMonitor(
       				new ConnectivityMonitor.Callbacks()
       				{
						public void onConnected() {
							// Once a network connection appears and there is still no fix,
							// assisted GPS is requested.
							if(_locationMonitor!=null && !_locationMonitor.hasFix())
								_locationMonitor.requestA_GPS();
						}
						
						public void onDisconnected() {
						}
       				},
       				this
       		);
       		_phoneMonitor = new PhoneMonitor(
       				new PhoneMonitor.Callbacks()
       				{
       					// Spoken status is muted while the phone rings or a call is active, and
       					// turned back on when it goes idle.
       					public void onRinging() {
       						if(_locationMonitor!=null)
       							_locationMonitor.setAudibleStatusIsEnabled(false);
       					}
       					public void onOffHook() {
       						if(_locationMonitor!=null)
       							_locationMonitor.setAudibleStatusIsEnabled(false);
       					}
       					public void onIdle() {
       						if(_locationMonitor!=null)
       							_locationMonitor.setAudibleStatusIsEnabled(true);
       					}
       				},
       				this
       		);
       		// Activation order: phone, connectivity, then location, and STARTED_RECORDING is
       		// broadcast only after all three.
       		_phoneMonitor.activate();
       		_connectivityMonitor.activate();
       		_locationMonitor.activate();
       		signalStarted();
		}
		else
		{
			if(Logger.isEnabled(Logger.RECORDER_SERVICE_EVENTS_MASK,this)) Logger.log("Recorder service: already active",Logger.USAGE);
		}
	}
	
	private void signalStarted()
	{
		Intent intent = new Intent(RECORDER_EVENT);
		intent.putExtra("eventType", "STARTED_RECORDING");
		// setPackage limits delivery to this app's own receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	private void signalStopped()
	{
		Intent intent = new Intent(RECORDER_EVENT);
		intent.putExtra("eventType", "STOPPED_RECORDING");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	            // If the reflective call fails, the error is logged and the return below skips the
	            // direct call.
	            mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("PhoneTrack", "Unable to invoke startForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("PhoneTrack", "Unable to invoke startForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API. 
	    startForeground(id, notification);
	}
	
	void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        // TRUE asks for the notification to be removed along with the foreground state.
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	            mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("PhoneTrack", "Unable to invoke stopForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("PhoneTrack", "Unable to invoke stopForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API.
	    stopForeground(true);
	}
	
	@Override
	public void onDestroy() {
		if(Logger.isEnabled(Logger.RECORDER_SERVICE_EVENTS_MASK,this)) Logger.log("Recorder service: onDestroy",Logger.USAGE);
		// The flag is released first so a later start request can succeed again.
		PhoneTrack.setRecorderInactive();
		signalStopped();
		_isActive = false;
		if(_tts!=null)
			_tts.shutdown();
		if(_locationMonitor!=null)
		{
			_locationMonitor.deactivate();
			_locationMonitor = null;
		}
		if(_phoneMonitor!=null)
		{
			_phoneMonitor.deactivate();
			_phoneMonitor = null;
		}
		if(_connectivityMonitor!=null)
		{
			_connectivityMonitor.deactivate();
			_connectivityMonitor = null;
		}
		if(_positionLog!=null)
		{
			_positionLog.close();
			_positionLog = null;
		}
		// Foreground state is dropped only after the monitors and the log are closed.
		stopForegroundCompat(NOTIFICATION_ID);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients bind to get this Messenger and send it the message codes above.
		return _localMessenger.getBinder();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == MY_DATA_CHECK_CODE)
		{
			if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			{
		   		TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener()
	       		{
	           		public void onInit(final int status)
	           		{
	           		}
	       		};
				_tts = new TextToSpeech(this,listener); 
			}
			else
			{
				// Install Text to Speech data
				Intent installIntent = new Intent();
				installIntent.setAction( TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA );
				startActivity( installIntent );
			}
		}
	}
	
	private Notification statusNotification(final CharSequence text, boolean isRecording)
	{
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this,Main.class), 0);
		NotificationCompat.Builder builder = null;
		if(isRecording) {
			// Both builders belong to the application, so settings made here stay on them for
			// later calls.
			builder = _application.recorderNotificationBuilder;
			builder.setOngoing(true).setFullScreenIntent(pi, true).setCategory(NotificationCompat.CATEGORY_SERVICE);
		} else {
			builder = _application.gpsNotificationBuilder;
			builder.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);
		}
		builder.setContentTitle("PhoneTrack Recorder").setSound(null).setPriority(NotificationCompat.PRIORITY_LOW).setSmallIcon(R.drawable.recorder).setContentText(text).setContentIntent(pi);
		Notification notification = builder.build();
		if(isRecording) {
        	// Flags are ORed in after build so the recording notification stays ongoing and cannot
        	// be cleared.
        	notification.flags |= Notification.FLAG_ONGOING_EVENT;
        	notification.flags |= Notification.FLAG_NO_CLEAR;
		}
		return notification;
	}
	
	public void notifyStatus(final CharSequence text, boolean speakText)
	{
		if(_isActive)
		{
			Notification notification = statusNotification(text,false);
			// Uses NOTIFICATION_ID, so it replaces the foreground notification with the
			// non-recording variant.
			NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
       		if(speakText)
       		{
       			String msg = new String(text.toString());
       			// _lastMsg is kept even when the engine is not ready yet; QUEUE_ADD puts messages
       			// in a queue instead of cutting off the current one.
       			_lastMsg = msg;
       			if(_tts!=null && _ttsInitFlag)
       				_tts.speak(msg, TextToSpeech.QUEUE_ADD, null);
       		}
       		Log.i("PhoneTrack", text.toString());
		}
	}
	
	public void sendToRemote(Message mesg){
		// Does nothing without a registered client; it sets replyTo so the client can answer, and
		// a failed send is dropped.
		if(_remoteMessenger!=null) {
			try {
				mesg.replyTo = _localMessenger;
				_remoteMessenger.send(mesg);
			} catch (RemoteException e) {
			}
		}
	}
	
	// Broadcast the latest position data, to this app's receivers only
	protected void broadcastProgress(long elapsedTime, double latitude, double longitude, Float altitude, float distance, float odometer, Float speed, Float bearing)
	{
		Intent intent = new Intent(Recorder.RECORDER_EVENT);
		intent.putExtra("eventType", "JOURNEY_PROGRESS");
		intent.putExtra("time", elapsedTime);
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		// Altitude, speed and bearing extras are added only when not null, so receivers must allow
		// for them being absent.
		if(altitude!=null) intent.putExtra("altitude", altitude.floatValue());
		intent.putExtra("distance", distance);
		intent.putExtra("odometer", odometer);
		if(speed!=null) intent.putExtra("speed", speed);
		if(bearing!=null) intent.putExtra("bearing", bearing);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	class MessageHandler extends Handler {
		
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message mesg) {
			switch(mesg.what)
			{
			case REGISTER_MESSAGE_TYPE:
				// The sender's replyTo becomes the remote messenger; cached progress is then
				// rebroadcast so the new client sees current values without waiting for the next
				// update.
				_remoteMessenger = mesg.replyTo;
				// Notify client if we are tracking a journey
				if( _positionLog!=null && _positionLog.journeyState().inProgress() )	{
					broadcastProgress(_prevTime, _prevLat, _prevLong, _prevAltitude, _prevDistance, _prevOdometer, _prevSpeed, _prevBearing);
				}
				break;
			case UNREGISTER_MESSAGE_TYPE:
				_remoteMessenger = null;
				break;
			case END_JOURNEY_LEG_MESSAGE_TYPE:
				if (_positionLog != null) {
					// The message is ignored if no log is open.
					_positionLog.endJourneyLeg();
				}
				break;
			case STOP_MESSAGE_TYPE:
				// stopSelf leads to onDestroy, which releases all resources.
				stopSelf();
				break;
			default:
				super.handleMessage(mesg);
				break;
			}
		}
	}
	
}

package co.uk.synedex.android.phonetrack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This Service uploads position and expense logs in the background and
 * synchronises tags/places with the server if possible.
 * 
 * The following activities are included:
 * Waiting for the service to be started.
 * Waiting for a journey leg to complete.
 * Waiting for logs to be uploaded.
 * Waiting for logs to be removed.
 * Waiting for synchronisation to complete.
 * Many operations involve internet communications, and this
 * service waits and retries later if the server cannot be reached.
 * 
 * Each service can communicate with a single client, which registers with
 * REGISTER_MESSAGE_TYPE and is removed with UNREGISTER_MESSAGE_TYPE.
 * 
 * Event messages are sent to the client to report progress. Notes:
 * Some types (e.g. REGISTER_MESSAGE_TYPE) are also sent from the client to the
 * service
 * If a type is sent from service to client, further action by the client may
 * be required
 *
 */
public class Uploader extends Service {

	/**
	 * Constants
	 */
	protected static final String RESULT_SERVICE = "resultService";
	private static final int NOTIFICATION_ID = 2;
	private static final int UPLOAD_ATTEMPT_INTERVAL = 60 * 3; // Seconds

	enum State {
		READY, READY_TO_SYNC, LOGIN, LOGGED_IN, 
		DATA_UPLOAD, DATA_SYNC, DONE
	};

	public static final String START_UPLOADING = "co.uk.synedex.android.phonetrack.START_UPLOADING";
	public static final String LOGGED_IN = "co.uk.synedex.android.phonetrack.LOGGED_IN";
	public static final String START_SYNC = "co.uk.synedex.android.phonetrack.START_SYNC";
	public static final String SYNC_CONFIRMATION_RESULT = "co.uk.synedex.android.phonetrack.SYNC_CONFIRMATION_RESULT";

	// Message types
	public static final int AWAITING_POSITION_LOG_READY_MESSAGE_TYPE = 1;
	public static final int NO_DATA_MESSAGE_TYPE = 2;
	public static final int AWAITING_LOG_IN_DETAILS_MESSAGE_TYPE = 3;
	public static final int LOGGING_IN_MESSAGE_TYPE = 4;
	public static final int INVALID_USERNAME_OR_PASSWORD_TYPE = 5;
	public static final int NO_SERVER_RESPONSE_MESSAGE_TYPE = 6;
	public static final int UNEXPECTED_SERVER_RESPONSE_MESSAGE_TYPE = 7;
	public static final int SYNC_PREPARATION_PROGRESS_MESSAGE_TYPE = 8;
	public static final int DATA_PREPARATION_PROGRESS_MESSAGE_TYPE = 9;
	public static final int DATA_TRANSFER_PROGRESS_MESSAGE_TYPE = 10;
	public static final int LOG_REMOVAL_PROGRESS_MESSAGE_TYPE = 11;
	public static final int AWAITING_SYNC_CONFIRMATION_TYPE = 12;
	public static final int SYNC_NOT_CONFIRMED_TYPE = 13;
	public static final int DATA_SYNC_PROGRESS_MESSAGE_TYPE = 14;
	public static final int UPLOAD_FAILED_MESSAGE_TYPE = 15;
	public static final int UPLOAD_RETRY_MESSAGE_TYPE = 16;
	public static final int UPLOAD_COMPLETE_MESSAGE_TYPE = 17;
	public static final int SYNC_FAILED_MESSAGE_TYPE = 18;
	public static final int SYNC_RETRY_MESSAGE_TYPE = 19;
	public static final int SYNC_COMPLETE_MESSAGE_TYPE = 20;
	public static final int UPLOAD_DONE_MESSAGE_TYPE = 21;

	// Message types when sent from client to service
	public static final int REGISTER_MESSAGE_TYPE = 1;
	public static final int UNREGISTER_MESSAGE_TYPE = 2;
	public static final int STOP_MESSAGE_TYPE = 3;
	
	/**
	 * Members
	 */
	private Context _context = null;
	private SharedPreferences _preferences = null;
	// Show notifications in this activity
	Intent _invokeIntent;
	private NotificationManager _notificationManager;

	// Current username and password, if they have been set
	private String _username = null;
	private String _password = null;
	// Session ID, if logged in to server
	private String _sessionId = null;
	// Synchronisation confirmation flag
	private Boolean _syncIsConfirmed = null;
	
	private Thread _thread = null;
	private Messenger _localMessenger = null;
	private Messenger _remoteMessenger = null;
	private Message _lastMessage = null;
	
	@Override
	public void onCreate() {
		_context = this;
        if (Logger.isEnabled(Logger.UPLOADER_SERVICE_EVENTS_MASK, this)) {
            Logger.log("Uploader service: onCreate", Logger.USAGE);
        }
		_thread = null;
		_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		_invokeIntent = new Intent(this, UploadMonitor.class);

		_localMessenger = new Messenger(new MessageHandler());
		_lastMessage = null;

		PhoneTrack._uploaderExists = true;
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		handleStartCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStartCommand(intent);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _localMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
        if (Logger.isEnabled(Logger.UPLOADER_SERVICE_EVENTS_MASK, this)) {
            Logger.log("Uploader service: onDestroy", Logger.USAGE);
        }
		if (_thread != null) {
			try {
				_thread.interrupt();
			} catch (NullPointerException npe) {

			}
		}
		hideNotification();

		PhoneTrack._uploaderExists = false;
	}

	private void handleStartCommand(Intent intent) {
        if (Logger.isEnabled(Logger.UPLOADER_SERVICE_EVENTS_MASK, this)) {
            Logger.log("Uploader service: onStart", Logger.USAGE);
        }
		// If this is called to start or restart uploading, the username and
		// password
		// may have changed so refresh them.
		// A user might be entered, then erased, so it is important to update
		// the preferences
		// always.
		getPreferences();

		if (intent != null) {
			String action = intent.getAction();
			// START_UPLOADING and a null action only refresh preferences and start the worker.
			if ((action != null) && !action.equals(START_UPLOADING)) {
				if (action.equals(LOGGED_IN)) {
					// The user has logged in and the credentials need to be
					// stored
					
					_username = intent.getStringExtra("username");
					_password = intent.getStringExtra("password");
					_sessionId = intent.getStringExtra("sessionId");
				}
				else if (action.equals(START_SYNC)) {
					// An explicit sync request counts as confirmed, so no confirmation
					// notification is shown.
					_syncIsConfirmed = new Boolean(true);
				}
				else if (action.equals(SYNC_CONFIRMATION_RESULT)) {
					_syncIsConfirmed = new Boolean(intent.getBooleanExtra("isConfirmed", false));
				}
			}
		}

		start();
	}
	
	/**
	 * Display a notification to invoke an activity if necessary
	 * @param message
	 * @param activityClassType
	 */
	private void showNotification(String message, Class<?> activityClassType) {
		if (_notificationManager != null) {
			Intent intent = new Intent(this, activityClassType);
			intent.setAction("Invocation timestamp: " + System.currentTimeMillis());
			if (_username != null) {
				intent.putExtra("username", _username);
			}
			if (_password != null) {
				intent.putExtra("password", _password);
			}
			if (_sessionId != null) {
				intent.putExtra("sessionId", _sessionId);
			}
			intent.putExtra(RESULT_SERVICE, Uploader.class.getCanonicalName());
			// Built after the action and extras are set, because the PendingIntent copies the Intent.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = ((PhoneTrack)getApplication()).uploaderNotificationBuilder
					.setSmallIcon(R.drawable.uploader)
					.setContentTitle("PhoneTrack Uploader")
					.setContentText(message)
					.setPriority(Notification.PRIORITY_DEFAULT)
					.setContentIntent(contentIntent)
					.setAutoCancel(true).build();
			_notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	private void notify_UploadMonitor(String message, int type) {
		sendToRemote(Message.obtain(null, type));
		if (message != null) {
			showNotification(message, UploadMonitor.class);
		}
	}

	private void notify_UploadMonitor(String message, int type, int progress) {
		Message msg = Message.obtain(null, type);
		msg.arg1 = progress;
		sendToRemote(msg);
		showNotification(message, UploadMonitor.class);
	}

	private void showNotification_ConfirmSync(String message, int type) {
		sendToRemote(Message.obtain(null, type));
		showNotification(message, SyncConfirmationPage.class);
	}

	/**
	 * Hide a notification if showing
	 */
	private void hideNotification() {
		_notificationManager.cancel(NOTIFICATION_ID);
		// Once cleared, showNotification does nothing, so late progress messages from a dying
		// thread post no new notification.
		_notificationManager = null;
	}

	private void refreshPreferences(SharedPreferences sharedPreferences) {
		// Only keys that are present overwrite the fields, so credentials from a LOGGED_IN intent
		// stay in place when the preferences lack them.
		if (sharedPreferences.contains("username")) {
			_username = sharedPreferences.getString("username", "");
		}
		if (sharedPreferences.contains("password")) {
			_password = sharedPreferences.getString("password", "");
		}
	}
	
	private void getPreferences() {
		_preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		_preferences
			.registerOnSharedPreferenceChangeListener(
					new SharedPreferences.OnSharedPreferenceChangeListener() {
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {							
					refreshPreferences(sharedPreferences);
					}
				}
			);
		refreshPreferences(_preferences);
	}
	
	public void resetStartOnBoot() {
		final SharedPreferences.Editor editor = _preferences.edit();
		editor.putBoolean("startUploaderOnBoot", false);
		editor.commit();
	}

	public void start() {
		// The flag is tested and set in one call, so only one upload thread runs per process; the
		// thread clears it when main() returns.
		if (PhoneTrack.testAndSetUploaderIsActive()) {
			if (_thread == null) {
				_thread = new Thread() {
					public void run() {
						UncaughtExceptionLogger.use();
						main();
						// Resets _thread so a later start command can create a new thread.
						_thread = null; // Don't need to synchronise
						PhoneTrack.setUploaderInactive();
					}
				};
				_thread.setPriority(Thread.MAX_PRIORITY);
				_thread.start();
			} else {
                Logger.log("Uploader service: thread not null", Logger.ERROR);
			}
		} else {
            if (Logger.isEnabled(Logger.UPLOADER_SERVICE_EVENTS_MASK, this)) {
                Logger.log("Uploader service: already active", Logger.USAGE);
            }
		}
	}

	/**
	 * Get the ID of the next upload request to process. Wait
	 * if a journey leg is in progress.
	 * 
	 * @return - The upload request ID
	 * 		   - -1 if the thread is interrupted
	 * 		   - null if there is nothing to upload
	 */
	private Integer getNextUploadRequest() {
		// Check whether there is an upload request ready
		DatabaseAccessor dbAccess;
		dbAccess = new DatabaseAccessor(_context);
		Integer nextUploadRequestId = dbAccess.getFirstInt(
				"pendingUploadRequests",
				null);
		dbAccess.close();

		// Only when no pending request exists is a new one built from the logs not yet uploaded,
		// so a request left by an earlier run is always finished before new data is gathered.
		if (nextUploadRequestId == null) {
			// Lock current data. Any journey leg
			// must have completed first.
			PhoneTrack.activeLogLock().lock();
			try {
				if (PhoneTrack._journeyLegInProgress) {
					notify_UploadMonitor(
							"Waiting for end of journey leg",
							AWAITING_POSITION_LOG_READY_MESSAGE_TYPE);
					try {
						// Releases the lock while waiting and takes it back before returning, as
						// with any Condition.
						PhoneTrack.notJourneyLegInProgressCondition_().await();
					} catch (InterruptedException e) {
						// A -1 here tells main() to stop without changing any state, and it also
						// skips creating a request below.
						nextUploadRequestId = new Integer(-1);
					}
				}

				if (nextUploadRequestId == null) {
					dbAccess = new DatabaseAccessor(_context);
					Integer positionLogToUpload = dbAccess.getNextPositionLogToUpload();
					Integer expenseLogToUpload = dbAccess.getNextExpenseLogToUpload();
					if ((positionLogToUpload != null) || (expenseLogToUpload != null)) {
						// Create an upload request record
						SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// Upload timestamps are stored in GMT in "yyyy-MM-dd HH:mm:ss" form, e.g.
						// "2000-01-01 12:00:00", whatever the device time zone is.
						dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
						String currDateTime = dateFormatter.format(new Date(System.currentTimeMillis()));
						dbAccess.setTransaction(true);
						nextUploadRequestId = 
								dbAccess.addUploadRequest(
										currDateTime, 
										positionLogToUpload, 
										expenseLogToUpload);
					}
					dbAccess.close();
				}
			} finally {
				PhoneTrack.activeLogLock().unlock();
			}
		}
		return nextUploadRequestId;
	}

	/**
	 * Runs on the worker thread as a state machine; each case either continues to the next state
	 * at once, returns to end the thread, or breaks to wait UPLOAD_ATTEMPT_INTERVAL before
	 * retrying the same state. Synchronized so that wait() can be called on this service.
	 */
	private synchronized void main() {
		// Uploader service state
		State currentState = State.READY;
		// Retry after interruption
		Boolean retryNeeded = false;
		// Upload request and uploader
		Integer currentUploadRequest = null;
		SyneDexDataUploader uploader = null;
		// Synchronisation process
		TransactionLog.SyncProcess syncProcess = null;
		// Usage server communicator
		SyneDexServer syneDexServer = null;
		// Position log ID to upload and expense log ID to upload, if any
		Integer currentPositionLogId = null;
		Integer currentExpenseLogId = null;
		int uploadCount = 0;
		
		for (;;) {
			switch (currentState) {

			// Idle state - waiting to upload data 
			case READY:
				currentUploadRequest = getNextUploadRequest();
				if (currentUploadRequest != null) {
					if (currentUploadRequest.intValue() < 0) {
						// The thread has been interrupted. Leave it all intact.
						resetStartOnBoot();
						return;
					}
					DatabaseAccessor dbAccess;
					dbAccess = new DatabaseAccessor(_context);
					currentPositionLogId = dbAccess.getIntFieldById("posLogId", currentUploadRequest,  "UploadRequest");
					// A request can name a log that was already uploaded, for example when a run
					// ended after the log was marked but before the request was removed; such a
					// log is dropped from this request.
					if (dbAccess.getStringFieldById(
								"uploadDatetime",
								currentPositionLogId, 
								"PositionLog")
						!= null) 
					{
						// The position log has already been uploaded. Ignore it.
						currentPositionLogId = null;
					}
					currentExpenseLogId = dbAccess.getIntFieldById("expenseLogId", currentUploadRequest,  "UploadRequest");
					if (dbAccess.getStringFieldById(
								"uploadDatetime",
								currentExpenseLogId, 
								"ExpenseLog")
						!= null) 
					{
						// The expense log has already been uploaded. Ignore it.
						currentExpenseLogId = null;
					}
					// A request with nothing left to send is deleted here, and the loop goes back
					// to READY for the next one.
					if ((currentPositionLogId == null) && (currentExpenseLogId == null)) {
						// Nothing left to upload for this request. Remove.
						dbAccess.removeById(currentUploadRequest, "UploadRequest");
						currentUploadRequest = null;
						
					}
					dbAccess.close();
					
					if (currentUploadRequest != null) {
						uploader = new SyneDexDataUploader(
								new SyneDexDataWriter.Callbacks() {
									public void notifyProgress(int percent) {
										Message msg = Message.obtain(null, DATA_PREPARATION_PROGRESS_MESSAGE_TYPE);
										msg.arg1 = percent;
										sendToRemote(msg);
									}
								},
								new SyneDexServer.Callbacks() {
									public void notifyProgress(int percent) {
										Message msg = Message.obtain(null, DATA_TRANSFER_PROGRESS_MESSAGE_TYPE);
										msg.arg1 = percent;
										sendToRemote(msg);
									}
								}, 
								_context);
						notify_UploadMonitor("Preparing to upload...", DATA_PREPARATION_PROGRESS_MESSAGE_TYPE, 0);
						// If initialisation fails, the request is left in place and the service
						// ends at DONE.
						if (uploader.init(currentPositionLogId, currentExpenseLogId)) {
							currentState = State.LOGIN;
						}
						else {
	                        Logger.log("Data upload initialisation failed", Logger.ERROR);
							currentState = State.DONE;
						}
					}
				}
				else {
					// No upload requests remain to be processed
					if ((uploadCount ==0) && (_syncIsConfirmed == null)) {
						notify_UploadMonitor("No data to upload", NO_DATA_MESSAGE_TYPE);
					}
					currentState = State.READY_TO_SYNC;
				}
				continue;

			// Wait until all uploads have been done, then synchronise if configured to do so
			case READY_TO_SYNC:
				// A null _syncIsConfirmed means no sync decision has been made; sync then goes
				// ahead only if something was uploaded in this run, and otherwise confirmation is
				// requested.
				if (((_syncIsConfirmed == null) || _syncIsConfirmed)
						&& FeatureSet.hasFeature("WEBSITE_SYNC", _context))
				{
					if ((uploadCount == 0) && (_syncIsConfirmed == null))
					{
						showNotification_ConfirmSync(
								"Sync. confirmation needed", 
								AWAITING_SYNC_CONFIRMATION_TYPE);
						// Ends the thread. The confirmation page answers with
						// SYNC_CONFIRMATION_RESULT, which sets _syncIsConfirmed and starts the
						// service again.
						return;
					}
					// Prepare to synchronise
					syncProcess = new TransactionLog.SyncProcess(
							new TransactionLogWriter.Callbacks() {
								public void notifyProgress(int percent) {
									Message msg = Message.obtain(null, DATA_PREPARATION_PROGRESS_MESSAGE_TYPE);
									msg.arg1 = percent;
									sendToRemote(msg);
								}
							},
							new SyneDexServer.Callbacks() {
								public void notifyProgress(int percent) {
									Message msg = Message.obtain(null, DATA_SYNC_PROGRESS_MESSAGE_TYPE);
									msg.arg1 = percent;
									sendToRemote(msg);
								}
							}, 
							_context);
					syncProcess.init();
					currentState = State.LOGIN;
				} else {
					if (_syncIsConfirmed != null) {
						if (!_syncIsConfirmed) {
							notify_UploadMonitor("Sync. tags/places not confirmed", SYNC_NOT_CONFIRMED_TYPE);
						}
					}
					currentState = State.DONE;
				}
				continue;
			
			// Log in to the server. If a session ID is available, use it
			// rather than logging in again
			case LOGIN:
				// An empty username or password counts as unset, since preferences store "" after
				// a user is erased.
				if ((_username == null) || 
					 (_username.length() <= 0) ||
					 (_password == null) ||
					 (_password.length() <= 0))
				{
					// Username or password not set - requires the user to log 
					// in via the UploadMonitor activity
					notify_UploadMonitor(
							"Log in details needed",
							AWAITING_LOG_IN_DETAILS_MESSAGE_TYPE);
					// wait until the user has entered the details and the service restarts
					return;
				}
				else {
					// Create the communicator
					syneDexServer = new SyneDexServer(this);
					// A cached session ID skips the login request. If the session has expired, the
					// upload or sync step fails with error code 3 and the state returns here.
					if (_sessionId != null) {
						// Reuse the session ID received when the user logged in
						syneDexServer.setSessionId(_sessionId);
					} else {
						if (retryNeeded) {
							notify_UploadMonitor(
								"Retrying log in to SyneDex server",
								LOGGING_IN_MESSAGE_TYPE);
							// Reported - don't report again
							retryNeeded = false;
						} else {
							notify_UploadMonitor(
								"Logging in to SyneDex server",
								LOGGING_IN_MESSAGE_TYPE);
						}
						int result = syneDexServer.logIn(_username, _password);
						// 5: invalid username or password
						if (result == SyneDexServer.InvalidUserNameOrPassword) {
							notify_UploadMonitor(
									"Invalid username or password", 
									INVALID_USERNAME_OR_PASSWORD_TYPE);
							// A bad password ends the thread with no retry; the service stays
							// alive until the user logs in again.
							return;
						}
						// 1: no response from server
						if (result == SyneDexServer.NoServerResponse) {
							notify_UploadMonitor(
									"No response from server, retrying later", 
									NO_SERVER_RESPONSE_MESSAGE_TYPE);
							retryNeeded = true;
							// Stays in LOGIN and waits for the retry interval.
							break;
						}
						// 6: logged in successfully
						if (result != SyneDexServer.LoggedIn) {
							notify_UploadMonitor(
                                    "No response from server, retrying later",
                                    UNEXPECTED_SERVER_RESPONSE_MESSAGE_TYPE);
							retryNeeded = true;
							break;
						}
						// Cache the session ID
						_sessionId = syneDexServer.getSessionId();
					}
					currentState = State.LOGGED_IN;
					continue;
				}
				
			/* Logged in successfully or assuming so, try uploading or synchronising 
			 * as appropriate */
			case LOGGED_IN:
				// A pending upload always runs before sync, because sync is only set up from
				// READY_TO_SYNC after every upload request has been handled.
				if (uploader != null) {
					notify_UploadMonitor(
							"Uploading journey data",
							DATA_TRANSFER_PROGRESS_MESSAGE_TYPE,
							0);
					currentState = State.DATA_UPLOAD;
				}
				else if (syncProcess != null) {
					notify_UploadMonitor(
							"Synchronising tags/places",
							DATA_SYNC_PROGRESS_MESSAGE_TYPE,
							0);
					currentState = State.DATA_SYNC;
				} else {
					currentState = State.DONE;
				}
				continue;
				
			case DATA_SYNC:
				if (retryNeeded) {
					// Report the retry with the current progress
					notify_UploadMonitor(
								"Retrying synchronisation",
								DATA_SYNC_PROGRESS_MESSAGE_TYPE,
                                syncProcess.getProgress());
					retryNeeded = false;
				}
				if (syncProcess.proceed(syneDexServer)) {
					notify_UploadMonitor("Synchronisation complete", SYNC_COMPLETE_MESSAGE_TYPE);
					syncProcess = null;
					currentState = State.DONE;
					continue;
				} else {
					// Synchronisation failed; log in again if the server reports
					// a log in failure (error code 3)
					notify_UploadMonitor(
							"Synchronisation failed - retrying later",
							SYNC_FAILED_MESSAGE_TYPE);
					retryNeeded = true;
					// Error code 3 means the server rejected the session, so it is dropped and
					// LOGIN logs in afresh.
					if ((syneDexServer.getErrorCode()).intValue() == SyneDexServer.NoSession) {
						_sessionId = null;
						currentState = State.LOGIN;
					}
				}
				break;
				
			case DATA_UPLOAD:
				if (retryNeeded) {
					// Report the retry with the current progress
					notify_UploadMonitor(
								"Retrying upload", 
								DATA_TRANSFER_PROGRESS_MESSAGE_TYPE,
								uploader.getProgress());
					retryNeeded = false;
				}
				if (uploader.proceed(syneDexServer)) {
					notify_UploadMonitor("Uploaded position log", UPLOAD_COMPLETE_MESSAGE_TYPE);
					// Set the upload time.
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
					String currDateTime = dateFormatter.format(new Date(System.currentTimeMillis()));
					DatabaseAccessor dbAccess = new DatabaseAccessor(_context);
					// The upload times and the removal of the request are written through one
					// accessor with transactions enabled, so a log is marked uploaded together
					// with the removal of its request.
					dbAccess.setTransaction(true);
					if (currentPositionLogId != null) {
						dbAccess.updateStringFieldById(
								"uploadDatetime", 
								currDateTime, 
								currentPositionLogId.intValue(), 
								"PositionLog");
					}
					if (currentExpenseLogId != null) {
						dbAccess.updateStringFieldById(
								"uploadDatetime", 
								currDateTime, 
								currentExpenseLogId.intValue(), 
								"ExpenseLog");
					}
					dbAccess.removeById(currentUploadRequest, "UploadRequest");
					dbAccess.close();
					// Count completed uploads
					uploadCount += 1;
					// If an automatic remove is required, do it now.
					PositionAndExpenseLogs.autoRemove(
							this, 
							new PositionAndExpenseLogs.RemoveCallbacks() {
								public void notifyProgress(int percent) {
									Message msg = Message.obtain(null, LOG_REMOVAL_PROGRESS_MESSAGE_TYPE);
									msg.arg1 = percent;
									sendToRemote(msg);
								}
								public boolean isCancelled() { return false; }
							});
					// Goes back to READY for any further pending logs; the session stays in use
					// for them.
					currentState = State.READY;
					uploader = null;
					continue;
				} else {
					// Error in uploading journey data; log in again if the server
					// reports a log in failure (error code 3)
					notify_UploadMonitor(
							"Upload failed - retrying later", 
							UPLOAD_FAILED_MESSAGE_TYPE);
					retryNeeded = true;
					if ((syneDexServer.getErrorCode()).intValue() == SyneDexServer.NoSession) {
						_sessionId = null;
						currentState = State.LOGIN;
					}
				}
				break;
				
			case DONE:
				// Tell the client that uploading is done
				notify_UploadMonitor(null, UPLOAD_DONE_MESSAGE_TYPE);
				// Stopping the service interrupts nothing here, because the thread returns right
				// after this.
				stopSelf();
				resetStartOnBoot();
				return;
			}
			
			// Wait before retrying
			try {
				// Checks the interrupt flag first, since an interrupt that arrived while no wait
				// was in progress would otherwise be missed until the next wait.
				if (Thread.interrupted()) {
					// The thread has been interrupted. Leave it all intact.
					return;
				}
				// Waits 1000 * 180 = 180000 ms, three minutes, before the state is tried again. An
				// interrupt during the wait ends the thread.
				wait(1000 * UPLOAD_ATTEMPT_INTERVAL);
			} catch (InterruptedException e) {
				Log.i("PhoneTrack", "Interrupted");
				resetStartOnBoot();
				return;
			}
		}
	}
	
	/**
	 * Class methods to process messages received from remote
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REGISTER_MESSAGE_TYPE:
					// On registration the newest progress message is sent again, so a client that
					// binds late sees the current state.
					_remoteMessenger = msg.replyTo;
					if (_lastMessage != null) {
						sendToRemote(_lastMessage);
					}
					break;
				case UNREGISTER_MESSAGE_TYPE:
					_remoteMessenger = null;
					break;
				case STOP_MESSAGE_TYPE:
					stopSelf();
					resetStartOnBoot();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
	
	private void sendToRemote(Message msg) {
		// A copy is kept because Messenger.send hands the original off, and a client in this
		// process may handle and recycle it at once; the copy is resent when a client registers.
		_lastMessage = Message.obtain(msg);
		if (_remoteMessenger != null) {
			try {
				// Replies from the client go to this service
				msg.replyTo = _localMessenger;
				_remoteMessenger.send(msg);
			} catch (RemoteException e) {
				// Do nothing
			}
		}
	}

}

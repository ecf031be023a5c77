package co.uk.synedex.android.phonetrack;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/*
 * This is the registration page. It appears when a new user wants to get an account on the
 * Journey Log server. The user enters his chosen username, email address and password.
 * The submitted form is sent to the server and appropriate feedback message is provided.
 */
public class RegistrationPage extends AppCompatActivity {
	private static final int BUSY_DIALOG = 1;
	private static final int NO_RESPONSE_DIALOG = 2;
	
	protected String			_username = null;
	protected String			_password = null;
	protected String			_confirmedPassword = null;
	protected String			_emailAddress = null;
	protected String			_lastErrorMessage = null;
	
	private static final int	INITIAL_STATE = 0;
	private static final int	FORM_ENTRY_STATE = 1;
	private static final int	WAITING_FOR_RESPONSE_STATE = 2;
	private static final int	REGISTRATION_FAIL_STATE = 3;
	private static final int	REGISTRATION_ACK_STATE = 4;
	
	public static final int		REGISTRATION_ACK_RESULT = 2;
	public static final int		REGISTRATION_FAIL_RESULT = 3;
	
	/**
	 * State flow: FORM_ENTRY, then WAITING_FOR_RESPONSE, then either REGISTRATION_FAIL or
	 * REGISTRATION_ACK. FAIL goes back to FORM_ENTRY on Back or when the no-response dialog is
	 * dismissed.
	 */
	protected int		_state = INITIAL_STATE;
	
	@Override
	/**
	 * The initial entry point for this activity.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null) {
			_username = savedInstanceState.getString("username");
			_password = savedInstanceState.getString("password");
			_confirmedPassword = savedInstanceState.getString("confirmedPassword");
			_emailAddress = savedInstanceState.getString("emailAddress");
			_lastErrorMessage = savedInstanceState.getString("lastErrorMessage");
		}
		setContentView(R.layout.registration);
		initLayout();
		// Any saved state value is ignored; the page always reopens in form entry.
		_state = FORM_ENTRY_STATE;
	}
	
	@Override
	/**
	 * This method is called when this activity is activated.
	 */
	public void onResume()
	{
		super.onResume();
		// The running task reaches the current activity through this static, which is cleared on
		// pause, so results that arrive while paused are not shown.
		PhoneTrack.setRegistrationPage(this);
		// A result that came while paused was not shown, so the form is offered again.
		if(_state==WAITING_FOR_RESPONSE_STATE && PhoneTrack.getRegistrationTask()==null)
			_state = FORM_ENTRY_STATE;
		setButtonAndMessageVisibility();
	}

	@Override
	/**
	 * This method is called when this activity is de-activated.
	 */
	public void onPause()
	{
		super.onPause();
		PhoneTrack.setRegistrationPage(null);
	}

	@Override
	/**
	 * Save this state in case the application is terminated.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(savedInstanceState!=null)
		{
			savedInstanceState.putString("username", _username);
			savedInstanceState.putString("password", _password);
			savedInstanceState.putString("confirmedPassword", _confirmedPassword);
			savedInstanceState.putString("emailAddress", _emailAddress);
			savedInstanceState.putString("lastErrorMessage", _lastErrorMessage);
		}
	}
	
	/**
	 * Method called by Android on destroying this activity.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch(id) {
	    case BUSY_DIALOG:
	        return createBusyDialog();
	    case NO_RESPONSE_DIALOG:
	        return createNoResponseDialog();
	    default:
	        return null;
	    }
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // Back from the failure message returns to the form instead of closing the page;
	        // repeated key events are ignored.
	        if (event.getRepeatCount() == 0 && _state==REGISTRATION_FAIL_STATE) {
	        	_state = FORM_ENTRY_STATE;	// reset to form entry state to allow user to try again 
	        	setButtonAndMessageVisibility();
	        	return true;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	public void initLayout()
	{
	    Button button = (Button)findViewById(R.id.SubmitButton);
	    button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	onClickRegister();
	        }
	    });
	}
	
	protected void setButtonAndMessageVisibility()
	{
		Button button = (Button)findViewById(R.id.SubmitButton);
		button.setEnabled(_state==FORM_ENTRY_STATE);
		// During the request the button stays visible but disabled; it is hidden on success or
		// failure.
		button.setVisibility(_state==FORM_ENTRY_STATE || _state==WAITING_FOR_RESPONSE_STATE ? View.VISIBLE : View.GONE);
		findViewById(R.id.RegistrationFailureMessageText).setVisibility( _state==REGISTRATION_FAIL_STATE ? View.VISIBLE : View.GONE);
		findViewById(R.id.RegistrationAckMessageText).setVisibility( _state==REGISTRATION_ACK_STATE ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Check the validity of all form fields and then submit request to the server
	 */
	public void onClickRegister()
	{
		// Get form data
		String username = ((EditText)findViewById(R.id.UsernameEditText)).getText().toString();
		String password = ((EditText)findViewById(R.id.PasswordEditText)).getText().toString();
		String confirmedPassword = ((EditText)findViewById(R.id.ConfirmedPasswordEditText)).getText().toString();
		String emailAddress = ((EditText)findViewById(R.id.EmailAddressEditText)).getText().toString();
		_username = username;
		// Fields are trimmed, so surrounding spaces are never part of the stored username or
		// password.
		if(_username!=null)
			_username = _username.trim();
		_password = password;
		if(_password!=null)
			_password = _password.trim();
		_confirmedPassword = confirmedPassword;
		if(_confirmedPassword!=null)
			_confirmedPassword = _confirmedPassword.trim();
		_emailAddress = emailAddress;
		if(_emailAddress!=null)
			_emailAddress = _emailAddress.trim();
		
		int errorsFound = 0;
		
		// Hide all error messages
		((TextView)findViewById(R.id.UsernameErrorText)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.PasswordErrorText)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.ConfirmedPasswordErrorText)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.EmailAddressErrorText)).setVisibility(View.GONE);
		
		// Test username
		if(_username == null || _username.length() == 0 || Validation.containsNonPrintingChars(_username))
		{
			errorsFound++;
			((TextView)findViewById(R.id.UsernameErrorText)).setVisibility(View.VISIBLE);
		}
			
		// Test password
		if(_password==null || _password.length() < 4 || Validation.containsNonPrintingChars(_password))
		{
			errorsFound++;
			((TextView)findViewById(R.id.PasswordErrorText)).setVisibility(View.VISIBLE);
		}
			
		// Compare password and confirmed password
		if(_password==null || _confirmedPassword==null || !_password.equals(_confirmedPassword))
		{
			errorsFound++;
			((TextView)findViewById(R.id.ConfirmedPasswordErrorText)).setVisibility(View.VISIBLE);
		}
			
		// Validate email address
		if(_emailAddress==null || !Validation.isEmailPattern(_emailAddress))
		{
			errorsFound++;
			((TextView)findViewById(R.id.EmailAddressErrorText)).setVisibility(View.VISIBLE);
		}
		
		// Every field is checked before returning, so all error messages show together.
		if(errorsFound > 0)
			return;
		
		// At this point, all data is valid so submit to server
		
		Button button = (Button)findViewById(R.id.SubmitButton);
		button.setEnabled(false);
		_state = WAITING_FOR_RESPONSE_STATE;
		
		// Create and start a new task to submit data to the server
		
		RegistrationTask registrationTask = new RegistrationTask();
		// The task is registered globally so it outlives a recreated activity;
		// setRegistrationInactive clears it.
		PhoneTrack.setRegistrationTask(registrationTask);
		registrationTask.execute();	// invoke doInBackground
	}
	
	public class RegistrationTask extends AsyncTask<Void,Integer,Integer>
	{
		@Override
		protected void onPreExecute()
		{
			if(PhoneTrack.getRegistrationPage()!=null)
				showDialog(BUSY_DIALOG);
		}

		@Override
		protected Integer doInBackground(Void... unused)
		{
			UncaughtExceptionLogger.use();
			return register();
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// The task is released before any UI work, so a null activity still clears it.
			setRegistrationInactive();
			RegistrationPage activity = PhoneTrack.getRegistrationPage();
			
			if(activity!=null)
				activity.dismissDialog(BUSY_DIALOG);
			
			// Server result codes: 1 and 2 mean no usable response, 3 means refused with a
			// message, 4 means accepted. Any other value, including 0 when no activity was found,
			// changes nothing.
			switch(result)
			{
			case SyneDexServer.NoServerResponse:
			case SyneDexServer.InvalidHTTPStatus:
				// No usable response from the server
				if(activity!=null) {
					activity.setResult(RegistrationPage.REGISTRATION_FAIL_RESULT);
					activity.showDialog(NO_RESPONSE_DIALOG);
				}
				break;
			case SyneDexServer.RegistrationFailed:
				// Registration refused by the server
				if(activity!=null){ 
					activity._state = REGISTRATION_FAIL_STATE;
					((TextView)activity.findViewById(R.id.RegistrationFailureMessageText)).setText(activity._lastErrorMessage);
					activity.setButtonAndMessageVisibility();
					activity.setResult(RegistrationPage.REGISTRATION_FAIL_RESULT);
				}
				break;
			case SyneDexServer.RegistrationAcknowledged:
				// Registration accepted
				if(activity!=null) {
					// Set username and password
	   				SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
	   				// On success the username and password are stored in default shared
	   				// preferences.
	   				prefEditor.putString("username", activity._username);
	   	            prefEditor.putString("password", activity._password);
	   	            prefEditor.commit();
					activity._state = REGISTRATION_ACK_STATE;
					activity.setButtonAndMessageVisibility();
					activity.setResult(RegistrationPage.REGISTRATION_ACK_RESULT);
				}
				break;
			}
		}
		
		@Override
		protected void onCancelled()
		{
			setRegistrationInactive();
		}
	}
	
	/**
	 * Submit the form to the Journey Log server.
	 */
	protected int register()
	{
		int result = 0;
		// Runs on the background thread and reads the fields of whichever activity instance is
		// current, not necessarily this one.
		RegistrationPage activity = PhoneTrack.getRegistrationPage();
		if(activity!=null)
		{
			SyneDexServer server = new SyneDexServer(this);
			result = server.register(activity._username, activity._password, activity._confirmedPassword, activity._emailAddress);
			// The error text is captured only for a refusal, because that is the only case that
			// displays it.
			if(result==SyneDexServer.RegistrationFailed)
				activity._lastErrorMessage = server.getLastErrorMessage();
		}
		return result;
	}
	
	/**
	 * Create a ProgressDialog to display while submitting a request to the server.
	 */
	protected Dialog createBusyDialog()
	{
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Registering with the Journey Log Server...");
		dialog.setIndeterminate(true);
		// Cancelling hides the dialog but does not stop the task.
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * Create a NoResponseDialog to display when server indicates that it is temporarily unavailable.
	 */
	protected Dialog createNoResponseDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("The Journey Log server is either busy or temporarily unavailable, please try again later.")
		       .setTitle("No response")
		       .setIcon(R.drawable.alert_dialog_icon)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   RegistrationPage.this._state = FORM_ENTRY_STATE;
		        	   RegistrationPage.this.setButtonAndMessageVisibility();
		           }
		       });
		return builder.create();
	}
	
	protected void setRegistrationInactive()
	{
		PhoneTrack.setRegistrationTask(null);	
	}
}

/*
 * Runs the log-in screen: it reads a user name and password from the form, checks them locally,
 * then runs the server log-in on a background LogInTask. Cached credentials come from the default
 * shared preferences, and saved instance state overrides them when the activity is recreated. The
 * page registers itself with PhoneTrack while resumed, and the task reports back only through that
 * registration, so a paused page gets no dialogs or results. On success the credentials are saved,
 * the caller receives COMPLETE_RESULT_CODE with an intent holding the user name, password and
 * session ID, and an optional service named in RESULT_SERVICE is started with that same intent.
 */
package co.uk.synedex.android.phonetrack;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * <P>Log in page for Journey Log.</P>
 * 
 */
public class LogInPage extends AppCompatActivity
{
  /**
   * Value returned when dialog is cancelled.
   */
  protected final static int CANCELLED_RESULT_CODE = 4;
  
  /**
   * Value returned when log in fails.
   */
  protected final static int FAILED_RESULT_CODE = 2;
  
  /**
   * Value returned when log in completes successfully.
   */
  protected final static int COMPLETE_RESULT_CODE = 3;
 
  /**
   * Extra passed to dialog saying which service should be started with the result. Optional.  
   * If not present, no service is started
   */
  public final static String RESULT_SERVICE = "resultService";
  
  /*
   * Dialog codes
   */
  private static final int BUSY_DIALOG = 1;
  /**
   * These ids are passed to showDialog and matched in onCreateDialog, so each must stay distinct;
   * they are separate from the result codes even where the numbers match.
   */
  private static final int NO_RESPONSE_DIALOG = 2;
  
  private static final int INVALID_USERNAME_OR_PASSWORD_DIALOG = 3;
  
  /*
   * States
   */
  private static final int INITIAL_STATE = 0;
  private static final int FORM_ENTRY_STATE = 1;
  private static final int WAITING_FOR_RESPONSE_STATE = 2;
  /**
   * Counted on from WAITING_FOR_RESPONSE_STATE, so LOG_IN_FAIL_STATE is 3 and LOGGED_IN_STATE is
   * 4; adding a state before them shifts both.
   */
  private static final int LOG_IN_FAIL_STATE = WAITING_FOR_RESPONSE_STATE + 1;
  private static final int LOGGED_IN_STATE = LOG_IN_FAIL_STATE + 1;
  
  /**
   * Written by LogInTask and by the alert buttons, and read by setButtonVisibility to decide
   * whether the Log In button is enabled and shown.
   */
  protected int _state;
  
  private Context _context;
  private SharedPreferences _preferences;
  /**
   * Class name of the service to start after a successful log-in; stays null when the starting
   * intent has no RESULT_SERVICE extra.
   */
  private String _resultService;
  private String _username;
  private String _password;
  /**
   * Filled by logIn from the server after each attempt and sent to the caller in the success
   * intent.
   */
  private String _sessionId;
  private boolean _rememberPassword;
  // Kept here because the preferences hold their listeners only weakly.
  private SharedPreferences.OnSharedPreferenceChangeListener _preferencesListener;
  
  public LogInPage()
  {
    super();
    _state = INITIAL_STATE;
    _context = null;
    _preferences = null;
    _resultService = null;
    _username = null;
    _password = null;
    _sessionId = null;
    _rememberPassword = false;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);   
    _context = this;
    // Preferences are read before the saved state is restored, so values from a recreated activity
    // overwrite the stored ones.
    getPreferences();
    Intent intent = getIntent();
    
    // Get the service to start on a successful login, if there is one
    // If there is none, nothing continues on a successful login
    if (intent != null && intent.hasExtra(RESULT_SERVICE))
    {
      _resultService = intent.getStringExtra(RESULT_SERVICE);
    }

    // Restore user name, password and session ID
    if (savedInstanceState != null)
    {
      _username = savedInstanceState.getString("username");
      _password = savedInstanceState.getString("password");
      _sessionId = savedInstanceState.getString("sessionId");
      _rememberPassword = savedInstanceState.getBoolean("rememberPassword");
    }
    // The layout is built only after both sources are read, so the form fields show the restored
    // user name and password.
    initLayout();
    _state = FORM_ENTRY_STATE;
    // Leaving without logging in gives this result; a later result replaces it.
    setResult(CANCELLED_RESULT_CODE);
  }
  
  @Override 
  public void onResume()
  {
    super.onResume();
    // While registered, LogInTask callbacks reach this instance; clearing it in onPause makes a
    // task that finishes in the background skip all UI work.
    PhoneTrack.setLogInPage(this);
  }
  
  @Override 
  public void onPause() 
  {
    super.onPause();
    PhoneTrack.setLogInPage(null);
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    
    if (bundle != null)
    {
      bundle.putString("username", _username);
      bundle.putString("password", _password);
      bundle.putString("sessionId", _sessionId);
      bundle.putBoolean("rememberPassword", _rememberPassword);
    }
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Cancelling means onCancelled runs instead of onPostExecute, so nothing touches this
    // destroyed page.
    LogInTask logInTask = PhoneTrack.getLogInTask();
    if (logInTask != null)
    {
      logInTask.cancel(true);
    }
  }
  
  /**
   * Updates cached values from preferences 
   */
  private void refreshPreferences(SharedPreferences sharedPreferences)
  {
    // A key is copied only when present, so a removed password leaves the cached value untouched;
    // rememberPassword defaults to true when never set.
    if (sharedPreferences.contains("username"))
    {
      _username = sharedPreferences.getString("username", "");
    }
    if (sharedPreferences.contains("password"))
    {
      _password = sharedPreferences.getString("password", "");
    }
    _rememberPassword = sharedPreferences.getBoolean("rememberPassword", true);
  }
  
  /**
   * Gets the preference group and adds a listener to it. Also then calls the update function to
   * read in values
   */
  private void getPreferences()
  {
    _preferences = PreferenceManager.getDefaultSharedPreferences(_context);
    
    // Add a listener for changes to the preferences
    _preferencesListener =
      new SharedPreferences.OnSharedPreferenceChangeListener()
    {
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                            String key)
      {
        refreshPreferences(sharedPreferences);
      }
    };
    // Fires on every key change, including the writes LogInTask makes after a successful log-in,
    // which refresh these cached fields again.
    _preferences.registerOnSharedPreferenceChangeListener(_preferencesListener);
    
    // Update preferences immediately
    refreshPreferences(_preferences);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    
    // Ids without a case return null, which showDialog receives for an unknown dialog.
    switch(id)
    {
    case BUSY_DIALOG:
      dialog = createBusyDialog();
      break;
      
    case NO_RESPONSE_DIALOG:
      dialog = createNoResponseDialog();
      break;
      
    case INVALID_USERNAME_OR_PASSWORD_DIALOG:
      dialog = createInvalidUsernameOrPasswordDialog();
      break;
      
    default:
      dialog = null;
      break;
    }
    
    return dialog;
  }
  
  /**
   * Initialises the menu layout.
   */
  private void initLayout()
  {
    setContentView(R.layout.log_in);
    // Fields are prefilled only when a value is cached; otherwise they keep the layout's defaults.
    if (_username != null)
    {
      EditText t = (EditText)findViewById(R.id.usernameEditText);
      t.setText(_username);
    }
    if (_password != null)
    {
      EditText t = (EditText)findViewById(R.id.passwordEditText);
      t.setText(_password);
    }
    
    // Set the onclick listener for return in the password field
    View.OnKeyListener keylistener = new View.OnKeyListener()
    {
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
          // Keys arrive as down and up events, so acting only on the down event stops one Enter
          // press from starting two log-ins; returning false leaves other keys to the text field.
          if(event.getAction() == KeyEvent.ACTION_DOWN)
          {
             // Enter logs in only while the Log In button would.
             if(keyCode == KeyEvent.KEYCODE_ENTER && findViewById(R.id.LogInButton).isEnabled())
             {
               onClickLogIn();
               return true;
             }
          }
  
          return false;
      }
    };
    findViewById(R.id.passwordEditText).setOnKeyListener(keylistener);

    
    // Set the onclick listener for the log in button
    View.OnClickListener listener = new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onClickLogIn();
      }
    };
    findViewById(R.id.LogInButton).setOnClickListener(listener);
    
    CheckBox checkbox = (CheckBox)findViewById(R.id.RememberCheckbox);
    checkbox.setChecked(_rememberPassword);
  }
  
  /**
   * Sets the visibility of the menu buttons depending on the state.
   */
  protected void setButtonVisibility()
  {
    Button logInButton = (Button)findViewById(R.id.LogInButton);
    // Enabled only in FORM_ENTRY_STATE; visible in FORM_ENTRY_STATE or WAITING_FOR_RESPONSE_STATE
    // and gone in the fail and logged-in states.
    boolean enable = (_state == FORM_ENTRY_STATE);
    logInButton.setEnabled(enable);
    logInButton.setVisibility((_state == FORM_ENTRY_STATE ||
                  _state == WAITING_FOR_RESPONSE_STATE) ? View.VISIBLE : View.GONE);
  }
  
  /**
   * Called when the Log In button is clicked.
   */
  public void onClickLogIn()
  {
    EditText usernameView = (EditText)findViewById(R.id.usernameEditText);
    _username = usernameView.getText().toString();
    EditText passwordView = (EditText)findViewById(R.id.passwordEditText);
    _password = passwordView.getText().toString();
    if (_username != null)
    {
      _username = _username.trim();
    }
    if (_password != null)
    {
      _password = _password.trim();
    }
    
    // Hide any error labels currently displayed
    ((TextView)findViewById(R.id.UsernameErrorText)).setVisibility(View.GONE);
    ((TextView)findViewById(R.id.PasswordErrorText)).setVisibility(View.GONE);
    
    // Both checks run before the early return, so both error labels can show together. For
    // example, user name "  bob " trims to "bob" and passes, while password "abc" has length 3,
    // below 4, so only the password error shows, nErrors is 1 and no task starts.
    int nErrors = 0;
    if (_username == null || _username.length() == 0 ||
        Validation.containsNonPrintingChars(_username))
    {
      ((TextView)findViewById(R.id.UsernameErrorText)).setVisibility(View.VISIBLE);
      nErrors++;
    }
    if (_password == null || _password.length() < 4 || // TODO parameterise this
        Validation.containsNonPrintingChars(_password))
    {
      ((TextView)findViewById(R.id.PasswordErrorText)).setVisibility(View.VISIBLE);
      nErrors++;      
    }
    if (nErrors > 0)
    {
      return;
    }

    // Disabling the button, and through it the Enter key, stops a second task while this one runs;
    // registering the task lets onDestroy cancel it.
    findViewById(R.id.LogInButton).setEnabled(false);
    LogInTask logInTask = new LogInTask();
    PhoneTrack.setLogInTask(logInTask);
    logInTask.execute(); // runs in background thread
  }
  
  protected int logIn()
  {
    // Runs on the background thread from doInBackground, using the trimmed credentials that
    // onClickLogIn stored; the returned status code drives the switch in onPostExecute.
    SyneDexServer server = new SyneDexServer(this);
    int result = server.logIn(_username, _password);
    _sessionId = server.getSessionId();
    return result;
  }
  
  protected boolean rememberIsChecked()
  {
    // Reads the live checkbox rather than the cached _rememberPassword, so the user's latest
    // choice decides what is saved.
    CheckBox c = (CheckBox)findViewById(R.id.RememberCheckbox);
    return c.isChecked();
  }
 
  protected Dialog createBusyDialog()
  {
    final ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("Logging in to the SyneDex server");
    progressDialog.setIndeterminate(true);
    // Cancelling this dialog only closes it; no cancel listener is set, so the task keeps running.
    progressDialog.setCancelable(true);
    return progressDialog;
  }
  
  protected Dialog createNoResponseDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The alert cannot be cancelled, so its OK button is the only route back to FORM_ENTRY_STATE
    // and a re-enabled Log In button.
    builder.setMessage("The SyneDex server is either busy or temporarily unavailable, please try again later.")
           .setTitle("No response")
           .setIcon(R.drawable.alert_dialog_icon)
           .setCancelable(false)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
             {
               public void onClick(DialogInterface dialog, int id)
               {
                 // Returning to form entry and refreshing the button lets the user correct the
                 // fields and try again.
                 _state = FORM_ENTRY_STATE;
                 setButtonVisibility();
               }
             });
    return builder.create();
  }
  
  protected Dialog createInvalidUsernameOrPasswordDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("Please check the user name and password and try again.")
           .setTitle("Login Failed")
           .setIcon(R.drawable.alert_dialog_icon)
           .setCancelable(false)
           .setPositiveButton("OK", new DialogInterface.OnClickListener()
             {
               public void onClick(DialogInterface dialog, int id)
               {
                 _state = FORM_ENTRY_STATE;
                 setButtonVisibility();
               }
             });
    return builder.create();
  }

  protected void setLogInInactive()
  {
    PhoneTrack.setLogInTask(null);
  }
  
  /**
   * <P>Inner class which runs the log-in as a background task.</P>  
   *   
   */
  public class LogInTask extends AsyncTask<Void,Integer,Integer>
  {
    @Override
    protected void onPreExecute()
    {
      // The busy dialog is shown only when a page is registered, so a task started while the page
      // is paused runs without it.
      LogInPage logInPage = PhoneTrack.getLogInPage();
      if (logInPage != null)
      {
        showDialog(BUSY_DIALOG);
      }
    }
    
    @Override
    protected Integer doInBackground(Void... voids)
    {
      UncaughtExceptionLogger.use();
      return logIn(); // Runs in background thread
    }
    
    @Override
    protected void onPostExecute(Integer result)
    {
      // The task is unregistered first, so onDestroy no longer tries to cancel a task that has
      // finished.
      setLogInInactive();
      LogInPage logInPage = PhoneTrack.getLogInPage();
      
      if (logInPage != null)
      {
        logInPage.dismissDialog(BUSY_DIALOG);
      }
      // Result codes with no case here leave the page as it is, with the Log In button still
      // disabled.
      switch (result)
      {  
      case SyneDexServer.NoServerResponse:
      case SyneDexServer.InvalidHTTPStatus:
        // Error, display dialog
        if (logInPage != null)
        {
          // The page stays open after a failure, so a later success replaces this
          // FAILED_RESULT_CODE.
          logInPage._state = LOG_IN_FAIL_STATE;
          logInPage.setResult(FAILED_RESULT_CODE);
          logInPage.showDialog(NO_RESPONSE_DIALOG);
        }
        break;
        
      case SyneDexServer.InvalidUserNameOrPassword:
        // Invalid user name or password
        // Display alert, state will change when ok is clicked
        if (logInPage != null)
        {
          logInPage._state = LOG_IN_FAIL_STATE;
          logInPage.setResult(FAILED_RESULT_CODE);
          logInPage.showDialog(INVALID_USERNAME_OR_PASSWORD_DIALOG);
        }
        break;
        
      case SyneDexServer.LoggedIn:
        // Logged in successfully
        if (logInPage != null)
        {
          // Save the user name, and the password if it is to be remembered
          SharedPreferences.Editor preferencesEditor =
            PreferenceManager.getDefaultSharedPreferences(logInPage).edit();
          preferencesEditor.putString("username", _username);
          // With remember unchecked the stored password is removed; refreshPreferences then keeps
          // the cached one, because it copies only keys that are present.
          if (rememberIsChecked())
          {
            preferencesEditor.putString("password", _password);
          }
          else
          {
            preferencesEditor.remove("password");
          }
          preferencesEditor.putBoolean("rememberPassword", rememberIsChecked());
          // commit writes synchronously, so the preferences are stored before the page finishes.
          preferencesEditor.commit();
          
          // Move to the logged in state
          logInPage._state = LOGGED_IN_STATE;
          Intent intent = new Intent("co.uk.synedex.android.phonetrack.LOGGED_IN");
          intent.putExtra("username", _username);
          intent.putExtra("password", _password);
          intent.putExtra("sessionId", _sessionId);
          // This replaces the CANCELLED_RESULT_CODE set in onCreate.
          logInPage.setResult(COMPLETE_RESULT_CODE, intent);
          
          if (logInPage._resultService != null)
          {
            // setClassName makes the same intent explicit, so the service receives the same user
            // name, password and session ID extras as the caller.
            intent.setClassName(LogInPage.this, logInPage._resultService);
            logInPage.startService(intent);
          }
        }
        
        if (logInPage != null)
        {
          // Finishing hands the result set above back to the activity that started this page.
          logInPage.finish();
        }
      }
    }
    
    @Override
    protected void onCancelled()
    {
      // Without this the cancelled task would stay registered with PhoneTrack.
      setLogInInactive();
    }
  }
}

/*
 * Shows an upgrade screen whose buttons either finish with a buy-now or later result code or fetch
 * a licence in the background. Fetching needs credentials: when the stored username or password is
 * empty, the log-in page opens first, and its successful result stores a session id and defers the
 * fetch to onResume. FetchLicenceTask logs in (unless a session id is held) and downloads the
 * licence on a worker thread, then reports through the page registered with PhoneTrack. That
 * registration is set in onResume and cleared in onPause, so a task finishing while the page is
 * hidden skips the dialogs. A fetched licence is saved, the sync service is started and the page
 * finishes with the licence-fetched result.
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
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class UpgradePage extends AppCompatActivity
{
    /**
     * Dialog ids for showDialog and onCreateDialog; they reuse numbers also taken by the result
     * and request codes below, which live in a separate space.
     */
    protected static final int INVALID_USERNAME_OR_PASSWORD_DIALOG = 3;
    protected static final int BUSY_DIALOG = 1;
    protected static final int NO_RESPONSE_DIALOG = 2;
    /**
     * Result codes handed to setResult for the activity that opened this page;
     * CANCELLED_RESULT_CODE is the one set in onDestroy.
     */
    protected static final int UPGRADE_NOW_RESULT = 2;
    protected static final int UPGRADE_LATER_RESULT = 4;
    protected static final int UPGRADE_LICENCE_FETCHED_RESULT = 3;
    /**
     * Request code for LogInPage, matched in onActivityResult.
     */
    protected static final int LOG_IN_REQUEST_CODE = 1;
    protected static final int CANCELLED_RESULT_CODE = 5;

    protected Context _context = null;
    protected SharedPreferences _preferences = null;
    protected String _action = null;
    protected String _username = null;
    protected String _password = null;
    /**
     * Filled from the log-in page's result; while non-null the fetch task applies it to the server
     * instead of logging in again.
     */
    protected String _sessionId = null;
    /**
     * Set by a successful log-in result so the fetch starts in onResume, after the page is
     * registered again and can show the busy dialog.
     */
    boolean _fetchLicenceOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be assigned before getPreferences, which reads the default preferences through it.
        _context = this;

        getPreferences();

        // _action is read before initLayout, which uses it to choose the explanatory text.
        Intent intent = getIntent();
        if (intent != null)
        {
            _action = intent.getAction();
        }

        setContentView(R.layout.upgrade);
        initLayout();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The task looks the page up here rather than holding it, so its callbacks reach whichever
        // instance is currently resumed.
        PhoneTrack.setUpgradePage(this);
        if (_fetchLicenceOnResume)
        {
            startLicenceTask();
            // Cleared once the task is started so a later resume does not fetch a second time.
            _fetchLicenceOnResume = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // With no page registered, a finishing task skips its dialogs and setResult/finish, but a
        // fetched licence is still saved and the sync still started.
        PhoneTrack.setUpgradePage(null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        setResult(CANCELLED_RESULT_CODE);
        // cancel(true) interrupts a running task and makes AsyncTask call onCancelled instead of
        // onPostExecute, which clears the task registration.
        FetchLicenceTask fetchLicenceTask = PhoneTrack.getFetchLicenceTask();
        if (fetchLicenceTask != null)
        {
            fetchLicenceTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        /* Result code 3 means the LogInPage logged in successfully */
        if ((requestCode == LOG_IN_REQUEST_CODE) && (resultCode == 3))
        {
            // With no data _sessionId keeps its value; a missing extra sets it to null, and the
            // task then logs in with the stored username and password.
            if (data != null)
            {
                _sessionId = data.getStringExtra("sessionId");
            }

            // onResume follows this callback when the page returns to the front, so the fetch
            // starts there.
            _fetchLicenceOnResume = true;
        }
    }

    /**
     * Only keys that are present overwrite the fields; an absent key leaves the earlier username
     * or password in place.
     */
    protected void refreshPreferences(SharedPreferences prefs)
    {
        if (prefs.contains("username"))
        {
            _username = prefs.getString("username", "");
        }

        if (prefs.contains("password"))
        {
            _password = prefs.getString("password", "");
        }
    }

    protected void getPreferences()
    {
        _preferences = PreferenceManager.getDefaultSharedPreferences(_context);
        // Any preference change reloads both fields, whichever key changed.
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                refreshPreferences(sharedPreferences);
            }
        };
        _preferences.registerOnSharedPreferenceChangeListener(listener);
        // Initial load, since the listener only fires on later changes.
        refreshPreferences(_preferences);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is built on the first showDialog for its id and cached by the activity, so
        // later shows reuse it; an unknown id yields null.
        switch (id)
        {
            case BUSY_DIALOG:
                return createBusyDialog();

            case NO_RESPONSE_DIALOG:
                return createNoResponseDialog();

            case INVALID_USERNAME_OR_PASSWORD_DIALOG:
                return createInvalidUsernameOrPasswordDialog();
        }

        return null;
    }

    public void initLayout()
    {
        // Any other or absent action leaves the visibility of both texts unchanged.
        if ((_action != null) && (_action.equalsIgnoreCase("Prompted")))
        {
            View promptedText = findViewById(R.id.PromptedText);
            promptedText.setVisibility(View.VISIBLE);
        }
        if ((_action != null) && (_action.equalsIgnoreCase("Requested")))
        {
            View requestedText = findViewById(R.id.RequestedText);
            requestedText.setVisibility(View.VISIBLE);
        }

        Button buyNowButton = (Button) findViewById(R.id.BuyNowButton);
        Button fetchLicenceButton = (Button) findViewById(R.id.FetchLicenceButton);
        Button upgradeLaterButton = (Button) findViewById(R.id.UpgradeLaterButton);

        // The buy-now button starts disabled, so its listener only runs if something enables the
        // button.
        buyNowButton.setEnabled(false);
        buyNowButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setResult(UPGRADE_NOW_RESULT);
                finish();
            }
        });

        fetchLicenceButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onClickFetchLicence();
            }
        });

        upgradeLaterButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setResult(UPGRADE_LATER_RESULT);
                finish();
            }
        });
    }

    /**
     * The task is registered before it executes so onDestroy can cancel it; onPostExecute and
     * onCancelled both clear the registration.
     */
    protected void startLicenceTask()
    {
        FetchLicenceTask fetchLicenceTask = new FetchLicenceTask();
        PhoneTrack.setFetchLicenceTask(fetchLicenceTask);
        fetchLicenceTask.execute();
    }

    protected void onClickFetchLicence()
    {
        /* Check whether we have userid and password */
        if ((_username == null) || (_username.length() <= 0) || (_password == null) || (_password.length() <= 0))
        {
            /* No we don't, start the LogInPage */
            Intent intent = new Intent().setClass(this, LogInPage.class);
            // The outcome returns through onActivityResult; only result code 3 triggers the
            // deferred fetch.
            startActivityForResult(intent, LOG_IN_REQUEST_CODE);
        }
        else
        {
            startLicenceTask();
        }
    }

    /**
     * Non-static inner class, so it reads the page's _sessionId, _username and _password and can
     * call the enclosing activity's showDialog.
     */
    public class FetchLicenceTask extends AsyncTask<Void, Integer, Integer>
    {
        protected void onPreExecute()
        {
            UpgradePage page = PhoneTrack.getUpgradePage();

            if (page != null)
            {
                // The busy dialog is shown on the enclosing activity, but only while some page is
                // registered.
                showDialog(BUSY_DIALOG);
            }
        }

        protected Integer doInBackground(Void... voids)
        {
            UncaughtExceptionLogger.use();

            SyneDexServer server = new SyneDexServer(UpgradePage.this);
            int responseCode;

            // With no session id the task logs in itself; a held session id is set on the server
            // and treated as code 6 so the licence fetch follows.
            if (_sessionId == null)
            {
                responseCode = logIn(server);
            }
            else
            {
                server.setSessionId(_sessionId);
                responseCode = 6; /* Logged in OK */
            }

            // Only code 6 goes on to fetch; any other log-in code goes unchanged to onPostExecute.
            if (responseCode == 6)
            {
                responseCode = fetchLicence(server);
            }

            return responseCode;
        }

        protected void onPostExecute(Integer responseCode)
        {
            // Clears the registration first, so a new fetch can be started even if a dialog step
            // below fails.
            setFetchLicenceInactive();

            UpgradePage page = PhoneTrack.getUpgradePage();
            if (page != null)
            {
                page.dismissDialog(BUSY_DIALOG);
            }

            // Codes 1 and 2 show the no-response dialog, 5 the log-in failure dialog, 0 saves and
            // finishes; any other code only closes the busy dialog.
            switch (responseCode)
            {
                default:
                    break;

                case 1:
                case 2:
                    if (page != null)
                    {
                        page.showDialog(NO_RESPONSE_DIALOG);
                    }
                    break;

                case 5:
                    if (page != null)
                    {
                        page.showDialog(INVALID_USERNAME_OR_PASSWORD_DIALOG);
                    }
                    break;

                case 0: // Fetched a licence OK
                    // The sync starts even with no page registered, so a licence fetched while the
                    // page is paused still triggers it.
                    startSync();
                    if (page != null)
                    {
                        page.setResult(UPGRADE_LICENCE_FETCHED_RESULT);
                        page.finish();
                    }
                    break;
            }
        }

        /**
         * Runs instead of onPostExecute after cancel, so the busy dialog is not dismissed here.
         */
        protected void onCancelled()
        {
            setFetchLicenceInactive();
        }
    }

    protected int logIn(SyneDexServer server)
    {
        return server.logIn(_username, _password);
    }

    /**
     * Returns 0 after saving the licence under a fixed key; otherwise the server's error code,
     * with InvalidHTTPStatus substituted when that code is 0.
     */
    protected int fetchLicence(SyneDexServer server)
    {
        int responseCode = 0;
        String licence = server.fetchLicence(Info.deviceId);

        if (licence != null)
        {
            FeatureSet.saveLicence("subscriberLicence", licence, _context);
        }
        else
        {
            // A refusal (a status other than 200) leaves error code 0
            responseCode = (server.getErrorCode() != 0) ? server.getErrorCode() : SyneDexServer.InvalidHTTPStatus;
        }

        return responseCode;
    }

    protected Dialog createBusyDialog()
    {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Fetching licence from SyneDex server");
        dialog.setIndeterminate(true);
        // Cancelling this dialog does not cancel the task, which keeps running and still reports
        // in onPostExecute.
        dialog.setCancelable(true);

        return dialog;
    }

    protected Dialog createNoResponseDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The SyneDex server is either busy or temporarily unavailable, please try again later.")
            .setTitle("No response")
            .setIcon(R.drawable.alert_dialog_icon)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                // Only closes the dialog; the user can press fetch again.
                public void onClick(DialogInterface dialog, int id)
                {
                    /* OK was clicked */
                }
            });

        return builder.create();
    }

    protected Dialog createInvalidUsernameOrPasswordDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Unable to log in to the SyneDex server, please try again.")
            .setTitle("Login Failed")
            .setIcon(R.drawable.alert_dialog_icon)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Reopens the log-in page with the same request code, so a successful log-in
                    // restarts the fetch through onActivityResult and onResume.
                    Intent intent = new Intent().setClass(_context, LogInPage.class);
                    startActivityForResult(intent, LOG_IN_REQUEST_CODE);
                }
            });

        return builder.create();
    }

    protected void setFetchLicenceInactive()
    {
        // Clearing the registration leaves onDestroy nothing to cancel.
        PhoneTrack.setFetchLicenceTask(null);
    }

    protected void startSync()
    {
        // The explicit class sends the intent to the Uploader service; the action string tells it
        // to start a sync.
        Intent intent = new Intent("co.uk.synedex.android.phonetrack.START_SYNC");
        intent.setClass(this, Uploader.class);
        startService(intent);
    }
}

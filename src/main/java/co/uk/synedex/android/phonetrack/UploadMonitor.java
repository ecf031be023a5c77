/*
 * Shows the Uploader service's progress by binding to it and exchanging Messenger messages. Once
 * connected it sends a register message whose replyTo is its own messenger; the service then sends
 * status messages that IncomingHandler turns into stage text and progress-bar values, or into the
 * log-in and sync-confirmation pages. _lastMessageType remembers the last handled type so repeated
 * progress updates only move the bar. Destroying the activity unregisters and unbinds. The cancel
 * button sends a stop message and finishes, and after an upload-done message it becomes an OK
 * button that only finishes.
 */
package co.uk.synedex.android.phonetrack;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UploadMonitor extends AppCompatActivity
{
    private TextView _stageText = null;
    private ProgressBar _progressBar = null;
    private Button _cancelButton = null;

    /**
     * Null until the service connects and after it disconnects; every send checks it first.
     */
    private Messenger _remoteMessenger = null;
    /**
     * Created in onCreate before binding, so it is set by the time onServiceConnected attaches it
     * to the register message.
     */
    private Messenger _localMessenger = null;
    /**
     * True only when bindService succeeded, so unbindService is only called for a live binding.
     */
    private boolean _isBound;
    /**
     * Starts at 0 and skips unrecognised types, so the first progress message of a kind always
     * sets its stage text.
     */
    private int _lastMessageType;

    private ServiceConnection _serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            /* Connected to the Uploader service, send the registration request message */
            _remoteMessenger = new Messenger(service);
            try
            {
                Message msg = Message.obtain(null, Uploader.REGISTER_MESSAGE_TYPE);
                // The same messenger object is sent as replyTo with the unregister and stop
                // messages.
                msg.replyTo = _localMessenger;
                _remoteMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                /* The Uploader has crashed, just ignore it */
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            /* The Uploader has crashed */
            _remoteMessenger = null;
        }
    };

    /**
     * Built in onCreate with the no-argument Handler constructor, so it runs on the main thread
     * and can update the views directly.
     */
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Stages without a measured amount reset the bar to 0.
                case Uploader.AWAITING_POSITION_LOG_READY_MESSAGE_TYPE:
                    _stageText.setText("Waiting for end of journey leg...");
                    _progressBar.setProgress(0);
                    break;

                case Uploader.NO_DATA_MESSAGE_TYPE:
                    _stageText.setText("Nothing to upload");
                    _progressBar.setProgress(0);
                    break;

                // Both cases open the log-in page, which is told to report to the Uploader rather
                // than to this activity.
                case Uploader.AWAITING_LOG_IN_DETAILS_MESSAGE_TYPE:
                case Uploader.INVALID_USERNAME_OR_PASSWORD_TYPE:
                    openLogInPage();
                    break;

                case Uploader.LOGGING_IN_MESSAGE_TYPE:
                    _stageText.setText("Logging in to SyneDex server...");
                    _progressBar.setProgress(0);
                    break;

                case Uploader.NO_SERVER_RESPONSE_MESSAGE_TYPE:
                    _stageText.setText("SyneDex server busy or unavailable at this time");
                    _progressBar.setProgress(0);
                    break;

                case Uploader.UNEXPECTED_SERVER_RESPONSE_MESSAGE_TYPE:
                    _stageText.setText("Unexpected response from SyneDex server");
                    _progressBar.setProgress(0);
                    break;

                case Uploader.DATA_TRANSFER_PROGRESS_MESSAGE_TYPE:
                    // Stage text changes only on entering this type, so a stream of progress
                    // messages just moves the bar; e.g. progress 10 then 40 sets the text and 10,
                    // then only 40. arg1 is the progress value.
                    if (_lastMessageType != msg.what)
                    {
                        _stageText.setText("Uploading...");
                    }
                    _progressBar.setProgress(msg.arg1);
                    break;

                case Uploader.LOG_REMOVAL_PROGRESS_MESSAGE_TYPE:
                    if (_lastMessageType != msg.what)
                    {
                        _stageText.setText("Deleting log...");
                    }
                    _progressBar.setProgress(msg.arg1);
                    break;

                // The confirmation page, like the log-in page, is told to report to the Uploader.
                case Uploader.AWAITING_SYNC_CONFIRMATION_TYPE:
                    openSyncConfirmationPage();
                    break;

                case Uploader.SYNC_NOT_CONFIRMED_TYPE:
                    _stageText.setText("Sync. tags/places not confirmed");
                    _progressBar.setProgress(0);
                    break;

                case Uploader.DATA_PREPARATION_PROGRESS_MESSAGE_TYPE:
                    if (_lastMessageType != msg.what)
                    {
                        _stageText.setText("Preparing to upload...");
                    }
                    _progressBar.setProgress(msg.arg1);
                    break;

                case Uploader.DATA_SYNC_PROGRESS_MESSAGE_TYPE:
                    if (_lastMessageType != msg.what)
                    {
                        _stageText.setText("Synchronising...");
                    }
                    _progressBar.setProgress(msg.arg1);
                    break;

                case Uploader.UPLOAD_FAILED_MESSAGE_TYPE:
                    _stageText.setText("Upload failed, retrying later...");
                    _progressBar.setProgress(0);
                    break;

                // Retry messages always reset the text and take their progress from arg1.
                case Uploader.UPLOAD_RETRY_MESSAGE_TYPE:
                    _stageText.setText("Retrying upload...");
                    _progressBar.setProgress(msg.arg1);
                    break;

                case Uploader.UPLOAD_COMPLETE_MESSAGE_TYPE:
                    _stageText.setText("Uploaded position log");
                    _progressBar.setProgress(100);
                    break;

                case Uploader.SYNC_FAILED_MESSAGE_TYPE:
                    _stageText.setText("Synchronisation failed, retrying later...");
                    _progressBar.setProgress(0);
                    break;

                case Uploader.SYNC_RETRY_MESSAGE_TYPE:
                    _stageText.setText("Retrying synchronisation...");
                    _progressBar.setProgress(msg.arg1);
                    break;

                case Uploader.SYNC_COMPLETE_MESSAGE_TYPE:
                    _stageText.setText("Synchronisation complete");
                    _progressBar.setProgress(100);
                    break;

                // From here the button finishes without sending a stop message to the service.
                case Uploader.UPLOAD_DONE_MESSAGE_TYPE:
                    _cancelButton.setText("OK");
                    _cancelButton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            finish();
                        }
                    });
                    break;

                default:
                    // Returns early so an unrecognised type does not replace _lastMessageType.
                    super.handleMessage(msg);
                    return;
            }

            // Recorded after handling so the next progress message can tell whether its stage
            // changed.
            _lastMessageType = msg.what;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initLayout();

        // The messenger must exist before binding because onServiceConnected sends it as replyTo.
        _localMessenger = new Messenger(new IncomingHandler());
        _lastMessageType = 0;
        bindToUploader();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters and unbinds, including after cancelUpload or the OK button finish the
        // activity.
        unbindFromUploader();
    }

    public void initLayout()
    {
        // requestWindowFeature must come before setContentView, and the icon can only be set after
        // it.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.upload_progress_monitor);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);

        _stageText = (TextView) findViewById(R.id.stageText);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setProgress(0);

        _cancelButton = (Button) findViewById(R.id.cancelButton);
        _cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cancelUpload();
            }
        });
    }

    void bindToUploader()
    {
        Intent intent = new Intent(this, Uploader.class);
        // Without BIND_AUTO_CREATE the bind does not create the service; onServiceConnected fires
        // only once the Uploader is running.
        if (bindService(intent, _serviceConnection, Context.BIND_NOT_FOREGROUND))
        {
            _isBound = true;
        }
        else
        {
            Logger.log("UploadMonitor::bindToUploader: Failed to bind to service", Logger.ERROR);
        }
    }

    void unbindFromUploader()
    {
        // Skips everything when binding failed, as unbindService would reject a connection that
        // was never bound.
        if (_isBound)
        {
            /* If we have received the service, and hence registered with it,
             * then now is the time to unregister.
             */
            if (_remoteMessenger != null)
            {
                try
                {
                    Message msg = Message.obtain(null, Uploader.UNREGISTER_MESSAGE_TYPE);
                    msg.replyTo = _localMessenger;
                    _remoteMessenger.send(msg);
                }
                catch (RemoteException e)
                {
                    /* The Uploader must have crashed, just ignore it */
                }
            }

            /* Detach the service connection */
            unbindService(_serviceConnection);
            _isBound = false;
        }
    }

    private void openLogInPage()
    {
        Intent intent = new Intent().setClass(this, LogInPage.class);
        // Started with startActivity, so no result comes back to this activity; resultService
        // names the Uploader class instead.
        intent.putExtra("resultService", Uploader.class.getCanonicalName());
        startActivity(intent);
    }

    private void openSyncConfirmationPage()
    {
        Intent intent = new Intent().setClass(this, SyncConfirmationPage.class);
        intent.putExtra("resultService", Uploader.class.getCanonicalName());
        startActivity(intent);
    }

    /**
     * Sends stop only while connected, then always finishes; onDestroy then unregisters and
     * unbinds.
     */
    private void cancelUpload()
    {
        if (_remoteMessenger != null)
        {
            try
            {
                Message msg = Message.obtain(null, Uploader.STOP_MESSAGE_TYPE);
                msg.replyTo = _localMessenger;
                _remoteMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                Logger.log("UploadMonitor::cancelUpload: " + e.getMessage(), Logger.ERROR);
            }
        }

        finish();
    }
}

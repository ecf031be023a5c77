/*
 * Lists position and expense logs with their upload state, lets the user expand a row to see its
 * record count and time range, and deletes a chosen log. Rows come from the inherited
 * GeneralListAdapter; whether each row is expanded is decided by looking its id up in one of two
 * sorted id lists, which clicks toggle. A deletion goes through several steps in order: the row's
 * delete button stores the target in activity fields, a confirmation dialog asks the user,
 * removeLog refuses the active log, and RemovalTask removes the log in the background behind a
 * progress dialog. Both dialogs' flags and the removal fields are saved in the instance bundle, so
 * initLayout can show the dialogs again after the activity is recreated. The static autoRemove
 * runs the same removal routines without any UI, and only when the auto-remove preference is set.
 */
package co.uk.synedex.android.phonetrack;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

public class PositionAndExpenseLogs extends AppCompatActivity
{
	/**
	 * Result code passed to setResult. It starts as NO_CHANGES_RESULT, becomes CHANGES_MADE_RESULT
	 * once a removal has been started, and is carried through recreation in the bundle.
	 */
	protected int _result;
	/**
	 * Ids of rows shown in extended form, one list per kind, kept in ascending order for
	 * BinarySearch.lookUp.
	 */
	protected ArrayList<Integer> _extendedPositionLogIds;
	protected ArrayList<Integer> _extendedExpenseLogIds;
	protected ListView _listView;
	protected PositionLogListAdapter _adapter;
	/**
	 * True from a delete-button press until Yes or No is chosen. onPause dismisses the dialog but
	 * leaves this flag set, so the confirmation is shown again only when onCreate runs on a
	 * recreated activity.
	 */
	protected boolean _alertDialogIsActive;
    /**
     * Target of the pending removal, copied in by RemoveLogListener. A kind of "Position" selects
     * position logs, and any other kind is treated as an expense log.
     */
    protected String _logKind;
    protected int _logId;
    /**
     * Formatted start and end times of the target, substituted into the confirmation message. They
     * may be empty strings when the row had no timestamps.
     */
    protected String _logStartDateTime;
    protected String _logEndDateTime;
    protected ProgressDialog _progressDialog;
    protected boolean _progressDialogIsActive;
    /**
     * Maximum of the progress bar, which is the removal query count for the kind plus one.
     * _removalProgress is the value the bar starts from when showRemovalProgressDialog builds it.
     */
    protected int _removalSteps;
    protected int _removalProgress;

    public static final int NO_CHANGES_RESULT = 2;
    public static final int CHANGES_MADE_RESULT = 3;
    /**
     * Used by autoRemove when the removeUploadedLogsInterval preference has no value.
     */
    public static final int DEFAULT_REMOVE_UPLOADED_LOG_INTERVAL = 14; // days
    /**
     * Passed as "limit" to the logsToRemove query, so a single autoRemove run removes at most this
     * many logs.
     */
    public static final int MAX_NO_LOGS_TO_REMOVE = 10;

    protected Context _context;

    /**
     * Handed to PositionLog.remove and ExpenseLog.remove, so a removal can poll for cancellation
     * and report its progress. RemovalTask bridges it to AsyncTask, and autoRemove passes through
     * the callbacks its caller gives it.
     */
    public interface RemoveCallbacks
    {
        boolean isCancelled();

        void notifyProgress(int increment);
    }

    /**
     * Each row arrives as a list of strings in a fixed column order: kind, id, upload date, upload
     * name, start timestamp, end timestamp, record count and status. One sort state is shared by
     * every display state.
     */
    protected class PositionLogListAdapter extends GeneralListAdapter
    {
        protected static final String CountAssetName = "positionAndExpenseLogCount";
        protected static final String RecordsAssetName = "positionAndExpenseLogRecords";

        protected int _sortState;

        class ItemViewHolder extends GeneralListAdapter.ItemViewHolder
        {
            TextView uploadDateTime;
            TextView recordCountText;
            TextView recordsFromText;
            TextView recordsToText;
        }

        public PositionLogListAdapter(Context context)
        {
            super(context);
            _sortState = SORT_ASC;
        }

        // Overrides:

        @Override
        protected int getSortState(int displayState)
        {
            return _sortState;
        }

        @Override
        protected void setSortState(int displayState, int sortState)
        {
            _sortState = sortState;
        }

        @Override
        protected String getOrderingTerm()
        {
            // Builds the clause for sorting on uploadTimestamp. For example, SORT_DESC gives
            // "order by uploadTimestamp DESC", UNSORTED gives an empty string, and any state other
            // than SORT_ASC or UNSORTED gives DESC.
            return (_sortState == UNSORTED ? ""
                : "order by uploadTimestamp " + (_sortState == SORT_ASC ? "ASC" : "DESC"));
        }

        @Override
        protected int getDisplayState(ArrayList<String> values)
        {
            String kind = values.get(0);
            int logId = Integer.parseInt(values.get(1));
            // Ids are kept per kind, so a position log and an expense log with the same number
            // expand independently. A negative lookup result means the id is absent and the row is
            // drawn normal.
            return ((kind.equals("Position")
                ? BinarySearch.lookUp(logId, _extendedPositionLogIds) : BinarySearch.lookUp(logId, _extendedExpenseLogIds)
                ) < 0 ? DISPLAY_NORMAL : DISPLAY_EXTENDED);
        }

        @Override
        protected String getCountAssetName()
        {
        	return CountAssetName;
        }

        @Override
        protected String getRecordsAssetName()
        {
        	return RecordsAssetName;
        }

        @Override
        protected String getObjectType()
        {
        	return null;
        }

        @Override
        protected GeneralListAdapter.ItemViewHolder initItemViewHolder(View convertView, int displayState)
        {
            ItemViewHolder newHolder = new ItemViewHolder();
            newHolder.uploadDateTime = (TextView)convertView.findViewById(R.id.UploadDateTimeText);
            // The extended fields are looked up only in the extended layout; in a normal holder
            // they stay null, and renderItem touches them only when the row is DISPLAY_EXTENDED.
            if(displayState == DISPLAY_EXTENDED)
            {
                newHolder.recordCountText = (TextView)convertView.findViewById(R.id.RecordCountText);
                newHolder.recordsFromText = (TextView)convertView.findViewById(R.id.RecordsFromText);
                newHolder.recordsToText = (TextView)convertView.findViewById(R.id.RecordsToText);
            }
            return(newHolder);
        }

        @Override
        protected void renderItem(View convertView, GeneralListAdapter.ItemViewHolder baseHolder, int objectIndex, int displayState, ArrayList<String> values)
        {
            ItemViewHolder holder = (ItemViewHolder)baseHolder;

            String kind = values.get(0);
            int logId = Integer.parseInt(values.get(1));
            String uploadDate = values.get(2);
            String uploadName = values.get(3);
            String startTimestamp = values.get(4);
            String endTimestamp = values.get(5);
            String recordCount = values.get(6);
            int status = Integer.parseInt(values.get(7));

            // A log with no upload date or no upload name has not been uploaded yet. Status 0
            // shows "Active" and any other status shows "Upload pending".
            if(uploadDate == null || uploadName == null)
            {
                holder.uploadDateTime.setText((status == 0 ? "Active" : "Upload pending"));
            }
            else
            {
                // The date is parsed by fixed character positions, so it must begin in the form
                // yyyy-mm-dd; a shorter string throws. The month has one subtracted because
                // GregorianCalendar months count from zero.
                int year = Integer.parseInt(uploadDate.substring(0, 4));
                int month = Integer.parseInt(uploadDate.substring(5, 7));
                int day = Integer.parseInt(uploadDate.substring(8, 10));
                GregorianCalendar cal = new GregorianCalendar(year, month - 1, day);
                holder.uploadDateTime.setText("Uploaded " + uploadName + ", " +
                    DateFormat.getDateInstance(DateFormat.LONG).format(cal.getTimeInMillis()));
            }

            holder.uploadDateTime.setCompoundDrawablesWithIntrinsicBounds((kind.equals("Position") ?
                R.drawable.journey_leg_mini_icon : R.drawable.expenses_mini_icon), 0, 0, 0);

            String recordsFrom = "";
            String recordsTo = "";
            if(startTimestamp != null)
            {
                // Timestamps are in seconds, while Date takes milliseconds. For example, 1500
                // becomes 1,500,000 ms.
                Date date = new Date(Long.parseLong(startTimestamp) * 1000);
                recordsFrom = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
            }
            if(endTimestamp != null)
            {
                Date date = new Date(Long.parseLong(endTimestamp) * 1000);
                recordsTo = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
            }

            if(displayState == DISPLAY_EXTENDED)
            {
                holder.recordCountText.setText(recordCount == null ? "" : recordCount);
                holder.recordsFromText.setText(recordsFrom);
                holder.recordsToText.setText(recordsTo);
            }

            // Listeners are set again on every render because views are recycled between rows.
            // objectIndex lets the list scroll back to this row after a toggle.
            convertView.setOnClickListener(new ClickListener(objectIndex, kind, logId));
            // The formatted range is passed on so that the confirmation dialog can show it; a
            // missing timestamp gives an empty string.
            convertView.findViewById(R.id.DeleteButton).setOnClickListener(
                new RemoveLogListener(kind, logId, recordsFrom, recordsTo));
        }

        @Override
		protected int getItemLayoutId(int displayState)
        {
            // The extended layout must contain RecordCountText, RecordsFromText and RecordsToText,
            // and both layouts need UploadDateTimeText and DeleteButton.
            return((displayState == DISPLAY_NORMAL ? R.layout.normal_position_and_expense_log_list_item
                : R.layout.extended_position_and_expense_log_list_item));
        }
    }

    /**
     * Toggles its row between normal and extended display, keeping the row's list position so the
     * list can be scrolled back to it.
     */
    protected class ClickListener implements View.OnClickListener
    {
        protected int _position;
        protected String _kind;
        protected int _id;

        ClickListener(int position, String kind, int id)
        {
            _kind = kind;
            _position = position;
            _id = id;
        }

        public void onClick(View convertView)
        {
        	toggleDisplayState(_position, _kind, _id);
        }
    }

    /**
     * Shows the progress dialog on the UI thread, removes the log on a worker thread, and then
     * updates the expanded ids and the list. It shares _progressDialog and the removal counters
     * with the activity.
     */
    protected class RemovalTask extends AsyncTask<Void, Integer, Boolean>
    {
        protected String _kind;
        protected int _id;

        public RemovalTask(String kind, int id)
        {
            _kind = kind;
            _id = id;
        }

        protected void onPreExecute()
        {
            // With 4 removal queries the bar's maximum is 5. The progress count starts again from
            // zero for every new removal.
            _removalSteps = (_kind.equals("Position") ? PositionLog.RemovalQueries.length : ExpenseLog.RemovalQueries.length) + 1;
            _removalProgress = 0;
            showRemovalProgressDialog();
        }

        protected Boolean doInBackground(Void... args)
        {
            UncaughtExceptionLogger.use();

            RemoveCallbacks callbacks = new RemoveCallbacks()
            {
                public boolean isCancelled()
                {
                    return(RemovalTask.this.isCancelled());
                }

                public void notifyProgress(int increment)
                {
                    // publishProgress delivers the value to onProgressUpdate on the UI thread.
                    publishProgress(increment);
                }
            };

            if(_kind.equals("Position")) PositionLog.remove(_id, _context, callbacks);
            else ExpenseLog.remove(_id, _context, callbacks);
            // Always returns true; onPostExecute ignores the value.
            return(true);
        }

        protected void onProgressUpdate(Integer... increments)
        {
            // Each call advances the bar by exactly one, whatever increment the removal reported.
            _progressDialog.incrementProgressBy(1);
        }

        protected void onPostExecute(Boolean unusedBoolean)
        {
            if(_kind.equals("Position"))
            {
                // Drops the removed log's id so that the sorted list holds no ids that are no
                // longer shown.
                int index = BinarySearch.lookUp(_id, _extendedPositionLogIds);
                if(index >= 0) _extendedPositionLogIds.remove(index);
            }
            else
            {
                int index = BinarySearch.lookUp(_id, _extendedExpenseLogIds);
                if(index >= 0) _extendedExpenseLogIds.remove(index);
            }
            _adapter.notifyDataSetChanged(true);
            // The positive button, labelled Cancel while the task runs, is turned into a close
            // button. Setting a View listener directly on the button replaces the dialog's own
            // handler, so pressing it now only clears the flag and dismisses the dialog instead of
            // cancelling the task.
            Button okButton = _progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE);
            okButton.setText("Delete finished");
            okButton.invalidate();
            okButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    _progressDialogIsActive = false;
                    _progressDialog.dismiss();
                    _progressDialog = null;
                }
            }
            );
        }

    	/**
    	 * Cancellation uses cancel(false), so the removal step in flight finishes; the removal then
    	 * rolls back, leaving the log whole.
    	 */
    	protected void onCancelled()
    	{
            // This method runs on the UI thread in place of onPostExecute, so the expanded-id
            // update and the list refresh are skipped for a cancelled removal.
            Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
            _progressDialog.dismiss();
        }
    }

    // Keep a reference to the removal task, so we can cancel it by pressing the cancel button in its progess dialog.
    protected RemovalTask _removalTask;

    /**
     * Each row has its own listener. It copies its target into the activity fields because the
     * dialog, including one shown again after recreation, reads only those fields.
     */
    protected class RemoveLogListener implements View.OnClickListener
    {
        String _kind;
        int _id;
        String _startDateTime;
        String _endDateTime;

        RemoveLogListener(String kind, int id, String startDateTime, String endDateTime)
        {
            _kind = kind;
            _id = id;
            _startDateTime = startDateTime;
            _endDateTime = endDateTime;
        }

        public void onClick(View v)
        {
            _logKind = _kind;
            _logId = _id;
            _logStartDateTime = _startDateTime;
            _logEndDateTime = _endDateTime;
            _alertDialogIsActive = true;
            showRemovalConfirmationDialog();
        }
    }

    // The currently shown removal confirmation dialog, if any.
    protected AlertDialog _alertDialog;

    // Listener callback methods:

    public void onCreate(Bundle savedInstanceState)
    {
        // The id lists are always created fresh, and on recreation they are refilled from the
        // bundle. The dialog references start as null; initLayout builds the dialogs again if
        // their flags are set.
        super.onCreate(savedInstanceState);

        _context = this;

        _extendedPositionLogIds = new ArrayList<Integer>();
        _extendedExpenseLogIds = new ArrayList<Integer>();

		_removalTask = null;

        if(savedInstanceState == null)
        {
            _result = NO_CHANGES_RESULT;
            _alertDialogIsActive = false;
            _logKind = null;
            _logId = -1;
            _logStartDateTime = null;
            _logEndDateTime = null;
            _progressDialogIsActive = false;
            _removalSteps = 0;
            _removalProgress = 0;
        }
        else
        {
            _result = savedInstanceState.getInt("result");

            int[] positionLogIds = savedInstanceState.getIntArray("extendedPositionLogIds");
            int[] expenseLogIds = savedInstanceState.getIntArray("extendedExpenseLogIds");
            // The arrays were written from the sorted lists in order, so the restored lists stay
            // sorted.
            for(int i = 0; i < positionLogIds.length; i++) _extendedPositionLogIds.add(positionLogIds[i]);
            for(int i = 0; i < expenseLogIds.length; i++) _extendedExpenseLogIds.add(expenseLogIds[i]);

            _alertDialogIsActive = savedInstanceState.getBoolean("alertDialogIsActive");
            _logKind = savedInstanceState.getString("logKind");
            _logId = savedInstanceState.getInt("logId");
            _logStartDateTime = savedInstanceState.getString("logStartDateTime");
            _logEndDateTime = savedInstanceState.getString("logEndDateTime");

            _progressDialogIsActive = savedInstanceState.getBoolean("progressDialogIsActive");
            _removalSteps = savedInstanceState.getInt("removalSteps");
            _removalProgress = savedInstanceState.getInt("removalProgress");
        }

        _alertDialog = null;

        _progressDialog = null;
        
        initLayout(getIntent());

        // Called at once so that a restored CHANGES_MADE_RESULT still reaches the caller after
        // recreation.
        setResult(_result);
    }

	public void onSaveInstanceState(Bundle outState)
	{
		// These keys must match the ones onCreate reads back.
		outState.putInt("result", _result);

		int[] positionLogIds = new int[_extendedPositionLogIds.size()];
		int[] expenseLogIds = new int[_extendedExpenseLogIds.size()];
        for(int i = 0; i < _extendedPositionLogIds.size(); i++) positionLogIds[i] = _extendedPositionLogIds.get(i);
        outState.putIntArray("extendedPositionLogIds", positionLogIds);
        for(int i = 0; i < _extendedExpenseLogIds.size(); i++) expenseLogIds[i] = _extendedExpenseLogIds.get(i);
        outState.putIntArray("extendedExpenseLogIds", expenseLogIds);
        
        outState.putBoolean("alertDialogIsActive", _alertDialogIsActive);
        outState.putString("logKind", _logKind);
        outState.putInt("logId", _logId);
        outState.putString("logStartDateTime", _logStartDateTime);
        outState.putString("logEndDateTime", _logEndDateTime);

        outState.putBoolean("progressDialogIsActive", _progressDialogIsActive);
        outState.putInt("removalSteps", _removalSteps);
        outState.putInt("removalProgress", _removalProgress);
        
		super.onSaveInstanceState(outState);
	}

    public void onPause()
    {
        // The dialog is dismissed while the activity pauses; the _alertDialogIsActive flag is left
        // untouched.
        if(_alertDialog != null)
        {
            _alertDialog.dismiss();
            _alertDialog = null;
        }

        super.onPause();
	}

    public void onDestroy()
    {
        super.onDestroy();
    }

    // Graphical:

    public void setListener(int id, View.OnClickListener listener)
    {
        findViewById(id).setOnClickListener(listener);
    }
    
    protected void initLayout(Intent intent)
    {
        // A new adapter is built on every call. The dialogs are shown only after the list is set
        // up.
        setContentView(R.layout.position_and_expense_logs);

        _listView = (ListView)findViewById(R.id.PositionLogListView);
        PositionLogListAdapter adapter = new PositionLogListAdapter(this);
        _listView.setAdapter(adapter);

        _adapter = adapter;

        // This is the header view in the activity layout, not the row views that share the same
        // id; a click on it toggles the sort order.
        findViewById(R.id.UploadDateTimeText).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                _adapter.toggleSortState(v);
            }
        });

        if(_alertDialogIsActive) showRemovalConfirmationDialog();
        if(_progressDialogIsActive) showRemovalProgressDialog();
    }

    protected void toggleDisplayState(int position, String kind, int id)
    {
        if(kind.equals("Position"))
        {
            // Only -1 is treated as absent here. Collections.binarySearch returns minus the
            // insertion point minus one, so negating it and subtracting one gives the insertion
            // point. For example, with [3, 8] and id 5 it returns -2, giving index 1 and the list
            // [3, 5, 8].
            int index = BinarySearch.lookUp(id, _extendedPositionLogIds);
            // Inserts in order, as BinarySearch.lookUp needs.
            if(index == -1) _extendedPositionLogIds.add(-Collections.binarySearch(_extendedPositionLogIds, id) - 1, id);
            else _extendedPositionLogIds.remove(index);
        }
        else
        {
            int index = BinarySearch.lookUp(id, _extendedExpenseLogIds);
            if(index == -1) _extendedExpenseLogIds.add(-Collections.binarySearch(_extendedExpenseLogIds, id) - 1, id);
            else _extendedExpenseLogIds.remove(index);
        }

        // After refreshing, the list scrolls back to the toggled row, since its height may have
        // changed.
        _adapter.notifyDataSetChanged(false);
        _listView.setSelection(position);
    }

    protected void showRemovalConfirmationDialog()
    {
        AlertDialog.Builder builder;
        
        builder = new AlertDialog.Builder(this);
        String message = this.getResources().getString(
            _logKind.equals("Position") ? R.string.RemovePositionLogDialogMessage : R.string.RemoveExpenseLogDialogMessage);
        // The braces are escaped because replaceAll treats its first argument as a regular
        // expression.
        message = message.replaceAll("\\{startDateTime\\}", _logStartDateTime);
        message = message.replaceAll("\\{endDateTime\\}", _logEndDateTime);

        // Yes clears the flag and the reference and then calls removeLog, while No only clears
        // them.
        _alertDialog = builder
            .setTitle(_logKind.equals("Position") ? R.string.RemovePositionLogDialogTitle : R.string.RemoveExpenseLogDialogTitle)
            .setMessage(message)
            .setIcon(R.drawable.alert_dialog_icon)
            .setCancelable(true)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    _alertDialogIsActive = false;
                    _alertDialog = null;
                    dialog.dismiss();
                    removeLog();
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    _alertDialogIsActive = false;
                    _alertDialog = null;
                    dialog.dismiss();
                }
            })
            .create()
        ;
        _alertDialog.setOwnerActivity(PositionAndExpenseLogs.this);
        _alertDialog.show();
    }

    public void removeLog()
    {
        // The active-log lock is held while the check runs. A position log is refused only when it
        // is the active GPS log and a journey leg is in progress. The finally block releases the
        // lock on the early return too, before any task starts.
        PhoneTrack.activeLogLock().lock();
        try
        {
            DatabaseAccessor accessor = new DatabaseAccessor(_context);
            Integer activePositionLogId = accessor.getActivePositionLog("GPS");
            accessor.close();
            if(activePositionLogId != null && _logKind.equals("Position") && _logId == activePositionLogId &&
                PhoneTrack._journeyLegInProgress)
            {
                Toast.makeText(getApplicationContext(), "Can't delete active log", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        finally
        {
            PhoneTrack.activeLogLock().unlock();
        }

        // The result is set to CHANGES_MADE_RESULT as soon as the task starts, even if it is
        // cancelled later.
        _removalTask = new RemovalTask(_logKind, _logId);
        _removalTask.execute();
        _result = CHANGES_MADE_RESULT;
        setResult(_result);
    }

    /**
     * Called both from onPreExecute and from initLayout after recreation, so the bar's maximum and
     * starting value come from the saved fields.
     */
    protected void showRemovalProgressDialog()
    {
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setIcon(R.drawable.alert_dialog_icon);
        _progressDialog.setTitle("Deleting Position Log...");
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // cancel(false) does not interrupt the worker thread; the removal stops only
                    // when it polls isCancelled through the callbacks.
                    _removalTask.cancel(false);
                }
            }
            );
        _progressDialog.setMax(_removalSteps);
        _progressDialog.setProgress(_removalProgress);
        _progressDialog.show();
    }

	/**
	 * Runs with no UI or dialogs, using the caller's context and callbacks. The kind and id pairs
	 * are collected and the cursor and database are closed before any removal starts. For example,
	 * with the preference set and no interval, it asks for up to 10 logs with days 14.
	 */
	public static void autoRemove(Context context, RemoveCallbacks callbacks)
	{
        PreferencesAccessor accessor = new PreferencesAccessor(context);
        if(accessor.getBoolean("autoRemoveUploadedLogs"))
        {
            Integer interval = accessor.getInt("removeUploadedLogsInterval");
            if(interval == null) interval = DEFAULT_REMOVE_UPLOADED_LOG_INTERVAL;

            DatabaseAccessor databaseAccessor = new DatabaseAccessor(context);
            {
                PropertySet parameters = new PropertySet();
                parameters.set("limit", MAX_NO_LOGS_TO_REMOVE);
                parameters.set("days", interval);
                Cursor c = databaseAccessor.getCursor("logsToRemove", parameters);

                ArrayList<String> kinds = new ArrayList<String>();
                ArrayList<Integer> ids = new ArrayList<Integer>();
                // An empty result makes moveToFirst return false, so nothing is removed.
                if(c.moveToFirst())
                {
                    do
                    {
                        kinds.add(c.getString(0));
                        ids.add(c.getInt(1));
                    } while(c.moveToNext());
                }
                databaseAccessor.closeCursor(c);
                databaseAccessor.close();

                for(int i = 0; i < ids.size(); i++)
                {
                    if(kinds.get(i).equals("Position")) PositionLog.remove(ids.get(i), context, callbacks);
                    else ExpenseLog.remove(ids.get(i), context, callbacks);
                }
            }
        }
	}
    
}

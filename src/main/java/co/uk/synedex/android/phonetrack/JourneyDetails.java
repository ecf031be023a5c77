/*
 * Shows recorded journeys as an expandable list of months, journeys, and the legs and stops of
 * each journey, and lets the user edit, merge, split, delete and re-estimate legs and stops. The
 * inner TreeAdapter rebuilds an in-memory tree from the database, restores which branches were
 * open from persisted tree-node records, and renders each visible row, storing context-menu
 * properties on leg and stop rows. A context-menu choice records its target ids and a dialog type
 * in fields, then shows a confirmation dialog; Yes runs a database edit followed by refresh(),
 * which rebuilds the tree. Those fields are saved in the instance state so a pending dialog is
 * shown again after recreation, and a receiver registered between onResume and onPause refreshes
 * the list when new legs or stops are reported.
 */
package co.uk.synedex.android.phonetrack;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** This class is for displaying the entered journey details so that manual entries can be
 * made into entered blank fields.
 * It is also used to edit journey details.
*/
public class JourneyDetails extends Activity {

	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell which child
	 * activity has returned.
	 */
	private static final int PLACES_REQUEST_CODE = 1;
	private static final int MAP_REQUEST_CODE = 2;
	private static final int UPGRADE_PROMPT_REQUEST_CODE = 3;
	private static final int JOURNEY_LEG_ENTRY_FORM_REQUEST_CODE = 4;
	private static final int JOURNEY_STOP_ENTRY_FORM_REQUEST_CODE = 5;
	
	/**
	 * Records whether _serviceEventReceiver is registered, so onPause unregisters it only after
	 * onResume has registered it; Context.unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	private boolean _serviceEventReceiverRegistered = false;

    /**
     * Formats distances with at most one decimal place, e.g. 12.34 gives "12.3" and 5.0 gives "5".
     */
    private DecimalFormat	_distanceFormat = null;
	
	/**
	 * Shared by refresh(), toggle and the menu handlers; _treeView is assigned in
	 * onContentChanged, not in initLayout.
	 */
	TreeAdapter 		_adapter = null;
	ListView			_treeView = null;
	
	/**
	 * _alertDialogType names the confirmation dialog currently pending (null when none) and
	 * survives recreation; _alertDialog holds the live dialog so onPause can dismiss it.
	 */
	private String 		_alertDialogType = null;
	private AlertDialog _alertDialog = null;
	
	/**
	 * Targets of the pending dialog: _objId is the leg or stop the menu was opened on, _otherObjId
	 * its neighbour of the same kind, and _relPos is -1 when that neighbour comes before it and 1
	 * when it comes after. The combine and insert handlers read all three when Yes is pressed.
	 */
	private int _objId = 0;
	private int _otherObjId = 0;
	private int _relPos = 0;
	
	/**
	 * Reacts only to an eventType of NEW_JOURNEY_LEG or NEW_JOURNEY_STOP; other or missing event
	 * types are ignored.
	 */
	private BroadcastReceiver _serviceEventReceiver = new BroadcastReceiver() { 
	    public void onReceive(Context context, Intent intent) { 
	    	String event = intent.getStringExtra("eventType");
	    	if (event != null) { 
	    		if (event.equals("NEW_JOURNEY_LEG") ||
	    				event.equals("NEW_JOURNEY_STOP")) {
	    	        // refresh() changes the adapter and the list view, so it is posted to the UI
	    	        // thread rather than run on the broadcast callback.
	    	        runOnUiThread(new Runnable() {
	    	        	public void run() { refresh(); }
	    	        });
	    		}
	    	}
	    } 
	};	
	
	/**
	 * Restores the pending-dialog fields before initLayout, because initLayout reads
	 * _alertDialogType to decide which dialog to reopen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	_serviceEventReceiverRegistered = false;
        _distanceFormat = new DecimalFormat( "0.#" );
		
		super.onCreate(savedInstanceState);

		// Restore state
		// (_serviceEventReceiverRegistered is not restored here, it is set when the activity resumes)
		if (savedInstanceState == null) {
			// With no saved state, -1 marks "no target object" and _relPos 0 marks "no direction".
			_alertDialogType = null;
			_objId = -1;
			_otherObjId = -1;
			_relPos = 0;
		} else {
			// These keys must match those written in onSaveInstanceState, including "id2" for
			// _otherObjId.
			_alertDialogType = savedInstanceState.getString("alertDialogType");	
			_objId = savedInstanceState.getInt("objId");			
			_otherObjId = savedInstanceState.getInt("id2");			
			_relPos = savedInstanceState.getInt("relPos");			
		}
		
		initLayout();
	}

    /**
     * The help items open bundled HTML pages at this screen's anchor, and the rate and contact
     * items hand off to openMarket and sendEmail. Each listener returns true to mark the click as
     * handled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();        
        inflater.inflate(R.menu.main, menu);

        menu.findItem(R.id.GettingStartedMenuItem).setOnMenuItemClickListener(
    			new MenuItem.OnMenuItemClickListener() {
		            public boolean onMenuItemClick(MenuItem item) {
		            	BrowserPage.open("file:///android_asset/gettingStarted.html#journeyDetails",
		            			JourneyDetails.this);
		                return true;
		            }
    	        }
       	);
        menu.findItem(R.id.FAQ_MenuItem).setOnMenuItemClickListener(
    			new MenuItem.OnMenuItemClickListener() {
		            public boolean onMenuItemClick(MenuItem item) {
		            	BrowserPage.open("file:///android_asset/commonTasksAndQuestions.html#journeyDetails",
		            			JourneyDetails.this);
		                return true;
		            }
    	        }
       	);
        menu.findItem(R.id.RateMenuItem).setOnMenuItemClickListener(
    			new MenuItem.OnMenuItemClickListener() {
		            public boolean onMenuItemClick(MenuItem item) {
		            	openMarket();
		                return true;
		            }
    	        }
       	);
        menu.findItem(R.id.ContactUsMenuItem).setOnMenuItemClickListener(
    			new MenuItem.OnMenuItemClickListener() {
		            public boolean onMenuItemClick(MenuItem item) {
		            	sendEmail();
		                return true;
		            }
    	        }
       	);
        return result;
    }
    
	/**
	 * Chooses the leg or stop menu from the properties getView stored on the row. The menu carries
	 * both Open and Close, so the one that does not apply is removed: an open node keeps Close, a
	 * closed one keeps Open.
	 */
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
		super.onCreateContextMenu(menu, v, menuInfo); 
		FrameLayoutWithContext.FrameLayoutContextMenuInfo info = 
				(FrameLayoutWithContext.FrameLayoutContextMenuInfo) menuInfo; 
		MenuInflater inflater = getMenuInflater();
		// type is "Leg" or "Stop", as set in TreeAdapter.getView; month and journey rows never
		// register for a context menu.
		String type = (String) info.properties().get("objType");
		boolean isLeg = (type.equals("Leg"));
		inflater.inflate(isLeg ? R.menu.journey_leg_context : R.menu.journey_stop_context,
				menu);
		menu.removeItem(((TreeAdapter.NodeData)((TreeNode)info.properties().get("node")).getData())
				.isOpen() ? R.id.Open : R.id.Close);
		// Merge and insert items are disabled when there is no same-kind neighbour on that side,
		// because onContextItemSelected casts predId or succId to Integer and unboxes it into an
		// int field.
		if (info.properties().get("predId") == null) {
			menu.findItem(R.id.CombineWithPrevious).setEnabled(false);
			if (isLeg)
				menu.findItem(R.id.InsertStopBetweenPrevious).setEnabled(false);
		}
		if (info.properties().get("succId") == null) {
			menu.findItem(R.id.CombineWithNext).setEnabled(false);
			if (isLeg)
				menu.findItem(R.id.InsertStopBetweenNext).setEnabled(false);
		}
	} 	
    
	/**
	 * Editing actions first check manualEntryEditIsEnabled, then store their targets in _objId,
	 * _otherObjId, _relPos and _alertDialogType before showing the dialog. That way both the
	 * dialog's Yes handler and a dialog reshown after rotation act on the same objects.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		FrameLayoutWithContext.FrameLayoutContextMenuInfo info = 
				(FrameLayoutWithContext.FrameLayoutContextMenuInfo) item.getMenuInfo();			
		String type = (String) info.properties().get("objType");
		// objId is always present on leg and stop rows, because getView sets it from the node's
		// "id" attribute.
		int objId = (Integer) info.properties().get("objId");	
		
		switch (item.getItemId()) {
		// Open and Close share one action; only the one matching the node's current state is ever
		// in the menu.
		case R.id.Open:
		case R.id.Close:
			Integer position = (Integer) info.properties().get("position");
    		@SuppressWarnings("unchecked")
        	TreeNode<TreeAdapter.NodeData> node =
        			(TreeNode<TreeAdapter.NodeData>) info.properties().get("node");
			// position and node are the values getView stored when the row was last bound.
			_adapter.toggle(position, node);
			break;
		// Only legs have a map, so for a stop this case does nothing.
		case R.id.Map: 
			if (type.equalsIgnoreCase("Leg")) 
				showMap(objId);
			break;
		case R.id.Delete:
			if (manualEntryEditIsEnabled()) {
				if (type.equalsIgnoreCase("Leg")) {
					_objId = objId;
					_alertDialogType = "RemoveJourneyLeg";
					showRemoveJourneyLegAlert();
				} else if (type.equalsIgnoreCase("Stop")) {
					_objId = objId;
					_alertDialogType = "RemoveJourneyStop";
					showRemoveJourneyStopAlert();
				}
			}
			break;
		case R.id.EstimateDistance:
			if (manualEntryEditIsEnabled()) {
				_objId = objId;
				_alertDialogType = "EstimateDistance";
				showEstimateDistanceAlert();
			}
			break;
		// Predecessor case: _relPos -1 tells the combine methods that the other object comes
		// first.
		case R.id.CombineWithPrevious: 
			if (manualEntryEditIsEnabled()) {
				_objId = objId;
				_otherObjId = (Integer) info.properties().get("predId");
				_relPos = -1;
				if (type.equalsIgnoreCase("Leg")) {
					_alertDialogType = "CombineJourneyLegs";
					showCombineJourneyLegsAlert();
				} else if (type.equalsIgnoreCase("Stop")) {
					_alertDialogType = "CombineJourneyStops";
					showCombineJourneyStopsAlert();
				}
			}
			break;
		// Successor case: _relPos 1 means the other object comes after the selected one.
		case R.id.CombineWithNext:
			if (manualEntryEditIsEnabled()) {
				_objId = objId;
				_otherObjId = (Integer) info.properties().get("succId");
				_relPos = 1;
				if (type.equalsIgnoreCase("Leg")) {
					_alertDialogType = "CombineJourneyLegs";
					showCombineJourneyLegsAlert();
				} else if (type.equalsIgnoreCase("Stop")) {
					_alertDialogType = "CombineJourneyStops";
					showCombineJourneyStopsAlert();
				}
			}			
			break;
		// Inserts a stop in the gap between this leg and the previous one; predId is only set when
		// the previous entry is also a leg.
		case R.id.InsertStopBetweenPrevious: 
			if (manualEntryEditIsEnabled()) {
				_objId = objId;
				_otherObjId = (Integer) info.properties().get("predId");
				_relPos = -1;
			
				_alertDialogType = "InsertJourneyStop";
				showInsertJourneyStopAlert();
			}
			break;
		case R.id.InsertStopBetweenNext: 
			if (manualEntryEditIsEnabled()) {
				_objId = objId;
				_otherObjId = (Integer) info.properties().get("succId");
				_relPos = 1;
			
				_alertDialogType = "InsertJourneyStop";
				showInsertJourneyStopAlert();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Registering here and unregistering in onPause means broadcasts refresh the list only while
	 * the activity is in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Register listener to receive events from background recorder service
		registerReceiver(_serviceEventReceiver, new IntentFilter("co.uk.synedex.android.phonetrack.RECORDER_EVENT"));
		_serviceEventReceiverRegistered = true;		
	}
	
	/**
	 * Only the pending dialog and its targets are saved; the tree is rebuilt from the database,
	 * including which branches are open.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("alertDialogType", _alertDialogType);
		savedInstanceState.putInt("objId", _objId);		
		savedInstanceState.putInt("id2", _otherObjId);		
		savedInstanceState.putInt("relPos", _relPos);		
		
		super.onSaveInstanceState(savedInstanceState);		
	}	
	
	/**
	 * Dismisses a showing dialog so its window is not left attached to a paused activity.
	 * _alertDialogType is left as it is, so if the activity is then recreated, onCreate restores
	 * it and initLayout shows the dialog again.
	 */
	public void onPause() {
		if (_alertDialog != null) {
			_alertDialog.dismiss();
			_alertDialog = null;
		}
	    super.onPause();		
		if (_serviceEventReceiverRegistered) {
			unregisterReceiver(_serviceEventReceiver);
			_serviceEventReceiverRegistered = false;
		}
	}
	
	/**
	 * setContentView triggers this callback, so _treeView is already set when initLayout continues
	 * past setContentView. The null check keeps the first list view found, and the list shows
	 * emptyView whenever the adapter has no rows.
	 */
	public void onContentChanged() {
		super.onContentChanged();

      if (_treeView == null)
		_treeView = (ListView) findViewById(R.id.journeyDetailsTreeView);

      View emptyView = findViewById(R.id.emptyView);
      if (emptyView != null)
      	_treeView.setEmptyView(emptyView);
      
	}
	
	/**
	 * Inflates the layout and attaches a new TreeAdapter, which loads the tree from the database
	 * in its constructor. It then scrolls to the last row, reshows any pending dialog and wires
	 * the two entry-form buttons.
	 */
	protected void initLayout() {  
        setContentView(R.layout.journey_details);	
        ListView journeyTree = (ListView) findViewById(R.id.journeyDetailsTreeView);
        // Lets the spinners and edit boxes inside expanded leg and stop rows take focus instead of
        // the whole row.
        journeyTree.setItemsCanFocus(true);
        
        // Create an adapter to show the tree contents
        _adapter = new TreeAdapter(this);
        // _treeView was assigned by onContentChanged while setContentView ran above.
        _treeView.setAdapter(_adapter);
        
        // Choose that the tree is displayed from the end
        // so that the last journeys entered are shown first.
        _treeView.setSelection(_adapter.getCount() - 1);

        // Check to see if any modal dialogs need to be shown (after screen rotation)
        if (_alertDialogType != null) {
    			// These are the _alertDialogType values set in onContextItemSelected; an unknown
    			// value shows no dialog.
    			if (_alertDialogType.equalsIgnoreCase("RemoveJourneyLeg"))
    				showRemoveJourneyLegAlert(); 
    			else if (_alertDialogType.equalsIgnoreCase("RemoveJourneyStop"))
    				showRemoveJourneyStopAlert(); 
    			else if (_alertDialogType.equalsIgnoreCase("CombineJourneyLegs"))
    				showCombineJourneyLegsAlert(); 
    			else if (_alertDialogType.equalsIgnoreCase("InsertJourneyStop"))
    				showInsertJourneyStopAlert(); 
    			else if (_alertDialogType.equalsIgnoreCase("CombineJourneyStops"))
    				showCombineJourneyStopsAlert(); 
    			else if (_alertDialogType.equalsIgnoreCase("EstimateDistance"))
    				showEstimateDistanceAlert(); 
        }
        
 		// Take action based on presses of the buttons
		View.OnClickListener enterJourneyLegButtonListener = new View.OnClickListener() {
			public void onClick(View v) { openJourneyLegEntryForm(); }
		};

		View.OnClickListener enterJourneyStopButtonListener = new View.OnClickListener() {
			public void onClick(View v) { openJourneyStopEntryForm(); }
		};
		
		findViewById(R.id.EnterJourneyLegButton).setOnClickListener(enterJourneyLegButtonListener);
		findViewById(R.id.EnterJourneyStopButton).setOnClickListener(enterJourneyStopButtonListener);
	}
	
	/**
	 * Rebuilds the whole tree from the database, discarding the in-memory tree and restoring open
	 * branches from persisted records. It is called after every edit, after entry forms return,
	 * and when new legs or stops arrive.
	 */
	protected void refresh() {
		_adapter.initNodes();   // Refresh the tree contents
	    _adapter.notifyDataSetChanged();
		
	    // Choose that the tree is displayed from the end
	    // so that the last journeys entered are shown first.
        _treeView.setSelection(_adapter.getCount() - 1);
	}

	/**
	 * The same access check guards every editing action, and some Yes handlers repeat it at the
	 * moment the change is made.
	 */
	private boolean manualEntryEditIsEnabled() {
		return
				FeatureSet.checkRightToAccess("MANUAL_ENTRY_EDIT",
						3, JourneyDetails.this);
	}    
    
	/**
	 * Confirms deleting leg _objId. Both buttons clear _alertDialogType and _alertDialog before
	 * dismissing, so onPause will not dismiss the dialog again and a later recreation will not
	 * reshow it.
	 */
	private void showRemoveJourneyLegAlert() {        
        _alertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.RemoveJourneyLegDialogTitle)
        .setMessage(R.string.ConfirmationMessage)
        .setIcon(R.drawable.alert_dialog_icon)
        .setCancelable(true)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
    			dialog.dismiss();
    			
    	    	if (FeatureSet.checkRightToAccess("MANUAL_ENTRY_EDIT",
    	    			3, JourneyDetails.this))
    	    		deleteJourneyLeg(_objId);
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
        		dialog.dismiss();
            }
        })
        .create();
         
        // Display the dialog
    	_alertDialog.show();
	}
	
	/**
	 * Same pattern for deleting stop _objId; unlike the leg dialog, Yes deletes without repeating
	 * the access check.
	 */
	private void showRemoveJourneyStopAlert() {        
        _alertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.RemoveJourneyStopDialogTitle)
        .setMessage(R.string.ConfirmationMessage)
        .setIcon(R.drawable.alert_dialog_icon)
        .setCancelable(true)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
    			dialog.dismiss();
    			deleteJourneyStop(_objId);
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
        		dialog.dismiss();
            }
        })
        .create();
         
        // Display the dialog
    	_alertDialog.show();
	}
	
	/**
	 * Confirms merging leg _objId with neighbour leg _otherObjId; _relPos tells combineJourneyLegs
	 * which of the two comes first.
	 */
	private void showCombineJourneyLegsAlert() {        
        _alertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.CombineJourneyLegsDialogTitle)
        .setMessage(R.string.ConfirmationMessage)
        .setIcon(R.drawable.alert_dialog_icon)
        .setCancelable(true)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
    			dialog.dismiss();
    			combineJourneyLegs(_objId, _otherObjId, _relPos);
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
        		dialog.dismiss();
            }
        })
        .create();
         
        // Display the dialog
    	_alertDialog.show();
	}
	
	/**
	 * Confirms inserting a stop between leg _objId and neighbour leg _otherObjId, ordered by
	 * _relPos.
	 */
	private void showInsertJourneyStopAlert() {        
        _alertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.InsertJourneyStopDialogTitle)
        .setMessage(R.string.ConfirmationMessage)
        .setIcon(R.drawable.alert_dialog_icon)
        .setCancelable(true)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
    			dialog.dismiss();
    			insertJourneyStop(_objId, _otherObjId, _relPos);
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
        		dialog.dismiss();
            }
        })
        .create();
         
        // Display the dialog
    	_alertDialog.show();
	}
	
	/**
	 * Confirms merging stop _objId with neighbour stop _otherObjId, ordered by _relPos.
	 */
	private void showCombineJourneyStopsAlert() {        
        _alertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.CombineJourneyStopsDialogTitle)
        .setMessage(R.string.ConfirmationMessage)
        .setIcon(R.drawable.alert_dialog_icon)
        .setCancelable(true)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
    			dialog.dismiss();
    			combineJourneyStops(_objId, _otherObjId, _relPos);
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
        		dialog.dismiss();
            }
        })
        .create();
         
        // Display the dialog
    	_alertDialog.show();
	}
	
	/**
	 * Confirms flagging leg _objId for distance estimation; Yes repeats the access check before
	 * calling estimateJourneyLegDistance.
	 */
	private void showEstimateDistanceAlert() {        
        _alertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.EstimateDistanceDialogTitle)
        .setMessage(R.string.ConfirmEstimateDistanceMessage)
        .setIcon(R.drawable.alert_dialog_icon)
        .setCancelable(true)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
    			dialog.dismiss();

    	    	if (FeatureSet.checkRightToAccess("MANUAL_ENTRY_EDIT",
    	    			3, JourneyDetails.this))
    	    		estimateJourneyLegDistance(_objId);
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		_alertDialogType = null;
        		_alertDialog = null;
        		dialog.dismiss();
            }
        })
        .create();
         
        // Display the dialog
    	_alertDialog.show();
	}
	
	/**
	 * Removes the leg, then its JourneyJourneyLeg association, so the journey no longer lists it.
	 * The accessor is closed before refresh() reads the database again.
	 */
	protected void deleteJourneyLeg( int journeyLegId ) {
		DatabaseAccessor dba = new DatabaseAccessor(this);
		dba.setTransaction(true);
		dba.removeJourneyLeg(journeyLegId);
		dba.removeAssoc(null, null, "journeyLegId", journeyLegId, "JourneyJourneyLeg");
		dba.close();

		Logger.log("Deleted journey leg", Logger.USAGE);
		
		refresh();
	}
	
	/**
	 * Merges leg journeyLeg2Id into journeyLeg1Id, which keeps its id and then spans from the
	 * earlier leg's start position to the later leg's end position. With relPos < 0, leg 2 comes
	 * first, so leg 1 takes leg 2's start; otherwise leg 1 takes leg 2's end.
	 */
	protected void combineJourneyLegs( int journeyLeg1Id, int journeyLeg2Id, int relPos ) {

		DatabaseAccessor dba = new DatabaseAccessor(this);
		dba.setTransaction(true);
		
		int startPosId, endPosId;
		if (relPos < 0) {
			startPosId = dba.getIntFieldById("startPosRecId", journeyLeg2Id, "JourneyLeg");
			dba.updateIntFieldById("startPosRecId", startPosId, journeyLeg1Id, "JourneyLeg");
			endPosId = dba.getIntFieldById("endPosRecId", journeyLeg1Id, "JourneyLeg");
		} 
		else {
			startPosId = dba.getIntFieldById("startPosRecId", journeyLeg1Id, "JourneyLeg");
			endPosId = dba.getIntFieldById("endPosRecId", journeyLeg2Id, "JourneyLeg");
			dba.updateIntFieldById("endPosRecId", endPosId, journeyLeg1Id, "JourneyLeg");
		}
		
		// Distance and average speed change only when both legs have a distance. Example:
		// distances 3.0 and 2.0 give 5.0, and PositionRecord dateTime values 500 apart give
		// averageSpeed 5.0 / 500 = 0.01. A zero or negative duration sets the speed to 0, instead
		// of the infinite or negative value the division would give.
		Double distance1 = dba.getDoubleFieldById("distance", journeyLeg1Id, "JourneyLeg");
		Double distance2 = dba.getDoubleFieldById("distance", journeyLeg2Id, "JourneyLeg");
		if (distance1 != null  && distance2 != null) {
			double combinedDistance = distance1 + distance2;
			dba.updateDoubleFieldById("distance", combinedDistance, journeyLeg1Id, "JourneyLeg");

			long startTime = dba.getTimestampFieldById("dateTime", startPosId, "PositionRecord");
			long endTime = dba.getTimestampFieldById("dateTime", endPosId, "PositionRecord");
			long duration = endTime - startTime;
			float averageSpeed = duration > 0 ? (float)(combinedDistance / duration) : 0;
			dba.updateFloatFieldById("averageSpeed", averageSpeed, journeyLeg1Id, "JourneyLeg");
		}
		
		// Leg 2 is removed only after its positions and distance have been read above.
		dba.removeJourneyLeg(journeyLeg2Id);
		dba.removeAssoc(null, null, "journeyLegId", journeyLeg2Id, "JourneyJourneyLeg");
		
		dba.close();
		
		Logger.log("Combined journey legs", Logger.USAGE);

		refresh();
	}

	// Insert the stop between journeyLegId2 and journeyLegId if relPos
	// is negative, or between journeyLegId and journeyLegId2 otherwise
	protected void insertJourneyStop( int journeyLegId, int journeyLegId2, int relPos ) {
		// The new stop spans the gap from the earlier leg's end position to the later leg's start
		// position. Example: with relPos -1, selected leg 7 and previous leg 6, start is leg 6's
		// endPosRecId and end is leg 7's startPosRecId.
		DatabaseAccessor dba = new DatabaseAccessor(this);
		dba.setTransaction(true);

		int startPosId, endPosId;
		if (relPos < 0) {
			startPosId = dba.getIntFieldById("endPosRecId", journeyLegId2, "JourneyLeg");
			endPosId = dba.getIntFieldById("startPosRecId", journeyLegId, "JourneyLeg");
		} 
		else {
			startPosId = dba.getIntFieldById("endPosRecId", journeyLegId, "JourneyLeg");
			endPosId = dba.getIntFieldById("startPosRecId", journeyLegId2, "JourneyLeg");
		}
			
		int journeyStopId = dba.addJourneyStop(startPosId, endPosId, false);
		
		// The stop is linked to the journey that owns journeyLegId, so it appears among that
		// journey's parts when the tree is rebuilt.
		int journeyId = dba.getIntAssoc("journeyId", "journeyLegId", journeyLegId, "JourneyJourneyLeg");
		dba.addJourneyJourneyStop(journeyId, journeyStopId);
		
		dba.close();
		
		Logger.log("Inserted journey stop", Logger.USAGE);

		refresh();
	}	

	/**
	 * Uses the same start and end rule as combineJourneyLegs, then removes stop 2 and its journey
	 * link. Stops carry no distance, so nothing else is recomputed.
	 */
	protected void combineJourneyStops( int journeyStop1Id, int journeyStop2Id, int relPos ) {
		DatabaseAccessor dba = new DatabaseAccessor(this);
		dba.setTransaction(true);

		int startPosId, endPosId;
		if (relPos < 0) {
			startPosId = dba.getIntFieldById("startPosRecId", journeyStop2Id, "JourneyStop");
			dba.updateIntFieldById("startPosRecId", startPosId, journeyStop1Id, "JourneyStop");
			endPosId = dba.getIntFieldById("endPosRecId", journeyStop1Id, "JourneyStop");
		} 
		else {
			startPosId = dba.getIntFieldById("startPosRecId", journeyStop1Id, "JourneyStop");
			endPosId = dba.getIntFieldById("endPosRecId", journeyStop2Id, "JourneyStop");
			dba.updateIntFieldById("endPosRecId", endPosId, journeyStop1Id, "JourneyStop");			
		}
		
		dba.removeJourneyStop(journeyStop2Id);		
		dba.removeAssoc(null, null, "journeyStopId", journeyStop2Id, "JourneyJourneyStop");
		
		dba.close();
		
		Logger.log("Combined journey stops", Logger.USAGE);
		
		refresh();
	}

	/**
	 * Removes the stop and its JourneyJourneyStop association, then rebuilds the tree.
	 */
	protected void deleteJourneyStop( int journeyStopId ) {

		DatabaseAccessor dba = new DatabaseAccessor(this);
		dba.setTransaction(true);
		dba.removeJourneyStop(journeyStopId);
		dba.removeAssoc(null, null, "journeyStopId", journeyStopId, "JourneyJourneyStop");
		dba.close();

		Logger.log("Deleted journey stop", Logger.USAGE);
		
		refresh();
	}

	/**
	 * Only sets the leg's estimateDistanceFlag to 1 and closes the accessor before starting the
	 * application's estimated-distance process. The flag is written first so it is stored by the
	 * time the process starts.
	 */
	protected void estimateJourneyLegDistance( int journeyLegId ) {
				
		DatabaseAccessor dba = new DatabaseAccessor(this);
		
		dba.setTransaction(true);
		dba.updateIntFieldById("estimateDistanceFlag", 1, journeyLegId, "JourneyLeg");
		dba.close();
		
		Logger.log("Estimated journey leg distance", Logger.USAGE);
		
		// Start the estimated distance process
		((PhoneTrack)getApplication()).startEstimatedDistanceProcess();
		
		refresh();
	}
	
    /**
     * Opens the leg entry form when access is granted; onActivityResult refreshes on its return
     * whatever the result.
     */
    public void openJourneyLegEntryForm() {
		if (FeatureSet.checkRightToAccess("MANUAL_ENTRY_EDIT",
				3, this)) {
			Intent activity = new Intent()
			.setClass(this, JourneyLegEntryForm.class);
			startActivityForResult(activity, JOURNEY_LEG_ENTRY_FORM_REQUEST_CODE);
		}
    }    
    
    /**
     * Same as the leg form, for the stop entry form.
     */
    public void openJourneyStopEntryForm() {
		if (FeatureSet.checkRightToAccess("MANUAL_ENTRY_EDIT",
				3, this)) {
			Intent activity = new Intent()
			.setClass(this, JourneyStopEntryForm.class);
			startActivityForResult(activity, JOURNEY_STOP_ENTRY_FORM_REQUEST_CODE);
		}
    }    
    
    /**
     * Opens this app's store listing through a market: URI.
     */
    public void openMarket()
    {
    	startActivity(new Intent(Intent.ACTION_VIEW, 
    	        Uri.parse("market://details?id=co.uk.synedex.android.phonetrack")));
    }
    
    /**
     * Prefills the support address and subject and lets the user pick a mail app from a chooser.
     */
    protected void sendEmail() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, 
				new String[] {"support@contact.example"});
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "SyneDex Contact Message");
		startActivity(Intent.createChooser(i, "Send mail..."));
	}    
    
	/**
	 * Opens Places in add mode with these coordinates and a suggested name. If Places returns
	 * CHANGES_MADE_RESULT, onActivityResult refreshes so the new place names appear in the rows.
	 */
	public void addPlace(double latitude, double longitude, String defaultName) {
		Intent activity = new Intent()
		.setClass(this, Places.class);
		activity.putExtra("addCoords", true);
		activity.putExtra("latitude", latitude);
		activity.putExtra("longitude", longitude);
		activity.putExtra("tag", defaultName);
		startActivityForResult(activity, PLACES_REQUEST_CODE);
	}

	/**
	 * Opens MapPage for one leg; its result is ignored in onActivityResult.
	 */
	public void showMap(int journeyLegId) {
		Intent activity = new Intent().setClass(this, MapPage.class);
		activity.putExtra("segmentType", "Leg");
		activity.putExtra("journeyLegId", journeyLegId);
		startActivityForResult(activity, MAP_REQUEST_CODE);
	}

	/**
	 * Entry-form returns always refresh, since a new leg or stop may have been saved. A Places
	 * change refreshes, then notifyDataSetChanged runs once more at the end.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case PLACES_REQUEST_CODE:
			if (resultCode == Places.CHANGES_MADE_RESULT)
				refresh();
			break;
		case JOURNEY_LEG_ENTRY_FORM_REQUEST_CODE:
		case JOURNEY_STOP_ENTRY_FORM_REQUEST_CODE:
			refresh();
			break;
		case UPGRADE_PROMPT_REQUEST_CODE:
			break;
		case MAP_REQUEST_CODE:
			// Nothing needs to happen when this returns
			break;
		}
		if (requestCode == PLACES_REQUEST_CODE 
				&& resultCode == Places.CHANGES_MADE_RESULT )
			_adapter.notifyDataSetChanged();
	}
	
	
	// TreeAdapter class - used to control the display of the tree
	private class TreeAdapter extends BaseAdapter {
		
	    /**
	     * Node levels, stored as NodeData type: root, month, journey, and then leg and stop, which
	     * are both leaves.
	     */
	    private static final int JOURNEY_DETAILS_ROOT_LEVEL = 0;
	    private static final int JOURNEY_DETAILS_MONTH_LEVEL = 1;
	    private static final int JOURNEY_DETAILS_JOURNEY_LEVEL = 2;
	    private static final int JOURNEY_DETAILS_JOURNEY_LEG_LEVEL = 3;
	    private static final int JOURNEY_DETAILS_JOURNEY_STOP_LEVEL = 4;

		/**
		 * _tree is replaced wholesale by initNodes; its root node is never shown as a row.
		 */
		Context _context = null;
		PreferencesAccessor _preferencesAccessor = null;
	    TreeNode<NodeData> _tree = null;
	    
	    /**
	     * Builds the tree at once, so getCount is valid as soon as the adapter is set on the list.
	     */
	    public TreeAdapter(Context context) {
	    	_context = context;
	    	_preferencesAccessor = new PreferencesAccessor(context);
	    	
	    	initNodes();
	    }

	    /**
	     * Looks up the persisted root node named "Journey Details", creating it and its tree
	     * record if it is absent, then builds the month level and reopens stored branches. The
	     * root's persistId is what opened month nodes are linked under in toggle.
	     */
	    public void initNodes() {
		    DatabaseAccessor dba = new DatabaseAccessor(_context);

	    	Map<String,String> attrs = new TreeMap<String,String>();
	    	attrs.put("name", "Journey Details");
	    	NodeData jd = new NodeData(attrs, JOURNEY_DETAILS_ROOT_LEVEL);

	    	Integer nodeId = dba.treeRootNode(jd.getAttr("name"));
	    	if (nodeId == null) {
	    		dba.setTransaction(true);
	    		nodeId = dba.addTreeNode(jd.getAttr("name"));
	    		dba.addTree(nodeId);
	    	}
	    	jd.setPersistId(nodeId);	    	
	    	_tree = new TreeNode<NodeData>(jd);
	    	addChildNodes(_tree, true, dba);		
	    	
	    	dba.close();
	    }
	    
	    /**
	     * Adds one child per row returned for this node's level: months for the root, journeys for
	     * a month, legs and stops for a journey. When updateExistingNode is true, children whose
	     * names match persisted child records get their persistId, are opened and are filled
	     * recursively, which restores the previous expansion.
	     */
	    public void addChildNodes(TreeNode<NodeData> node, boolean updateExistingNode,
		    DatabaseAccessor dba) {
	    	ArrayList<Map<String,String>> items = null;
	    
	    	String nodeName = node.getData().getAttr("name");

    	    switch (node.getData().type()) {
    	    case JOURNEY_DETAILS_ROOT_LEVEL:
    	    	// Add the month nodes
    	    	items = dba.getJourneyMonths();
    	    	break;
    	    case JOURNEY_DETAILS_MONTH_LEVEL:
    			items = dba.getMonthJourneys(nodeName);
    			break;
		    case JOURNEY_DETAILS_JOURNEY_LEVEL:
    			items = dba.getJourneyParts(
    					nodeName.replaceAll("journey_", ""));
    			break;	        	
		    default:
		    	// Journey legs and stops have no child nodes
		    	return;
    	    }
	        
	        // The level check is repeated per item because a journey's children can be either legs
	        // or stops.
	        int nextNodeType = 0;
	        for (int itemIndex = 0; itemIndex < items.size(); ++itemIndex) {
		        Map<String,String> itemAttrs = items.get(itemIndex);
    		    switch (node.getData().type()) {
	    	    case JOURNEY_DETAILS_ROOT_LEVEL:
	    	    	nextNodeType = JOURNEY_DETAILS_MONTH_LEVEL;
	    	    	break;
	    	    case JOURNEY_DETAILS_MONTH_LEVEL:
	    	    	nextNodeType = JOURNEY_DETAILS_JOURNEY_LEVEL;
	    			break;    			
	    	    // An entry whose name contains "Leg" becomes a leg, and any other entry a stop. It
	    	    // gets predId or succId only when the entry directly beside it is of the same
	    	    // kind. Example: in leg, stop, leg, neither leg gets a link, so their merge and
	    	    // insert items stay disabled.
	    	    case JOURNEY_DETAILS_JOURNEY_LEVEL:	    	    	
	    	    	// Find any previous and next names in the array
	    	    	String prevName = null;
		            if (itemIndex > 0) {
		    	        Map<String,String> prevAttrs = items.get(itemIndex - 1);
		    	        prevName = prevAttrs.get("name");
		            }
		            String nextName = null;
		            if (itemIndex < items.size() - 1) {
		    	        Map<String,String> nextAttrs = items.get(itemIndex + 1);
		    	        nextName = nextAttrs.get("name");
		            }
	    	    	if (itemAttrs.get("name").indexOf("Leg") >= 0) {
	    	    		nextNodeType = JOURNEY_DETAILS_JOURNEY_LEG_LEVEL;    	    	    	
		    	        if (prevName != null && prevName.indexOf("Leg") >= 0) {
		    	    		// Add the predId for use in context menus
		    	        	itemAttrs.put("predId", items.get(itemIndex - 1).get("id"));
		    	        }
		    	        if (nextName != null && nextName.indexOf("Leg") >= 0) {
		    	    		// Add the succId for use in context menus
		    	        	itemAttrs.put("succId", items.get(itemIndex + 1).get("id"));
		    	        }
	    	    	}
	    	    	else {
	    	    		nextNodeType = JOURNEY_DETAILS_JOURNEY_STOP_LEVEL;
		    	        if (prevName != null && prevName.indexOf("Stop") >= 0) {
		    	    		// Add the predId for use in context menus
		    	        	itemAttrs.put("predId", items.get(itemIndex - 1).get("id"));
		    	        }
		    	        if (nextName != null && nextName.indexOf("Stop") >= 0) {
		    	    		// Add the succId for use in context menus
		    	        	itemAttrs.put("succId", items.get(itemIndex + 1).get("id"));	    	        	
		    	        }
	    	    	}
	    	    	break;
    		    }
	        	// New children start closed, since NodeData sets _open to false, so toggleOpen
	        	// below opens them.
	        	TreeNode<NodeData> newNode =
	        			new TreeNode<NodeData>(new NodeData(itemAttrs, nextNodeType));
	        	node.addChild(newNode);
	        }
	        
			// Reopen the child nodes that are stored as open
        	if (updateExistingNode) {
				List<TreeNode<NodeData>> children = node.getChildren();
				
				// Persisted children of this node as id and name pairs. A record exists only for
				// opened nodes, because toggle adds one on open and removes the branch on close.
				ArrayList<IntStringPair> nodes = dba.treeChildNodes(node.data.getPersistId());
				for (int i = 0; i < nodes.size(); ++i) {
					IntStringPair nodeNames = nodes.get(i);
					
					// Locate the corresponding node in children 
					// so that the persistId can be added.
					for (int j = 0; j < children.size(); ++j) {
		    	        NodeData c = children.get(j).getData();
		    	        String name = c.getAttr("name");
						// Matching is by name; a stored name with no current child is skipped.
						if (nodeNames.snd().equals(name)) {
							c.setPersistId(nodeNames.fst());
							
							// Open the child node and add the child current nodes
							c.toggleOpen();
							addChildNodes(children.get(j), true, dba);
							break;
						}
					}
				}
        	}
		}    
	    
	    /** Returns the number of visible nodes in the tree
	     */
	    public int getCount() {
	        // One less than the tree's node count, dropping the root; getView adds 1 back when
	        // mapping a row position to a tree position.
	        return _tree.nodeCount() - 1;
	    }
		
	    /**
	     * Both item and id are simply the position; getView looks nodes up by position itself.
	     */
	    public Object getItem( int i ) {
	        return i;
	    }
	    
	    public long getItemId( int i ) {
	        return i;
	    }
	    
	    /**
	     * Finds the node at this visible position and builds its row. Leg and stop rows store
	     * objType, objId, predId, succId, position and the node in the row's context-menu info for
	     * onCreateContextMenu and onContextItemSelected. Every row toggles open or closed on
	     * click.
	     */
	    public View getView( int position, View convertView, ViewGroup parent ) {
	    	// position is the position in the UI list visible at the time;
	    	// +1 skips the root node
	        TreeNode<NodeData> node = _tree.visit(position + 1, new TreeNode.NodePosition(0));	        

	        String objType = null;
	        View view;
	        boolean hasContext = true;
    	    switch (node.getData().type()) {
    	    case JOURNEY_DETAILS_MONTH_LEVEL:
    	    	hasContext = false;
    	        view = getMonthView(node.getData(), convertView);
    	        break;
		    case JOURNEY_DETAILS_JOURNEY_LEVEL:
		    	hasContext = false;
		        view = getJourneyView(node.getData(), convertView);
		        break;	       
		    case JOURNEY_DETAILS_JOURNEY_LEG_LEVEL:
		    	objType = "Leg";
		        view = getJourneyLegView(
		        		node.getData(), node.getData().isOpen(), 
		        		position, convertView);
		        break;	       
		    case JOURNEY_DETAILS_JOURNEY_STOP_LEVEL:
		    	objType = "Stop";
		        view = getJourneyStopView(
		        		node.getData(), node.getData().isOpen(), 
		        		position, convertView);
		        break;	       
	        default:
	        	// Not a displayable row
	        	return null;
	        }

    	    // Properties can only be added to FrameLayoutContextMenuInfo views
    	    if (hasContext) {
		        FrameLayoutWithContext v = (FrameLayoutWithContext) view;
		        FrameLayoutWithContext.FrameLayoutContextMenuInfo info =
		        		(FrameLayoutWithContext.FrameLayoutContextMenuInfo)v.getContextMenuInfo();
		        info.properties().set("objType", objType);
		        info.properties().set("objId",
		        		Integer.parseInt(node.getData().getAttr("id")));
		        // Absent links are explicitly unset because a reused row view may still hold
		        // another node's values.
		        if (node.getData().hasAttr("predId"))
		        	info.properties().set("predId",
		        			Integer.parseInt(node.getData().getAttr("predId")));
		        else
		        	info.properties().unset("predId");
		        if (node.getData().hasAttr("succId"))
		        	info.properties().set("succId",
		        			Integer.parseInt(node.getData().getAttr("succId")));
		        else
		        	info.properties().unset("succId");
		        info.properties().set("position", position);
		        info.properties().set("node", node);
		        registerForContextMenu(view);
    	    }
	        view.setOnClickListener(new ClickListener(position, node));
    	    
	        return view;
	    }
	    
	    public void setText( int id, View parent, String text ) {
	    	TextView textView = (TextView)parent.findViewById(id);
	    	textView.setText(text);
	    }
	    
	    /**
	     * Rounds a seconds count to the nearest minute by adding 30 before dividing. Example: 3725
	     * becomes 3755, so h = 1 and m = 155 / 60 = 2, giving "1h 2min" in long form and "1h2min"
	     * in short form; 89 becomes 119, giving "1min".
	     */
	    public String timeDiffText(int timeDiff, boolean longFormat) {
	    	DecimalFormat hourFormat = new DecimalFormat( "0" );
	    	DecimalFormat minuteFormat = new DecimalFormat( "0" );
	    	int diff = timeDiff + 30;
	    	int h = diff / 3600;
	    	int m = (diff % 3600) / 60;
		    
	    	return  ((h > 0) ? 
	    			hourFormat.format(h) + "h" + (longFormat ? " " : "") + minuteFormat.format(m) : 
	    			hourFormat.format(m)) + "min";
	    }
	    
	    public void setTimeDiffText(int id, View parent, int timeDiff) {
	    	TextView textView = (TextView)parent.findViewById(id);
	    	
	    	textView.setText(timeDiffText(timeDiff, true));
	    }
	    
	    public void setLatLongText(int id, View parent, double latLongCoord, boolean isLatitude) {
	    	TextView textView = (TextView)parent.findViewById(id);
	    	
	    	textView.setText(Nav.formatLatLong(latLongCoord, isLatitude));
	    }
	    
	    /**
	     * Prefers a saved place name at these coordinates, falling back to the node's prefix +
	     * "Tag" attribute such as "startTag". With neither present, the text view is hidden.
	     */
	    public void setTagText(double lat, double lng, String prefix, NodeData nodeData,
	    		int textViewId, View parentView, PlaceHelper ph) {
	    	String name = ph.placeName(lat, lng);
	    	if (name == null)
	    		name = nodeData.getAttr(prefix + "Tag");
	    	TextView textView = (TextView)parentView.findViewById(textViewId);
	    	if (name != null && name.length() > 0 )
	    		textView.setText( name );
	    	else
	    		textView.setVisibility(View.GONE);	// Hide if no text to display
	    		
	    }
	    
	    /**
	     * Saves an edit box's text to both the node and the database row for this object. Empty
	     * text is stored as null.
	     */
	    public class EditListener implements View.OnKeyListener {
	    	private String _name;
	    	private NodeData _nodeData;
	    	private String _objectIdName;
	    	private int _objectId;
	    	private String _table;
	    	
			public EditListener(
					String name, NodeData nodeData, String objectIdName, String objectId, String table) {
				_name = name;
		    	_nodeData = nodeData;
		    	_objectIdName = objectIdName;
		    	// objectId arrives as the node's "id" string and is parsed once, when the row is
		    	// bound.
		    	_objectId = Integer.parseInt(objectId);
		    	_table = table;
			};	    	
	    	
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN saves once per Enter press rather than again on key
				// up; other keys return false so the edit box handles them normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					EditText editText = (EditText)v;
					String value = editText.getText().toString();
					if (value.length() == 0)
						value = null;
					
					_nodeData.setAttr(_name, value);
					
					DatabaseAccessor dba = new DatabaseAccessor(_context);
					
					dba.setTransaction(true);
					dba.updateAttr(_name, value, _objectIdName, _objectId, _table);
					dba.close();
					
					// Hide the keyboard so that further clicks don't get
					// confused with being entered as text.
					UI.hideSoftKeyboard(editText, _context);
					
					return true;
				}
				return false;
			}
	    }
	    
	    /**
	     * Saves a spinner choice to the database and the node. "Unspecified" is written as null in
	     * the database, while the node keeps the text itself.
	     */
	    public class SelectListener implements AdapterView.OnItemSelectedListener {
	    	private String _name;
	    	private NodeData _nodeData;
	    	private String _objectIdName;
	    	private int _objectId;
	    	private String _table;
	    	private boolean _ignore;
	    	
			public SelectListener(
					String name, NodeData nodeData, String objectIdName, String objectId, String table) {
				_name = name;
		    	_nodeData = nodeData;
		    	_objectIdName = objectIdName;
		    	_objectId = Integer.parseInt(objectId);
		    	_table = table;
		    	// A Spinner reports its initial selection through onItemSelected when laid out, so
		    	// the first call only clears _ignore; this stops a row being drawn from rewriting
		    	// the stored value.
		    	_ignore = true;	// The first selection event is ignored
			};	    	

			public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
				
				if (!_ignore) { 	// Update only if not being ignored.
					String s = adapterView.getItemAtPosition(position).toString();
					
					DatabaseAccessor dba = new DatabaseAccessor(_context);
					
					dba.setTransaction(true);
					dba.updateAttr(_name, 
							(s.equals("Unspecified") ? null : s),
							_objectIdName, _objectId, _table );
					dba.close();
					
					_nodeData.setAttr(_name,s);
				}
				else
					_ignore = false;
			}
	
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
	    }
	    
	    /**
	     * Works like SelectListener but for name and value pairs. The name is the chosen item and
	     * the value comes from the AttrPairArrayAdapter; both are written to the database and to
	     * the node as name + "Name" and name + "Value", and the rate text is redrawn as a distance
	     * rate (type 1) or time rate (type 2).
	     */
	    public class SelectPairListener implements AdapterView.OnItemSelectedListener {
	    	private String _name;
	    	private NodeData _nodeData;
	    	private String _objectIdName;
	    	private int _objectId;
	    	private String _table;
	    	private TextView _textView;
	    	private int _textViewType;
	    	private boolean _ignore;
	    	
			public SelectPairListener(
					String name, NodeData nodeData, String objectIdName, String objectId, String table, 
					TextView textView, int textViewType) {
				_name = name;
		    	_nodeData = nodeData;
		    	_objectIdName = objectIdName;
		    	_objectId = Integer.parseInt(objectId);
		    	_table = table;
		    	_textView = textView;
		    	_textViewType = textViewType;
		    	_ignore = true;	// The first selection event is ignored
			};	    	

			public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
				
				if (!_ignore) { 	// Update only if not being ignored.
					String s1 = adapterView.getItemAtPosition(position).toString();
					
					String s2 = null;
					// At position 0 no pair value is read, so s2 stays null.
					if (position > 0) {
						AttrPairArrayAdapter apaa = 
							(AttrPairArrayAdapter)adapterView.getAdapter();
						s2 = apaa.getSndString(position);
					}
					
					DatabaseAccessor dba = new DatabaseAccessor(_context);
					dba.setTransaction(true);
					dba.updateAttrPair(_name,
							(s1.equals("Unspecified") ? null : s1), s2, 
							_objectIdName, _objectId, _table );
					dba.close();
					
					_nodeData.setAttr(_name + "Name", s1);
					_nodeData.setAttr(_name + "Value", s2);
					
					if (_textViewType == 1)
						_textView.setText(UI.distanceRateText(s2, _preferencesAccessor));
					else if (_textViewType == 2)
						_textView.setText(UI.timeRateText(s2));
				}
				else
					_ignore = false;
			}
	
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
	    }
	    
	    /**
	     * Populates the spinner through UI.setAttrSpinner before attaching the listener, whose
	     * ignored first event absorbs the initial selection.
	     */
	    public void setSpinner(String name, NodeData nodeData, String prefix, View parent, 
	    		int selectId, String objectIdName, String objectId, String table) {
          Spinner select = (Spinner) parent.findViewById(selectId);
          select.setPrompt(null);
          UI.setAttrSpinner(
          		nodeData.getAttr(name), name, prefix, select, _context );
          select.setOnItemSelectedListener(
        		  new SelectListener(name, nodeData, objectIdName, objectId, table ));
	    }	    
	    
	    /**
	     * Same as setSpinner for a paired spinner and its rate text, reading the node's namePrefix
	     * + "Name" and namePrefix + "Value" attributes.
	     */
	    public void setPairSpinnerAndText(String namePrefix, NodeData nodeData, 
	    		String prefix, View parent, int selectId, int textViewId, int textViewType, 
	    		String objectIdName, String objectId, String table) {
          Spinner select = (Spinner) parent.findViewById(selectId);
          TextView text = (TextView) parent.findViewById(textViewId);
          select.setPrompt(null);
          UI.setAttrPairSpinnerAndText(
          		nodeData.getAttr(namePrefix + "Name"), nodeData.getAttr(namePrefix + "Value"), 
          		namePrefix, prefix, 
          		select, text, textViewType, _preferencesAccessor, _context);
          select.setOnItemSelectedListener(new SelectPairListener(
        		  namePrefix, nodeData, objectIdName, objectId, table, (TextView) parent.findViewById(textViewId), textViewType));
	    }
	    
	    /**
	     * Text is saved only when Enter is pressed; text typed without pressing Enter is not
	     * written.
	     */
	    public void setEdit(String name, NodeData nodeData, String prefix, View parent, 
	    		int editId, String objectIdName, String objectId, String table) {		  
          EditText edit = (EditText) parent.findViewById(editId);
          edit.setText( nodeData.getAttr(name) );
          edit.setOnKeyListener(new EditListener(
        		  name, nodeData, objectIdName, objectId, table ));
	    }
	    
	    /**
	     * Reuses the recycled view only when its id equals viewRes, otherwise inflates layoutRes.
	     * The label goes into a child with id R.id.label, or into the view itself when there is
	     * none, in which case the view must be a TextView.
	     */
	    public View getItemView(String label, int layoutRes, int viewRes, 
			    View v) {
			if( null == v || v.getId() != viewRes ) {
			    LayoutInflater inflater = getLayoutInflater();
			    v = inflater.inflate(layoutRes, null);
			}
			TextView tv = (TextView) v.findViewById(R.id.label);
			if( null != tv )
			    tv.setText(label);
			else
			    ((TextView) v).setText(label);
			return v;
	    }
	    
	    /**
	     * Row text is the month name followed by the year attribute.
	     */
	    public View getMonthView( NodeData node, View v ) {
	    	String text = DateNames.monthName(
	    			Integer.parseInt(node.getAttr("month")), false) +
	    		" " + node.getAttr("year");
	    	return getItemView(text, R.layout.journey_month, R.id.journeyMonthLayout, v);
	    }
	    
	    /**
	     * startDateTime is stored in seconds and multiplied by 1000 for Date; the row shows the
	     * short day name, short date, and start and end times.
	     */
	    public View getJourneyView( NodeData node, View v ) {
	    	Date startDateTime = new Date(Long.parseLong(
	    			node.getAttr("startDateTime")) * 1000);
	    	String text = DateNames.dayName(
	    			Integer.parseInt(node.getAttr("dayName")), true) + 			
	    				" " + DateFormat.getDateInstance(DateFormat.SHORT).
	    				format(startDateTime) + " (" +
	    				node.getAttr("startTime") + " - " +
	    				node.getAttr("endTime") + ")";
	    	return getItemView(text, R.layout.journey, R.id.journeyLayout, v);
	    }
	    
	    /**
	     * A closed leg shows one summary line of times, distance and units. An open leg inflates
	     * the full form and fills times, coordinates, odometers, place names, time taken, distance
	     * and speed, binding its spinners and edit box to JourneyLegAttribute and
	     * JourneyLegAttributePair rows.
	     */
	    public View getJourneyLegView(NodeData node, boolean open, int position, View v) {
	    	if (!open) {
		    	String text = "Leg " + " " +
		    			node.getAttr("startTime") + "-" +
		    			node.getAttr("endTime") + ", " + 
		    			_distanceFormat.format(Float.parseFloat(
		    					node.getAttr("distance"))) + 
		    				_preferencesAccessor.getDistanceUnits(true);
		    	return getItemView(text, R.layout.journey_leg_closed, R.id.journeyLegClosedLayout, v);
	    	}
	    	
			String id = node.getAttr("id");

	        boolean createNew = (v == null || v.getId() != R.layout.journey_leg);
		    LayoutInflater inflater = getLayoutInflater();		  

		    if (createNew)
	          v = inflater.inflate(R.layout.journey_leg, null);

		    // Set the text in all views for the row
	        setText( R.id.journeyLegStartTimeText, v, node.getAttr("startTime") );
	        // The accessor and PlaceHelper are opened only for the two place-name lookups and
	        // closed right after them.
	        DatabaseAccessor dba = new DatabaseAccessor(_context);
	        PlaceHelper ph = new PlaceHelper(dba);
	        Double lat = Double.parseDouble(node.getAttr("startLat"));
	        setLatLongText( R.id.journeyLegStartLatText, v, lat, true );
	        Double lng = Double.parseDouble(node.getAttr("startLong"));
	        setLatLongText( R.id.journeyLegStartLongText, v, lng, false );
	        setText( R.id.journeyLegStartOdometer, v, node.getAttr("startOdometer"));
	        setTagText(lat, lng, "start", node, R.id.journeyLegStartTagText, v, ph);
	        setText( R.id.journeyLegEndTimeText, v, node.getAttr("endTime") );
	        lat = Double.parseDouble(node.getAttr("endLat"));
	        setLatLongText( R.id.journeyLegEndLatText, v, lat, true );
	        lng = Double.parseDouble(node.getAttr("endLong"));
	        setLatLongText( R.id.journeyLegEndLongText, v, lng, false );
	        setText( R.id.journeyLegEndOdometer, v, node.getAttr("endOdometer"));
	        setTagText(lat, lng, "end", node, R.id.journeyLegEndTagText, v, ph);
	        ph.close();
	        dba.close();
	        // Time taken is endDateTime minus startDateTime in seconds, formatted by timeDiffText.
	        setTimeDiffText( R.id.journeyLegTimeTakenText, v, 
	        		Integer.parseInt(node.getAttr("endDateTime")) - 
	        		Integer.parseInt(node.getAttr("startDateTime")));
	        setText( R.id.journeyLegDistanceText, v, 
	        				_distanceFormat.format(Float.parseFloat(node.getAttr("distance"))) + 
	        					" " + _preferencesAccessor.getDistanceUnits(true));
	        String speedDistanceUnits = Units.speedUnit(_preferencesAccessor.getDistanceUnits(false));
	        setText( R.id.journeyLegAverageSpeedText, v, 
	        				node.getAttr("averageSpeed") + " " + speedDistanceUnits);
	        setSpinner("type", node, "journey leg", v, R.id.journeyLegTypeSelect, 
	        		"journeyLegId", id, "JourneyLegAttribute");
	        setSpinner("use", node, "journey leg", v, R.id.journeyLegUseSelect, 
	        		"journeyLegId", id, "JourneyLegAttribute");
	        setEdit("description", node, "journey leg", v, 
	        		R.id.journeyLegDescriptionEdit,
	        		"journeyLegId", id, "JourneyLegAttribute" );
	        setPairSpinnerAndText("distanceRate", node, "journey leg", v, 
	        		R.id.journeyLegDistanceRateSelect, R.id.journeyLegDistanceRateText, 1,
	        		"journeyLegId", id, "JourneyLegAttributePair" );
	        // The time rate row is hidden when the disableLegTimeRateFields preference is set.
	        if( !_preferencesAccessor.getBoolean("disableLegTimeRateFields") )
	        setPairSpinnerAndText("timeRate", node, "journey leg", v, 
	        		R.id.journeyLegTimeRateSelect, R.id.journeyLegTimeRateText, 2,
	        		"journeyLegId", id, "JourneyLegAttributePair" );
	        else
	        	v.findViewById(R.id.timeRateRow).setVisibility(View.GONE);
	        
	        // Register handlers so that button presses can be responded to
	        v.findViewById(R.id.addStartButton).setOnClickListener(
	        		new AddPlaceListener(Double.parseDouble(
	        				node.getAttr("startLat")), 
	        				Double.parseDouble(node.getAttr("startLong")),
	        				node.getAttr("startTag")));
	        v.findViewById(R.id.addEndButton).setOnClickListener(
	        		new AddPlaceListener(Double.parseDouble(
	        				node.getAttr("endLat")), 
	        				Double.parseDouble(node.getAttr("endLong")),
	        				node.getAttr("endTag")));
	        v.findViewById(R.id.showMapButton).setOnClickListener(
	        		new ShowMapListener(Integer.parseInt(id)));
	    	return v;

	    }
	    
	    /**
	     * Stop rows follow the leg pattern. duration is computed before the branch because both
	     * the summary and the open form show it, and only the start place name is looked up.
	     */
	    public View getJourneyStopView(NodeData node, boolean open, int position, View v) {
	    	int duration = Integer.parseInt(node.getAttr("endDateTime")) - 
	    	        		Integer.parseInt(node.getAttr("startDateTime"));
	    	if (!open) {
		    	String text  = "Stop " +
		    			node.getAttr("startTime") + "-" +
		    			node.getAttr("endTime") + ", " + 
	    				timeDiffText(duration, true);
		    	return getItemView(text, R.layout.journey_stop_closed, R.id.journeyStopClosedLayout, v);
	    	}
	    	
			String id = node.getAttr("id");

	        boolean createNew = (v == null || v.getId() != R.layout.journey_stop);
		    LayoutInflater inflater = getLayoutInflater();		  

		    if (createNew)
	          v = inflater.inflate(R.layout.journey_stop, null);

		    // Set the text in all views for the row
	        setText( R.id.journeyStopStartTimeText, v, node.getAttr("startTime") );
	        DatabaseAccessor dba = new DatabaseAccessor(_context);
	        PlaceHelper ph = new PlaceHelper(dba);
	        Double lat = Double.parseDouble(node.getAttr("startLat"));
	        setLatLongText( R.id.journeyStopStartLatText, v, lat, true );
	        Double lng = Double.parseDouble(node.getAttr("startLong"));
	        setLatLongText( R.id.journeyStopStartLongText, v, lng, false );
	        setText( R.id.journeyStopStartOdometer, v, node.getAttr("startOdometer"));
	        setTagText(lat, lng, "start", node, R.id.journeyStopStartTagText, v, ph);	        
	        ph.close();
	        dba.close();
	        setText( R.id.journeyStopEndTimeText, v, node.getAttr("endTime") );
	        setTimeDiffText( R.id.journeyStopTimeStoppedText, v, duration);
	        setSpinner("type", node, "journey stop", v, R.id.journeyStopTypeSelect, 
	        		"journeyStopId", id, "JourneyStopAttribute");
	        setEdit("description", node, "journey stop", v, 
	        		R.id.journeyStopDescriptionEdit,
	        		"journeyStopId", id, "JourneyStopAttribute" );
	        setPairSpinnerAndText("timeRate", node, "journey stop", v, 
	        		R.id.journeyStopTimeRateSelect, R.id.journeyStopTimeRateText, 2,
	        		"journeyStopId", id, "JourneyStopAttributePair" );

	        return v;

	    }
	    
	    /**
	     * Opening persists a tree-node record linked to the parent's persistId and adds the node's
	     * children without reopening deeper levels. Closing removes the persisted branch and the
	     * in-memory children. The open flag flips only after either path, and then the list
	     * redraws.
	     */
	    public void toggle(int position, TreeNode<NodeData> node) {

	    	DatabaseAccessor dba = new DatabaseAccessor(_context);
		    dba.setTransaction(true);

			boolean refreshRequired = true;
	    	// Only nodes under an open parent are visible, and an open parent has a persistId, set
	    	// in initNodes, when restored, or when opened.
	    	TreeNode<NodeData> parentNode = _tree.parent(node);
	    	if( !node.data.isOpen() ) {
	    		if( node.data.type() == JOURNEY_DETAILS_JOURNEY_LEG_LEVEL ) {
	    			Log.i("PhoneTrack", node.data._attrs.values().toString());
	    		}
	        	// Create new tree entry to the branch as it is being opened
	        	int nodeId = dba.addTreeNode(node.data.getAttr("name"));
	        	node.data.setPersistId(nodeId);
	        	dba.addAssoc("parentNodeId", parentNode.data.getPersistId(),
	        			"childNodeId", nodeId, "TreeParentChildNode");
	        	addChildNodes(node, false, dba);
	            refreshRequired = true;
	        }
	        else {
	        	// Remove tree entries for the branch as it is being closed
	        	dba.removeTreeBranch(node.data.getPersistId(), parentNode.data.getPersistId());
	            node.removeChildren();
	            refreshRequired = false;
	        }
	        node.data.toggleOpen();

		    dba.close();
	        
	        notifyDataSetChanged();	        
	        // The two setSelection calls in a row make the list reposition after an expansion;
	        // collapsing skips them.
	        if( refreshRequired ) {	// Shift the views so that the first item stays at the same position
		        _treeView.setSelection(position + 1);
		        _treeView.setSelection(position);
	        }
	    }
	    
	    /**
	     * Row clicks toggle the node and position captured when the row was bound.
	     */
	    private class ClickListener implements View.OnClickListener {
	        private int _position;
	        TreeNode<NodeData> _node;
	
	        ClickListener(int position, TreeNode<NodeData> node) {
	            _position = position;
	            _node = node;
	        }
	        
	        public void onClick(View v) {
	    		v.invalidate();
	            TreeAdapter.this.toggle(_position, _node);
	        }
	    }
	    
	    /**
	     * Opens the map for the leg whose id was captured when the row was bound.
	     */
	    private class ShowMapListener implements View.OnClickListener {
	        int _journeyLegId;
	
	        ShowMapListener(int journeyLegId) {
	            _journeyLegId = journeyLegId;
	        }
	        
	        public void onClick(View v) {
	        	showMap(_journeyLegId);
	        }
	    }
	    
	    /**
	     * Holds the coordinates and suggested name captured at bind time for addPlace.
	     */
	    private class AddPlaceListener implements View.OnClickListener {
	        double _lat, _lon;
	        String _tag;
	
	        AddPlaceListener(double lat, double lon, String tag) {
	            _lat = lat;
	            _lon = lon;
	            _tag = tag;
	        }
	        
	        public void onClick(View v) {
	        	addPlace(_lat, _lon, _tag);
	        }
	    }
	    
	    /**
	     * Per-node state: row attributes from the database, the level type, the open flag, and the
	     * id of the persisted tree-node record, which stays -1 until the node is stored or
	     * matched.
	     */
	    private class NodeData {
	        Map<String,String> _attrs;
	        int _type;
	        boolean _open;
	        int _persistId;
	        
		    public NodeData(Map<String,String> attrs, int type) {
		    	_attrs = attrs;
		    	_type = type;
		    	_open = false;
		    	_persistId = -1;
	        }	    	
	        
		    public boolean hasAttr(String name) {
		    	return _attrs.containsKey(name);
	        }
		    
		    public String getAttr(String name) {
		    	return _attrs.get(name);
	        }
		    
		    public void setAttr(String name, String value) {
		    	_attrs.put(name, value);
			}
		    
		    public int type() {
		    	return _type;
	        }
		    
		    public boolean isOpen() {
		    	return _open;
	        }
		    
		    public void toggleOpen() {
		    	_open = !_open;
	        }
		    
		    public int getPersistId() {
		    	return _persistId;
	        }
		    
		    public void setPersistId(int persistId) {
		    	_persistId = persistId;
	        }		    

	    }        
		
	};

}

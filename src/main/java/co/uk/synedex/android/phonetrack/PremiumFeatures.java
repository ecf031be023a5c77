package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
* Contains the implementation of the PremiumFeatures activity, which is
* a UI component that lists the premium features, shows whether each one
* is enabled and provides access to the upgrade page.
*/
public class PremiumFeatures extends AppCompatActivity {
	
	// Constants
	final public static int NO_CHANGES_RESULT = 2;
	/**
	 * Result codes for the caller; _result defaults to 0 and is only restored from saved state
	 * here.
	 */
	final public static int CHANGES_MADE_RESULT = 3;
	
	// Members	
	protected FeatureListAdapter _adapter;
	protected ListView _listView;
	protected ArrayList<Integer> _extendedFeatureIds;
	protected int _result;
	
	/** Render the given activity. */
    @Override public void onCreate(Bundle savedInstanceState) {

		// Let the parent class take care of business.
		super.onCreate(savedInstanceState);		
		
		// Initialise instance variables
		_extendedFeatureIds = new ArrayList<Integer>();
		
		// Initialise the activity's state.
		if(savedInstanceState != null){
		
			// Extract the view state.
			_result = savedInstanceState.getInt("result");
						
			// Extract the extended feature ids from the saved instance state.
			int[] savedIds = savedInstanceState.getIntArray("extendedFeatureIds");
			// Assumes the array was saved by onSaveInstanceState; a bundle without it would fail
			// here.
			for(int i=0;i < savedIds.length;i++){
				_extendedFeatureIds.add(savedIds[i]);
			}
		}

		// Initialise the activity's UI components.
		initLayout(this.getIntent());

		// Set the result.
		this.setResult(_result);
	}
		
	/** Save the activity's state. */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
		
		// Save the instance state.
		savedInstanceState.putInt("result", _result);
		
		// Save the extended feature list.
		int[] extendedFeatureIds = new int[_extendedFeatureIds.size()];
		for(int i=0;i < _extendedFeatureIds.size();i++){
			extendedFeatureIds[i] = _extendedFeatureIds.get(i);
		}
		// The list is copied into an int array because the bundle stores primitive arrays.
		savedInstanceState.putIntArray("extendedFeatureIds", extendedFeatureIds);
		
		// Call the parent class implementation.
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/** Called when the activity is no longer visible to the user. */
	@Override public void onPause(){   	 
		 // Call the parent class implementation.
		super.onPause();
	}
	
	/** Called before the activity is destroyed. */
	@Override public void onDestroy(){
			 
		 // Call the parent class implementation.
		super.onDestroy();
	}
	
	/** A convenience method for setting the onClickListener for a view. */
    public void setListener(int id, View.OnClickListener listener){
		View b = findViewById(id);
		b.setOnClickListener(listener);
	}
		
	/** Initialise the activity's view component. */
	protected void initLayout(Intent intent){

		// Initialise the component from the layout resource.
		this.setContentView(R.layout.premium_features);
		
		// Get a handle to the feature list view.
		this._listView =  (ListView) this.findViewById(R.id.PremiumFeatureListView);
		
		// Intialise the adapter.
		_adapter = new FeatureListAdapter(this);
		
		// Set the adapter.
		_listView.setAdapter(_adapter);	
				
		// Add the listener for title text.
		View titleText = findViewById(R.id.DescriptionTitleText);
		titleText.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				
				// Toggle the sort state.
				_adapter.toggleSortState(view);
			}	
		});
			
		// Initialise the "upgrade or refresh" button.
		Button upgradeOrRefreshButton = (Button) findViewById(R.id.UpgradeOrRefreshButton);
		upgradeOrRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				
				// Open the upgrade page.
				openUpgradePage();
			}				
		});
	}
	
	/** Toggle the display state of an item in the list. */
	protected void toggleDisplayState(int position, int featureId){
	
		// Determine if the feature is currently extended.
		int index = BinarySearch.lookUp(featureId, _extendedFeatureIds);
		// -1 means the id is absent, so the click expands it; otherwise the click collapses it.
		if(index == -1){
			
			// Add the feature to the extended feature list.
			_extendedFeatureIds.add(-Collections.binarySearch(_extendedFeatureIds, featureId) - 1, featureId);	
		}
		else{
			_extendedFeatureIds.remove(index);
		}

		// Notify the list view.
		_adapter.notifyDataSetChanged(false /* no content change */);
	
		// Set the selected position to the element that was clicked.
		_listView.setSelection(position);
	}
	
	/** Open the upgrade page. */
	protected void openUpgradePage(){
	
		// Open the upgrade page.
		Intent intent = new Intent().setClass(this, UpgradePage.class);
		// The action string is read by UpgradePage to pick its mode.
		intent.setAction("Subscribed");
		startActivity(intent);
	}
		
	/** This inner class toggles the display state of a list item. */
	protected class ClickListener implements View.OnClickListener {
	
		/**
		 * Each row gets its own listener holding the position and feature id taken when it was
		 * rendered.
		 */
		protected int _position;
		protected int _id;
			
		ClickListener(int position, int id){
			
			this._position = position;
			_id = id;
		}

		@Override public void onClick(View view) {
			toggleDisplayState(_position, _id);
		}
	}
		
	/** 
	* This inner class provides the adapter for the premium feature list.
	* 
	*/
	protected class FeatureListAdapter extends GeneralListAdapter {

		// Constants
		static protected final String ObjectType = "PremiumFeature";
		/**
		 * Names the records asset that the base adapter reads to fill the list.
		 */
		static protected final String RecordsAssetName = "premiumFeatures";	
		
		// Members (sort state: 1 = unsorted, 2 = ascending, otherwise descending)
		protected int _sortState = SORT_ASC;
		
		// Constructor
        public FeatureListAdapter(Context context) {
			super(context);
			
			// Starts sorted ascending by description.
			_sortState = SORT_ASC;
        }
				
		@Override protected int getSortState(int sortIndex){
			return _sortState;
		}
		
		@Override protected void setSortState(int sortIndex, int sortState){
			_sortState = sortState;
		}
		
		@Override protected String getOrderingTerm(){
			
			// Return an empty ordering term if the details are unsorted.
			if(_sortState == UNSORTED){
				// An empty term leaves the rows in the order the records asset returns them.
				return "";
			}			
		
			// States 2 and 3 give e.g. "order by description ASC" or "order by description DESC".
			return "order by description " + ((_sortState == SORT_ASC) ? "ASC" : "DESC");
		}
		
		// Display state: 1 = normal, 2 = extended.
		@Override protected int getDisplayState(ArrayList<String> values){
		
			// The first value column holds the numeric feature id; a non-numeric value throws.
			int id = Integer.parseInt(values.get(0));
			int index = BinarySearch.lookUp(id, _extendedFeatureIds);		
			// Expanded rows use display mode 2, which selects the extended layout with summary
			// text.
			return (index < 0) ? DISPLAY_NORMAL : DISPLAY_EXTENDED;
		}
		
		@Override protected GeneralListAdapter.ItemViewHolder initItemViewHolder(View view, int displayMode){
			
			ItemViewHolder holder = new ItemViewHolder();
			holder.descriptionText = (TextView) view.findViewById(R.id.DescriptionText);
			holder.crossImage = view.findViewById(R.id.CrossImage);
			holder.tickImage = view.findViewById(R.id.TickImage);
			
			if(displayMode == DISPLAY_EXTENDED){
				// Only the extended layout has a summary view, so the field stays null in normal
				// mode.
				holder.summaryText = (TextView) view.findViewById(R.id.SummaryText);
			}
			return holder;
		}
		
		@Override protected void renderItem(View view, GeneralListAdapter.ItemViewHolder abstractHolder, int position,  
												int displayMode, ArrayList<String> values){
			
			// Layout the view elements.
			ItemViewHolder holder = (ItemViewHolder) abstractHolder;
			int i = 0;
			// Columns are read in the fixed order id, feature name, description.
			int id = Integer.parseInt(values.get(i++));
			String featureName = values.get(i++);
			String description = values.get(i++);
			
			holder.descriptionText.setText(description);
			
			// Set summary text for extended view.
			if(displayMode == DISPLAY_EXTENDED){
				String summary;
				// Any feature other than MANUAL_ENTRY_EDIT gets the synchronisation summary.
				if(featureName.equalsIgnoreCase("MANUAL_ENTRY_EDIT")){
					summary = "Adds the facility to enter legs and stops manually as well as " +
						"a number of edit features such as delete and join.  " 
						+ "Ensures that no trips are missed and that there is a complete travel record.";
				}
				else{			
					summary = "Synchronises changes to places and tags between PhoneTrack " +
						"and your online SyneDex acccount.";
				}
				holder.summaryText.setText(summary);			
			}
			
			// Display a tick or a cross depending on whether or nor the feature is enabled.
			boolean hasFeature = FeatureSet.hasFeature(featureName, _context);
			// The tick and the cross are mutually exclusive, so exactly one of them is shown.
			holder.crossImage.setVisibility(hasFeature ? View.GONE : View.VISIBLE);
			holder.tickImage.setVisibility(hasFeature ? View.VISIBLE: View.GONE);
			
			// Listen for clicks.
			view.setOnClickListener(new ClickListener(position, id));
		}
		
		@Override protected int getItemLayoutId(int displayMode){
			return (displayMode == DISPLAY_NORMAL) ? 
				R.layout.normal_premium_feature_list_item : R.layout.extended_premium_feature_list_item;
		}
				
		// Persistence type abstract overrides
		@Override protected String getCountAssetName(){
			// A null count asset name lets the base adapter work without a separate count query.
			return null;
		}
		
		@Override protected String getObjectType(){
			return ObjectType;
		}
		
		@Override protected String getRecordsAssetName(){
			return RecordsAssetName;
		}
		
		// Inner class containing the holder for item view elements
		class ItemViewHolder extends GeneralListAdapter.ItemViewHolder {
			TextView descriptionText;
			View crossImage;
			View tickImage;
			TextView summaryText;
		}
	}
}

/*
 * Shows a tabbed page whose three tabs each host an entry-form activity, and remembers which tab
 * was selected. onCreate picks the starting tab index, then setTabs builds the tabs through addTab
 * and selects that index. Each later tab change goes through saveActiveTab, which updates the
 * field and the stored preference, and onSaveInstanceState copies the field into the bundle that
 * onCreate reads when the activity is recreated.
 */
package co.uk.synedex.android.phonetrack;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class AddRecordPage extends TabActivity {
	protected PreferencesAccessor _preferencesAccessor;
	/**
	 * Zero-based tab index in the order setTabs adds the tabs: 0 journey leg, 1 journey stop, 2
	 * expense.
	 */
	protected int _activeTab;
	protected TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_preferencesAccessor = new PreferencesAccessor(this);

		// A null bundle means a fresh start, so the stored preference is used, with 0 when it is
		// absent; on recreation the bundle value is used instead.
		if (savedInstanceState == null) {
			_activeTab = _preferencesAccessor.hasKey("addRecordActiveTab") ? _preferencesAccessor.getInteger("addRecordActiveTab") : 0;
		} else {
			_activeTab = savedInstanceState.getInt("activeTab");
		}

		this.setContentView(R.layout.add_record_page);
		setTabs();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			savedInstanceState.putInt("activeTab", _activeTab);
		}
	}
	

	private void setTabs() {
		// Set up tabs
		tabHost = getTabHost();

		addTab(1, "Journey Leg", R.drawable.journey_leg_mini_icon, JourneyLegEntryForm.class);
		addTab(2, "Journey Stop", R.drawable.journey_stop_mini_icon, JourneyStopEntryForm.class);
		addTab(3, "Expense", R.drawable.expenses_mini_icon, ExpenseEntryForm.class);

		// Set active tab
		tabHost.setCurrentTab(_activeTab);

		// Save tab when a new tab is selected
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The position is read from the host, not parsed from tabId, whose tags run tab_1
				// to tab_3. The listener is attached after setCurrentTab, so restoring the tab
				// writes nothing back.
				saveActiveTab(tabHost.getCurrentTab());
			}
		});
	}
	
	private void addTab(int number, String title, int iconResource, Class childActivity) {
		Intent intent = new Intent(this, childActivity);
		TabHost.TabSpec spec = tabHost.newTabSpec("tab_" + number);
        LayoutInflater inflater = LayoutInflater.from(this);
		View tabIndicator = inflater.inflate(R.layout.tab_indicator, getTabWidget(), false);
        ((TextView) tabIndicator.findViewById(R.id.title)).setText(title);
        ((ImageView) tabIndicator.findViewById(R.id.icon)).setImageResource(iconResource);
        spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}
	
	protected void saveActiveTab(int position) {
		_activeTab = position;
		SharedPreferences.Editor e = _preferencesAccessor.getEditor();
		e.putInt("addRecordActiveTab", position);
		e.commit();
	}
}

/*
 * Shows a tabbed screen of child activities: daily summary, journeys, and expenses. The expenses
 * tab appears only when the expense-management preference is unset or "Enabled". The selected tab
 * is restored from the instance bundle after a recreation and from a stored preference otherwise.
 * Each tab change writes the index back to both the field and the preferences, so the next launch
 * opens the same tab.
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

public class Travel extends TabActivity {

	protected TabHost                  tabHost; 
	/**
	 * Index of the selected tab. saveActiveTab keeps it current, and onSaveInstanceState stores it
	 * under "activeTab".
	 */
	protected int                      _activeTab;
	protected String				   _expenseManagement;
	protected PreferencesAccessor      _preferencesAccessor;

	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		_preferencesAccessor = new PreferencesAccessor(this);
		_expenseManagement = _preferencesAccessor.getString("expenseManagement");
		// A null bundle means a fresh start, so the stored preference is used, with 0 when the key
		// is absent. Otherwise the value comes from the key "activeTab" that onSaveInstanceState
		// wrote.
		if ( savedInstanceState == null )
		{
			if ( _preferencesAccessor.hasKey("travelActiveTab") )
			    _activeTab = _preferencesAccessor.getInteger("travelActiveTab");
			else
				_activeTab = 0;
		}
		else
		{
			_activeTab = savedInstanceState.getInt("activeTab");
		}
		// setTabs reads the tab host and the tab widget from this layout, so the layout must be
		// set first.
		setContentView(R.layout.travel);
		setTabs();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
	@Override
	public void onSaveInstanceState( Bundle bundle )
	{
		super.onSaveInstanceState( bundle );
		if  ( bundle != null )
			bundle.putInt( "activeTab", _activeTab );
	}

	/**
	 * Each tab is built the same way: an intent for the child activity, an indicator inflated from
	 * tab_indicator with its title and icon filled in, then addTab. The ids tab_0 to tab_2 follow
	 * the order in which the tabs are added.
	 */
	private void setTabs()
	{
		Class      c;
		String     s;
		Intent     i;
		TabHost.TabSpec ts;
		View       v,title,icon;
		LayoutInflater inflater;
		
	    this.tabHost = this.getTabHost(); 

	    c = DailyJourneySummary.class;
	    s = "Daily Summary";
        inflater = LayoutInflater.from(this);
  	    i = new Intent(this, c);
 	    ts = tabHost.newTabSpec("tab_"+0);
        v = inflater.inflate(R.layout.tab_indicator, getTabWidget(), false);
        title = v.findViewById(R.id.title);
        ((TextView) title).setText(s);
        icon  = v.findViewById(R.id.icon);
        ((ImageView) icon).setImageResource(R.drawable.report_mini_icon);
        ts.setIndicator(v);
        ts.setContent(i);
        this.tabHost.addTab(ts); 
	    
	    c = JourneyDetails.class;
	    s = "Journeys";
        inflater = LayoutInflater.from(this);
  	    i = new Intent(this, c);
 	    ts = tabHost.newTabSpec("tab_"+1);
        v = inflater.inflate(R.layout.tab_indicator, getTabWidget(), false);
        title = v.findViewById(R.id.title);
        ((TextView) title).setText(s);
        icon  = v.findViewById(R.id.icon);
        ((ImageView) icon).setImageResource(R.drawable.journey_leg_mini_icon);  
        ts.setIndicator(v);
        ts.setContent(i);
        this.tabHost.addTab(ts); 
        
	    // A null preference counts as enabled, so the expenses tab shows until the preference
	    // holds some other value.
	    if ((_expenseManagement == null) || _expenseManagement.equals("Enabled"))
	    {
	        c = ExpenseDetails.class;
	        s = "Expenses";
	        inflater = LayoutInflater.from(this);
	  	    i = new Intent(this, c);
	 	    ts = tabHost.newTabSpec("tab_"+2);
	        v = inflater.inflate(R.layout.tab_indicator, getTabWidget(), false);
	        title = v.findViewById(R.id.title);
	        ((TextView) title).setText(s);
	        icon  = v.findViewById(R.id.icon);
	        ((ImageView) icon).setImageResource(R.drawable.expenses_mini_icon);  
	        ts.setIndicator(v);
	        ts.setContent(i);
	        this.tabHost.addTab(ts); 
	    }
	    
	    // The current tab is set before the listener is attached, so restoring the initial tab
	    // does not trigger a save.
	    this.tabHost.setCurrentTab(_activeTab);
	    this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged( String tabId ) 
				{
					saveActiveTab(tabHost.getCurrentTab());
				}
			});
	}
	
	
	/**
	 * Stores the index in the field for onSaveInstanceState and commits it under
	 * "travelActiveTab", the key that onCreate reads on a fresh start.
	 */
	protected void saveActiveTab( int tabNum )
	{
	    _activeTab = tabNum;
	    SharedPreferences.Editor editor = _preferencesAccessor.getEditor();
	    editor.putInt("travelActiveTab",tabNum);
	    editor.commit();
	}
}

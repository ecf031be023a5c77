/*
 * Static helpers for screens: hiding the soft keyboard, walking up view parents, and choosing
 * spinner and gallery layouts by the configured text colour. Others fill attribute spinners,
 * format cost rates as text and check for empty input. The spinner helpers select the matching
 * value when the adapter has one, and otherwise append the value as a new last item and select it.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;

public class UI 
{
	
	/**
	 * Option codes for setAttrPairSpinnerAndText that choose which rate text to show; any other
	 * value leaves the text view unchanged.
	 */
	static public final int DISTANCE_RATE_TEXT = 1;
	static public final int TIME_RATE_TEXT     = 2;
	
	static public void hideSoftKeyboard( final EditText editText, final Context context )
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow( editText.getWindowToken(), 0 );
	}
		
	/**
	 * Climbs generationCount parents, so 0 returns startingPoint. A parent that is not a View
	 * causes a ClassCastException, and a null parent causes a NullPointerException on the next
	 * step.
	 */
	public static View getAncestorView( int generationCount, View startingPoint )
	{
		View currentView = startingPoint;
		
		for ( int i=0; i<generationCount; i++ )
		{
		    currentView = (View) currentView.getParent();
		}
    	
		return currentView;
	}
	
	/**
	 * The colour is compared ignoring case; any colour other than black, white or yellow falls
	 * back to the default simple_spinner_item.
	 */
	public static int getSpinnerItemId()
	{
		return  PhoneTrack.getTextColour().equalsIgnoreCase("black") 
				? R.layout.simple_spinner_item_black
		        : PhoneTrack.getTextColour().equalsIgnoreCase("white")
		          ? R.layout.simple_spinner_item_white
		          : PhoneTrack.getTextColour().equalsIgnoreCase("yellow")
				    ? R.layout.simple_spinner_item_yellow
				    : R.layout.simple_spinner_item;
	}
	
	/**
	 * select marks the value, and getSelection then gives its index or null. With no match and a
	 * non-null value, the value is appended and selected as the last item. With no match and a
	 * null value, the spinner keeps its default selection.
	 */
	static public void setAttrSpinner( String value, String attrTable, String attrColumn, Spinner _spinner, Context context )
    {
		AttrArrayAdapter adapter = new AttrArrayAdapter( attrTable, attrColumn, context );
		adapter.select(value);
		_spinner.setAdapter( adapter );
		Integer idx =  adapter.getSelection();
		if ( idx != null )
		{
			_spinner.setSelection( idx.intValue() );
		}
		else if ( value != null )
		{
			adapter.add(value);
			_spinner.setSelection( adapter.getCount()-1 );
		}
    }

    static public void setAttrPairSpinnerAndText( String value1, String value2
			                                    , String attrTable
			                                    , String attrColumn
			                                    , Spinner _spinner
			                                    , TextView _text
			                                    , int option
			                                    , PreferencesAccessor _preferencesAccessor
			                                    , Context context
			                                    )
    {
		// Follows the same pattern with pairs. On a match, a null value2 is taken from the
		// adapter's second string for that item and then formatted according to option. When an
		// unmatched pair is appended instead, the text view is not updated.
		AttrPairArrayAdapter adapter = new AttrPairArrayAdapter( attrTable, attrColumn, context );
		adapter.select(value1, value2);
		_spinner.setAdapter( adapter );
		Integer idx =  adapter.getSelection();
		if ( idx != null )
		{
			_spinner.setSelection( idx.intValue() );
			if ( value2 == null )
			     value2 = adapter.getSndString( idx );
			if ( option == DISTANCE_RATE_TEXT )
			     _text.setText( distanceRateText( value2, _preferencesAccessor ) );
			else if ( option == TIME_RATE_TEXT )
			     _text.setText( timeRateText( value2 ) );
		}
		else if ( ( value1 != null ) || ( value2 != null ) )
		{
			adapter.add( new AttrPair( value1, value2 ) );
			_spinner.setSelection( adapter.getCount()-1 );
		}
    }

	/**
	 * Within each colour set, 'L' picks the left-hand layout, 'M' and 'R' both pick the mid
	 * layout, and any other character picks the plain item layout. Unknown colours use the
	 * uncoloured set.
	 */
	static public int getGalleryItemId( char position )
	{
		return  PhoneTrack.getTextColour().equalsIgnoreCase("black") 
	            ? (  position == 'L'
	              ? R.layout.attr_slider_gallery_lhs_item_black
	              :	  position == 'M' 
		          ? R.layout.attr_slider_gallery_mid_item_black
		          : position == 'R' 
		            ? R.layout.attr_slider_gallery_mid_item_black
		            : R.layout.attr_slider_gallery_item_black
		        	  )
		    : PhoneTrack.getTextColour().equalsIgnoreCase("white")
		    ? ( position == 'L'
	            ? R.layout.attr_slider_gallery_lhs_item_white
	            : position == 'M' 
		        ? R.layout.attr_slider_gallery_mid_item_white
		        : position == 'R' 
		          ? R.layout.attr_slider_gallery_mid_item_white
		          : R.layout.attr_slider_gallery_item_white
		          )
		    : PhoneTrack.getTextColour().equalsIgnoreCase("yellow")
		    ? ( position == 'L'
	            ? R.layout.attr_slider_gallery_lhs_item_yellow
	            : position == 'M' 
		        ? R.layout.attr_slider_gallery_mid_item_yellow
		        : position == 'R' 
		          ? R.layout.attr_slider_gallery_mid_item_yellow
		          : R.layout.attr_slider_gallery_item_yellow
		          )
		    : ( position == 'L'
		        ? R.layout.attr_slider_gallery_lhs_item
		        : position == 'M' 
			      ? R.layout.attr_slider_gallery_mid_item
			      : position == 'R' 
			        ? R.layout.attr_slider_gallery_mid_item
			        : R.layout.attr_slider_gallery_item
			        );
	}

	/**
	 * Formats the rate with three decimals plus the currency symbol and the distance unit; "0.45"
	 * becomes symbol + "0.450/" + unit. A null rate gives an empty string, and text that is not a
	 * number throws NumberFormatException from parseFloat.
	 */
	static public String distanceRateText( String ratePerMetre, PreferencesAccessor _preferencesAccessor )
	{
		String result = "";
		DecimalFormat df = new DecimalFormat("0.000");
		if ( ratePerMetre != null )
		{
        	 result =   LocaleSpecific.getCurrencySymbol()
        		      + df.format(Float.parseFloat(ratePerMetre))
		              + "/"
		              + _preferencesAccessor.getDistanceUnits(false);
		}
		return result;
	}
    
	/**
	 * Formats the number as given, with three decimals and a fixed "/hour" suffix; a null input
	 * gives an empty string.
	 */
	static public String timeRateText( String ratePerSecond )
	{
    	String result = "";
		DecimalFormat df = new DecimalFormat("0.000");
		if ( ratePerSecond != null )
		{
 	       	 result =   LocaleSpecific.getCurrencySymbol()
		              + df.format(Float.parseFloat(ratePerSecond)) 
		              + "/hour";
		}
	    return result;
	}
	
	/**
	 * Any character, including whitespace, counts as content.
	 */
	public static boolean editTextIsEmpty( EditText editText )
	{
		return (editText.getText().length() == 0);
	}
	
}

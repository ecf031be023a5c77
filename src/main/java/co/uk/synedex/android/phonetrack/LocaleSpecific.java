package co.uk.synedex.android.phonetrack;

import android.content.Context;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Currency;
import java.util.Locale;

/**
 * Currency and number helpers for the default locale.
 */
public class LocaleSpecific
{
	/**
	 * The currency of the default locale, or null for a locale with no country or a country with
	 * no currency.
	 */
	private static Currency currency()
	{
		try
		{
			// Currency.getInstance(Locale) throws IllegalArgumentException when the locale's
			// country is not a supported ISO 3166 country, including a locale with no country at
			// all.
			return Currency.getInstance(Locale.getDefault());
		}
		catch (IllegalArgumentException e)
		{
			// No country in the locale
			return null;
		}
	}

	/**
	 * The currency symbol of the default locale, e.g. "£". A locale with no country, or a country
	 * with no currency, gives the generic currency sign "¤".
	 */
	public static String getCurrencySymbol()
	{
		Currency currency = currency();
		return (currency != null) ? currency.getSymbol() : "\u00a4";
	}

	/**
	 * The ISO 4217 code of the default locale's currency, e.g. "GBP". Where getCurrencySymbol
	 * gives "¤", this gives "XXX", the code for no currency.
	 */
	public static String getCurrencyCode()
	{
		Currency currency = currency();
		return (currency != null) ? currency.getCurrencyCode() : "XXX";
	}

	/**
	 * Units of a distance rate, e.g. "£/mile". Callers put the amount in at the '/'.
	 */
	public static String getDistanceRate(boolean abbreviation, PreferencesAccessor preferencesAccessor)
	{
		return getCurrencySymbol() + "/" + preferencesAccessor.getDistanceUnits(abbreviation);
	}

	/**
	 * Units of a time rate, e.g. "£/hour" ("£/h" abbreviated), as UI.timeRateText shows it.
	 */
	public static String getTimeRate(boolean abbreviation, Context context)
	{
		// Unlike the distance rate, the time unit is not read from preferences.
		return getCurrencySymbol() + "/" + (abbreviation ? "h" : "hour");
	}

	/**
	 * Parses a number written in the default locale. Surrounding white space is ignored. Returns
	 * null for null, empty or unparsable text, including text with trailing characters ("12abc").
	 */
	public static Float parseFloat(String text)
	{
		if (text == null)
		{
			return null;
		}
		// Trimming comes before the length check, so blank text gives null. Trailing spaces would
		// otherwise count as trailing characters.
		text = text.trim();
		if (text.length() == 0)
		{
			return null;
		}
		// The ParsePosition form reports failure through a null result and the index instead of
		// throwing. It stops at the first character it cannot use, so "12abc" ends at index 2 and
		// gives null.
		ParsePosition position = new ParsePosition(0);
		Number number = NumberFormat.getInstance().parse(text, position);
		if (number == null || position.getIndex() != text.length())
		{
			return null;
		}
		return number.floatValue();
	}
}

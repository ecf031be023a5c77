package co.uk.synedex.android.phonetrack;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time helpers.
 */
public class DateTime
{
	/**
	 * The current time in UTC as "yyyy-MM-dd HH:mm:ss", the form of every other timestamp in the
	 * database.
	 */
	public static String currentISO()
	{
		// Locale.US keeps the digits Western whatever the device language, and UTC makes the
		// string independent of the device's zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * True if the user has chosen the 24 hour clock.
	 */
	public static boolean is24HourFormat(Context context)
	{
		return android.text.format.DateFormat.is24HourFormat(context);
	}
}

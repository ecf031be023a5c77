// Stand-in for an in-app billing library built on a retired billing service that can no longer
// be had. Plain stand-in: nothing here bills.
package co.uk.synedex.android.phonetrack.InAppBilling.util;

/**
 * Thrown for text that is not valid Base64.
 */
public class Base64DecoderException extends Exception
{
	public Base64DecoderException(String message)
	{
		super(message);
	}
}

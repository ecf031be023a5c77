// Stand-in for an in-app billing library built on a retired billing service that can no longer
// be had. Plain stand-in: nothing here bills.
package co.uk.synedex.android.phonetrack.InAppBilling.util;

/**
 * Base64 decoding (standard alphabet) through the platform decoder.
 */
public class Base64
{
	public static byte[] decode(String text) throws Base64DecoderException
	{
		try
		{
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64DecoderException("Bad Base64: " + e.getMessage());
		}
	}
}

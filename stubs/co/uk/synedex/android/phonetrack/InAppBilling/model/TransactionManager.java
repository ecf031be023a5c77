// Stand-in for an in-app billing library built on a retired billing service that can no longer
// be had. Plain stand-in: nothing here bills.
package co.uk.synedex.android.phonetrack.InAppBilling.model;

import android.content.Context;

/**
 * Record of past purchases. There is no purchase history: haveRestoredTransactions answers false
 * unless a test has set it.
 */
public class TransactionManager
{
	private static boolean _restoredTransactions = false;

	public static boolean haveRestoredTransactions(Context context)
	{
		return _restoredTransactions;
	}

	/** For tests only; the app never calls it. */
	public static void setRestoredTransactions(boolean restoredTransactions)
	{
		_restoredTransactions = restoredTransactions;
	}
}

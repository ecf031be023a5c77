// Stand-in for an in-app billing library built on a retired billing service that can no longer
// be had. Plain stand-in: nothing here bills.
package co.uk.synedex.android.phonetrack.InAppBilling.model;

/**
 * A purchase transaction.
 */
public class Transaction
{
	/** State of a purchased item. */
	public enum PurchaseState
	{
		PURCHASED,
		CANCELLED,
		REFUNDED
	}
}

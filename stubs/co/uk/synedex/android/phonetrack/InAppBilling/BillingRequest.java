// Stand-in for an in-app billing library built on a retired billing service that can no longer
// be had. Plain stand-in: nothing here bills.
package co.uk.synedex.android.phonetrack.InAppBilling;

/**
 * A request to the billing service.
 */
public class BillingRequest
{
	/** Answer of the billing service to a request. */
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR
	}
}

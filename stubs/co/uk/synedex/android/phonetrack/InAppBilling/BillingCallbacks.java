// Stand-in for an in-app billing library built on a retired billing service that can no longer
// be had. Plain stand-in: nothing here bills.
package co.uk.synedex.android.phonetrack.InAppBilling;

/**
 * Receiver of billing events. The app only declares fields of this type.
 */
public interface BillingCallbacks
{
}

/*
 * Relays network connectivity broadcasts to a Callbacks object. activate registers a receiver on
 * the given context, and each broadcast calls onDisconnected when it reports no connectivity and
 * onConnected otherwise. This continues until deactivate unregisters the receiver.
 */
package co.uk.synedex.android.phonetrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class ConnectivityMonitor {
	private Callbacks _callbacks = null;
	private Context _context = null;
	private BroadcastReceiver _broadcastReceiver;

	public interface Callbacks {
		public void onConnected();
		public void onDisconnected();
	}
	
	public ConnectivityMonitor(Callbacks callbacks, Context context) {
		_callbacks = callbacks;
		_context = context;
		_broadcastReceiver = null;
	}
	
	public void activate() {
		// Each call makes and registers a new receiver, and only the latest one is kept for
		// deactivate to unregister.
		_broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// A broadcast without the no-connectivity extra counts as connected.
					boolean disconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					if (!disconnected) {
						if (_callbacks != null) _callbacks.onConnected();
					} else {
						if (_callbacks != null) _callbacks.onDisconnected();
					}
				}
			}
		};
		_context.registerReceiver(_broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	public void deactivate() {
		if (_broadcastReceiver != null) {
			_context.unregisterReceiver(_broadcastReceiver);
			_broadcastReceiver = null;
		}
	}
	
	
}

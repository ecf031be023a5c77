/*
 * Passes telephone call-state changes (ringing, off hook, idle) on to a Callbacks object. activate
 * registers a PhoneStateListener with the TelephonyManager for call-state events, and deactivate
 * unregisters it with LISTEN_NONE and drops the manager. Nothing is delivered until activate has
 * run.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneMonitor {
    public interface Callbacks {
        void onRinging();
        void onOffHook();
        void onIdle();
    }

    private Context _context = null;
    private Callbacks _callbacks = null;
    TelephonyManager _telephonyManager;
    PhoneStateListener _phoneStateListener;

    /**
     * Only stores its arguments; nothing is registered until activate is called.
     */
    public PhoneMonitor(Callbacks callbacks, Context context) {
        _callbacks = callbacks;
        _context = context;
        _telephonyManager = null;
        _phoneStateListener = null;
    }

    public void activate() {
        _telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        // If the telephony service is unavailable nothing is registered, and deactivate then does
        // nothing.
        if (_telephonyManager != null) {
            // monitor PHONE STATE
            _phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // With null callbacks every state change is ignored, and state values other
                    // than these three do nothing.
                    switch (state) {
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            if (_callbacks != null) _callbacks.onOffHook();
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            if (_callbacks != null) _callbacks.onRinging();
                            break;
                        case TelephonyManager.CALL_STATE_IDLE: {
                            if (_callbacks != null) _callbacks.onIdle();
                        }
                        break;
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }

            };
            _telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Does nothing if nothing was registered or deactivate already ran; clearing the manager lets
     * a later activate register a fresh listener.
     */
    public void deactivate() {
        if (_telephonyManager != null) {
            _telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
            _telephonyManager = null;
        }
    }
}

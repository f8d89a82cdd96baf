/*
 * Wraps register and unregister in an instance flag so each call happens only in the matching
 * state. This makes repeated calls from lifecycle methods harmless; the registration is always
 * with the given context.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A broadcast receiver that remembers whether it is registered, so registering or unregistering
 * it twice does no harm.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {

    /**
     * Tracks this instance only; it is not tied to a particular context, so callers must
     * unregister with the context they registered on.
     */
    private boolean registered = false;

    public void registerReceiver(Context context, IntentFilter filter) {
        if (!registered) {
            // The flag is set after the system call, so a failed registration leaves it false.
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public void unregisterReceiver(Context context) {
        if (registered) {
            // Skipped when not registered, which avoids the IllegalArgumentException Android
            // throws for an unknown receiver.
            context.unregisterReceiver(this);
            registered = false;
        }
    }
}

/*
 * Guards work posted to an Android Handler so that nothing runs once this wrapper is disposed or
 * its owner reports closed. post checks twice, when called and again when the handler reaches the
 * runnable, so work queued before a dispose also becomes a no-op. MirabexHttpUtils relies on this
 * to deliver callbacks from its background threads.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Posts work to a handler until it is disposed or its owner is closed.
 */
public class HandlerWrapper {

    private final Handler handler;
    private final ClosableEntity owner;
    /**
     * Volatile because dispose and the checks in post can run on different threads, for example a
     * background request thread and the handler's thread.
     */
    private volatile boolean disposed = false;

    /**
     * The context is not kept; only the handler and the optional owner are stored.
     */
    public HandlerWrapper(Context context, Handler handler, ClosableEntity owner) {
        this.handler = handler;
        this.owner = owner;
    }

    /**
     * Runs the runnable on the handler; it is dropped when the wrapper is disposed or the owner
     * closed, either at posting or when its turn comes.
     */
    public void post(final Runnable runnable) {
        if (!isActive()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Re-checked at run time because the wrapper may be disposed, or the owner closed,
                // between posting and execution; dispose removes nothing from the handler's queue.
                if (isActive()) {
                    runnable.run();
                }
            }
        });
    }

    public Handler getHandler() {
        return handler;
    }

    public void dispose() {
        disposed = true;
    }

    private boolean isActive() {
        // A null owner means only dispose can stop delivery.
        return !disposed && (owner == null || !owner.isClosed());
    }
}

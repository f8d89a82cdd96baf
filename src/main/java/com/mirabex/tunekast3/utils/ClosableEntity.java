/*
 * Lifecycle contract for long-lived parts of the app. HandlerWrapper polls isClosed so that work
 * posted for a disposed entity is dropped.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

/**
 * Something that is configured, initialized once and disposed when the app ends.
 */
public interface ClosableEntity {

    void configure(Context context, Object externalConfig);

    void initialize(Context context, int timeout);

    boolean isInitialized();

    void dispose();

    boolean isClosed();
}

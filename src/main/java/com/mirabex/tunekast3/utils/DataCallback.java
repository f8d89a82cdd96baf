/*
 * MirabexHttpUtils delivers exactly one of these per request through a HandlerWrapper, and keeps
 * timeouts apart from other failures.
 */
package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

/**
 * The outcome of a data request: the data, an error or a timeout.
 */
public interface DataCallback<T> {

    void onReady(T data);

    void onError(Exception exception);

    void onTimeout(SocketTimeoutException exception);
}

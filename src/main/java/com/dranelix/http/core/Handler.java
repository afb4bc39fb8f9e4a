/*
 * Callback for one request's outcome: result, failure or cancellation.
 */
package com.dranelix.http.core;

public interface Handler<T> {

    void completed(final T result);

    void failed(final Throwable ex);

    void cancelled();
}

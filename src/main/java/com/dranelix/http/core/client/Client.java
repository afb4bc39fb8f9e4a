/*
 * Declares a cloneable HTTP client contract with two execute methods, either of which returns a
 * Future of the response and takes a callback for completion, optionally aimed at an explicit
 * host.
 */
package com.dranelix.http.core.client;

import java.util.concurrent.Future;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;

public interface Client extends Cloneable {
    public static enum Type {SYNC, ASYNC}

    public Future<HttpResponse> execute(HttpUriRequest request, FutureCallback<HttpResponse> callback);

    public Future<HttpResponse> execute(HttpHost host, HttpUriRequest request, FutureCallback<HttpResponse> callback);
}

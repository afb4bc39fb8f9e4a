/*
 * Adapts an Apache non-blocking HTTP client to the Client interface, carrying a display name and
 * starting the wrapped client on first use. Requests go straight to the wrapped client, so
 * callbacks run on its I/O threads and results arrive later through the returned Future.
 */
package com.dranelix.http.core;

import com.dranelix.http.core.client.Client;

import java.util.concurrent.Future;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncClient implements Client {

    private static final Logger logger = LoggerFactory.getLogger(AsyncClient.class);

    private String name;
    private CloseableHttpAsyncClient client;

    public AsyncClient(CloseableHttpAsyncClient client) {
        this.client = client;
        this.name = client.getClass().getSimpleName();
    }

    public AsyncClient(CloseableHttpAsyncClient client, String name) {
        this.client = client;
        // A null name falls back to the wrapped client's class simple name.
        this.name = (null == name) ? client.getClass().getSimpleName() : name;
    }

    @Override
    public Future<HttpResponse> execute(HttpUriRequest req, FutureCallback<HttpResponse> callback) {
        // The client must be running before it accepts work, so it is started lazily here.
        if (!client.isRunning()) {
            client.start();
        }
        return client.execute(req, callback);
    }

    @Override
    public Future<HttpResponse> execute(HttpHost host, HttpUriRequest req, FutureCallback<HttpResponse> callback) {
        if (!client.isRunning()) {
            client.start();
        }
        return client.execute(host, req, callback);
    }

    public String getName() {
        return name;
    }
}

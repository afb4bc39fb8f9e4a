/*
 * Adapts a blocking Apache HTTP client to the Client interface by running each request in the
 * calling thread and wrapping the outcome in an already-finished Future. Because the Future is
 * completed before execute returns, the callback also fires before execute returns, which lets
 * callers read results right after the call.
 */
package com.dranelix.http.core;

import com.dranelix.http.core.client.Client;

import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.BasicFuture;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncClient implements Client {

    private static final Logger logger = LoggerFactory.getLogger(SyncClient.class);

    private String name;
    private CloseableHttpClient httpClient;

    public SyncClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
        this.name = httpClient.getClass().getSimpleName();
    }

    public SyncClient(CloseableHttpClient httpClient, String name) {
        this.httpClient = httpClient;
        // Unlike the one-argument constructor, this one stores a null name as it is.
        this.name = name;
    }

    @Override
    public Future<HttpResponse> execute(HttpUriRequest req, FutureCallback<HttpResponse> callback) {
        BasicFuture<HttpResponse> future = new BasicFuture<>(callback);
        try {
            // The response is passed on unbuffered and unclosed; the callback must consume its
            // entity to free the pooled connection.
            future.completed(httpClient.execute(req));
        } catch (Exception ex) {
            logger.error("Client execute error", ex);
            future.failed(ex);
        }
        return future;
    }

    @Override
    public Future<HttpResponse> execute(HttpHost target, HttpUriRequest request, FutureCallback<HttpResponse> callback) {
        BasicFuture<HttpResponse> future = new BasicFuture<>(callback);
        CloseableHttpResponse resp = null;
        try {
            resp = httpClient.execute(target, request);
            if (resp.getEntity() != null) {
                // Buffering copies the body into memory so it stays readable after the response is
                // closed in the finally block.
                resp.setEntity(new BufferedHttpEntity(resp.getEntity()));
            }
            future.completed(resp);
        } catch (Exception ex) {
            logger.error("Client execute error", ex);
            future.failed(ex);
        } finally {
            IOUtils.closeQuietly(resp);
        }
        return future;
    }

    public String getName() {
        return name;
    }
}

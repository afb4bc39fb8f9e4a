/*
 * Sends GET and POST requests through a client created at construction and turns each reply into
 * an Either, with the result on the left and an error on the right. execute maps the HTTP status
 * to a Handler call and then drains the entity. handle reads the body, checks the status field of
 * a JSON envelope and converts its data field to the requested type. handle reads its outcome
 * right after execute returns, which relies on the client running the callback in the calling
 * thread, as the blocking client created here does.
 */
package com.dranelix.http.core;

import com.dranelix.http.core.client.Client;
import com.dranelix.http.exception.HttpException;
import com.fasterxml.jackson.databind.JsonNode;
import com.ulopay.supports.lib.F;
import com.ulopay.supports.lib.Json;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Http {

    private static final Logger logger = LoggerFactory.getLogger(Http.class);

    private static final int SOCKET_TIMEOUT = 30 * 1000;
    private static final int CONNECT_TIMEOUT = 3 * 1000;
    /**
     * Used for every request built while no RequestConfig was given; a request's own config takes
     * the place of the client's default, so the client's default request timeouts are not used for
     * these requests.
     */
    private static RequestConfig DEFAULT_REQ_CONFIG = RequestConfig.custom()
            .setSocketTimeout(SOCKET_TIMEOUT)
            .setRedirectsEnabled(false) // forbid auto redirect
            .setAuthenticationEnabled(false)
            .setConnectTimeout(CONNECT_TIMEOUT).build();

    private Client client;
    private String url;
    private RequestConfig requestConfig;

    protected Http() {

    }

    Http(String url, RequestConfig requestConfig) {
        this.url = url;
        this.requestConfig = requestConfig;
        // This is always a blocking client, and handle depends on its callback firing before
        // execute returns.
        this.client = ClientFactory.create();
    }

    public static Builder custom() {
        return new Builder();
    }

    public static class Builder {

        private String url;
        private RequestConfig requestConfig;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder requestConfig(RequestConfig requestConfig) {
            this.requestConfig = requestConfig;
            return this;
        }

        public Http build() {
            return new Http(url, requestConfig);
        }
    }

    /**
     * 执行get请求并解析返回结果
     */
    public <T> F.Either<T, com.ulopay.supports.lib.Error> get(String url, Class<T> cls) {
        return handle(getRequest(url, Collections.EMPTY_MAP), cls);
    }

    public <T> F.Either<T, com.ulopay.supports.lib.Error> post(String url, JsonNode json, Class<T> cls) {
        return handle(postRequest(url, json), cls);
    }

    private <T> F.Either<T, com.ulopay.supports.lib.Error> handle(HttpUriRequest req, Class<T> cls) {
        // Collects the single outcome the callback reports; it is read only after execute returns.
        RespHandle<T> rh = new RespHandle<>();

        execute(req, new Handler<HttpEntity>() {
            @Override
            public void completed(HttpEntity entity) {
                try {
                    byte[] bs = EntityUtils.toByteArray(entity);
                    String bodyString = new String(bs, Consts.UTF_8);
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("respStr:%s", bodyString));
                    }
                    // isAssignableFrom also holds for Object and CharSequence, so those types
                    // receive the raw text too.
                    if (cls.isAssignableFrom(String.class)) {
                        rh.success((T) bodyString);
                        return;
                    }

                    JsonNode data = Json.parse(bodyString);

                    // The body is expected to be a JSON envelope with status, message, errors and
                    // data fields; a non-OK status wins over any data.
                    com.ulopay.supports.lib.Error error = validate(data);
                    JsonNode body = data.get("data");
                    if (null != error) {
                        rh.failed(error);
                    } else if (JsonNode.class == cls) {
                        if (null != body && !body.isNull()) {
                            rh.success((T) body);
                        } else {
                            // When the data field is absent or JSON null, callers asking for
                            // JsonNode receive the text node success instead of null.
                            rh.success((T) Json.toJson("success"));
                        }
                    } else if (Boolean.class == cls || boolean.class == cls) {
                        // Boolean callers only learn that the envelope status was OK; the data
                        // field is ignored.
                        rh.success((T) Boolean.TRUE);
                    } else if (cls.isAssignableFrom(Void.class)) {
                        rh.success((T) void.class);
                    } else {
                        // Any other type is bound from the data field.
                        rh.success(Json.fromJson(body, cls));
                    }
                } catch (IOException e) {
                    logger.error("handle complete entity error!", e);
                    rh.failed(com.ulopay.supports.lib.Error.EXPECTATION_FAILED);
                }
            }

            @Override
            public void failed(Throwable throwable) {
                // Non-200 replies arrive here as HttpException, keeping their status code and
                // reason phrase in the returned error.
                if (throwable instanceof HttpException) {
                    HttpException ex = (HttpException) throwable;
                    rh.failed(new com.ulopay.supports.lib.Error(ex.getStatus(), ex.getMessage()));
                } else {
                    rh.failed(com.ulopay.supports.lib.Error.EXPECTATION_FAILED);
                }
            }

            @Override
            public void cancelled() {
                logger.error("Execute cancelled!");
                rh.failed(new com.ulopay.supports.lib.Error(701, "REQUEST CANCELLED"));
            }
        });

        // An error wins even if a result was also recorded.
        if (rh.isFailed()) {
            return F.Either.Right(rh.error);
        }
        return F.Either.Left(rh.getTarget());
    }

    /**
     * Delivers only 200 responses to completed; any other status goes to failed with an
     * HttpException, and a request that could not be sent goes to failed with the client's
     * exception.
     */
    public void execute(HttpUriRequest req, Handler<HttpEntity> handler) {
        client.execute(req, new FutureCallback<HttpResponse>() {
            @Override
            public void completed(HttpResponse resp) {
                try {
                    int status = resp.getStatusLine().getStatusCode();

                    HttpEntity entity = resp.getEntity();

                    if (status == HttpStatus.SC_OK) {
                        handler.completed(entity);
                    } else {
                        logger.error(String.format("Request error,Resp status:%s,Reason:%s", status, resp.getStatusLine().getReasonPhrase()));
                        handler.failed(new HttpException(status, resp.getStatusLine().getReasonPhrase()));
                    }
                    // Draining the entity after the handler runs releases the pooled connection,
                    // so the handler must read the body before it returns.
                    EntityUtils.consume(entity);
                } catch (IOException ex) {
                    logger.error("Consume entity error!", ex);
                    handler.failed(ex);
                } catch (Exception e) {
                    logger.error("Execute error!", e);
                    handler.failed(e);
                }
            }

            @Override
            public void failed(Exception ex) {
                logger.error("Execute failed!", ex);
                handler.failed(ex);
            }

            @Override
            public void cancelled() {
                logger.error("Execute cancelled!");
                handler.cancelled();
            }
        });
    }


    HttpUriRequest getRequest(String url, Map<String, String> params) {
        RequestBuilder requestBuilder = RequestBuilder.get(validUrl(url))
                .setConfig(getRequestConfig());

        if (null != params) {
            // Each map entry becomes a query parameter; a null map adds none.
            params.keySet().forEach(key -> {
                requestBuilder.addParameter(key, params.get(key));
            });
        }
        return requestBuilder.build();
    }

    private RequestConfig getRequestConfig() {
        return (requestConfig == null) ? DEFAULT_REQ_CONFIG : requestConfig;
    }

    /**
     * Prefixes the builder's base url to blank or slash-leading paths and leaves other paths
     * untouched. With a base of host:8080, the path /users becomes host:8080/users, while a path
     * without a leading slash stays as written; a blank base leaves every path as given.
     */
    private String validUrl(String url) {
        if (StringUtils.isBlank(url)) {
            url = StringUtils.isBlank(this.url) ? url : this.url + url;
        } else if (url.length() > 0 && url.charAt(0) == '/') {
            url = StringUtils.isBlank(this.url) ? url : this.url + url;
        }
        return url;
    }

    HttpUriRequest postRequest(String url, JsonNode json) {
        RequestBuilder requestBuilder = RequestBuilder.post(validUrl(url))
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setConfig(getRequestConfig());

        if (null != json) {
            // The JSON is serialized as UTF-8 text to match the charset declared in the
            // Content-Type header.
            requestBuilder.setEntity(new StringEntity(Json.stringify(json), Consts.UTF_8));
        }
        return requestBuilder.build();
    }

    /**
     * 校验返回结果是否在正确
     */
    private com.ulopay.supports.lib.Error validate(JsonNode data) {
        // Compares the envelope status with Error.OK.code; any other value becomes an error
        // carrying the message text and the errors node.
        int status = data.get("status").asInt();
        if (status == com.ulopay.supports.lib.Error.OK.code) {
            return null;
        }
        return new com.ulopay.supports.lib.Error(status, data.get("message").asText(), data.get("errors"));
    }

    /**
     * Mutable holder for one request's outcome; isSuccess and isFailed only test for null, so a
     * null result counts as not successful.
     */
    static class RespHandle<T> {
        private T t;
        private com.ulopay.supports.lib.Error error;

        public boolean isSuccess() {return null != t;}

        public boolean isFailed() {return null != error;}

        public RespHandle() {
        }

        public RespHandle(T t) {
            this.t = t;
        }

        public RespHandle(com.ulopay.supports.lib.Error error) {
            this.error = error;
        }

        public RespHandle(T t, com.ulopay.supports.lib.Error error) {
            this.t = t;
            this.error = error;
        }

        public T getTarget() {
            return t;
        }

        public void success(T t) {
            this.t = t;
        }

        public com.ulopay.supports.lib.Error getError() {
            return error;
        }

        public void failed(com.ulopay.supports.lib.Error error) {
            this.error = error;
        }
    }
}

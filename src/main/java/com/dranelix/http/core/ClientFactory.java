/*
 * Builds the blocking and non-blocking Apache HTTP clients behind the Client interface from a flat
 * JSON config whose keys contain dots, such as http.timeout.connect. create picks the flavour,
 * resolves a display name and hands off to createClient or createNClient. Both build a TLS context
 * when none is given and register plain and TLS handling per scheme. They read timeouts and pool
 * limits with built-in fallbacks and attach keep-alive and connection reuse strategies taken from
 * the same config. A null config is replaced by defaultConfig before any key is read.
 */
package com.dranelix.http.core;

import com.dranelix.http.core.client.Client;
import com.fasterxml.jackson.databind.JsonNode;
import com.ulopay.supports.lib.Json;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.protocol.HttpContext;

public class ClientFactory {

    public static Client create() {
        // Yields a blocking client with a fresh TLS context, the default config and a null name.
        return create(Client.Type.SYNC, null, null, null);
    }

    public static Client create(Client.Type type, SSLContext sslcontext, JsonNode config, String defaultName) {
        // path treats http.name as one literal field name, not a nested path; a missing field or a
        // null config gives defaultName.
        String name = (config == null) ? defaultName : config.path("http.name").asText(defaultName);
        if (type == Client.Type.ASYNC) {
            return new AsyncClient(createNClient(sslcontext, config), name);
        }
        return new SyncClient(createClient(sslcontext, config), name);
    }

    /**
     * 创建新的 SSLContext 对象
     */
    public static SSLContext createSSLContext() {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // default trust managers: server certificates are verified against the JVM trust store
            sslcontext.init(null, null, new SecureRandom());
            return sslcontext;
        } catch (Exception e) {
            // Checked errors, such as an unavailable TLS algorithm, are rethrown unchecked, so
            // callers need no try block.
            throw new RuntimeException(e);
        }
    }

    private static CloseableHttpClient createClient(SSLContext sslcontext, JsonNode config) {

        // Hostname checking uses the browser-compatible verifier for every TLS connection made
        // through this client.
        X509HostnameVerifier verifier = new BrowserCompatHostnameVerifier();
        sslcontext = sslcontext == null ? createSSLContext() : sslcontext;

        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", new SSLConnectionSocketFactory(sslcontext, null, null, verifier))
                .build();

        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry, new DnsResolver() {
            @Override
            public InetAddress[] resolve(String s) throws UnknownHostException {
                // Only the first address that getByName returns is used, unlike the non-blocking
                // client, which returns every address from getAllByName.
                return new InetAddress[]{InetAddress.getByName(s)};
            }
        });

        config = config != null ? config : defaultConfig();
        // Missing keys fall back to 5000 ms to connect, 10000 ms of socket inactivity and 500 ms
        // to obtain a connection from the pool; all values are in milliseconds.
        int conTimeout = config.path("http.timeout.connect").asInt(1000 * 5);
        int socketTimeout = config.path("http.timeout.socket").asInt(1000 * 10);
        int reqTimeout = config.path("http.timeout.request").asInt(500);

        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(reqTimeout)
                .setConnectTimeout(conTimeout)
                .setSocketTimeout(socketTimeout)
                .build();

        // Pool limits fall back to 2000 connections overall and 1000 per route when the keys are
        // absent; defaultConfig itself sets 20000 overall, so a null config yields the larger
        // pool.
        connManager.setMaxTotal(config.path("http.connect.maxTotal").asInt(2000));
        connManager.setDefaultMaxPerRoute(config.path("http.connect.maxPreRoute").asInt(1000));

        SocketConfig soconfig = SocketConfig.custom()
                .setSoKeepAlive(true) //保持长连接
                .setSoReuseAddress(false).build();

        return HttpClients.custom()
                .setConnectionManager(connManager)
                .setRoutePlanner(getRoutePlanner(config))
                .setDefaultSocketConfig(soconfig)
                .setDefaultRequestConfig(defaultRequestConfig)
                .setKeepAliveStrategy(getKeepAliveStrategy(config))
                .setConnectionReuseStrategy(getConnReuseStrategy(config))
                .build();
    }

    private static HttpRoutePlanner getRoutePlanner(JsonNode config) {
        return null;
    }

    /**
     * 创建HTTPClient客户端(NIO)
     **/
    public static CloseableHttpAsyncClient createNClient(SSLContext sslcontext, JsonNode config) {
        X509HostnameVerifier verifier = new BrowserCompatHostnameVerifier();
        sslcontext = sslcontext == null ? createSSLContext() : sslcontext;

        // http uses no session layer, while https wraps each I/O session in TLS with the given
        // context and verifier.
        Registry<SchemeIOSessionStrategy> sessionStrategyRegistry = RegistryBuilder.<SchemeIOSessionStrategy>create()
                .register("http", NoopIOSessionStrategy.INSTANCE)
                .register("https", new SSLIOSessionStrategy(sslcontext, verifier))
                .build();

        config = null == config ? defaultConfig() : config;
        int connTimeout = config.path("http.timeout.connect").asInt(1000 * 5);
        int socketTimeout = config.path("http.timeout.socket").asInt(1000 * 10);
        int reqTimeout = config.path("http.timeout.request").asInt(500);

        // One I/O dispatch thread per available processor, and the same connect and socket
        // timeouts also apply at the reactor level.
        IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                .setIoThreadCount(Runtime.getRuntime().availableProcessors())
                .setConnectTimeout(connTimeout)
                .setSoTimeout(socketTimeout)
                .build();

        DefaultConnectingIOReactor reactor;
        try {
            // The reactor owns the I/O threads and is shared with the connection manager built
            // below; a failure to create it is rethrown unchecked.
            reactor = new DefaultConnectingIOReactor(ioReactorConfig);
        } catch (IOReactorException e) {
            throw new RuntimeException(e);
        }

        PoolingNHttpClientConnectionManager connManager =
                new PoolingNHttpClientConnectionManager(reactor, null, sessionStrategyRegistry, new DnsResolver() {
                    @Override
                    public InetAddress[] resolve(String s) throws UnknownHostException {
                        return InetAddress.getAllByName(s);
                    }
                });

        // Per-request defaults mirror the blocking client: the 500 ms fallback limits the wait for
        // a pooled connection.
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(reqTimeout)
                .setConnectTimeout(connTimeout)
                .setSocketTimeout(socketTimeout)
                .build();

        /*最大连接数(池大小), 最大路由数(单个目标最大连接数)*/
        connManager.setMaxTotal(config.path("http.connect.maxTotal").asInt(2000));
        connManager.setDefaultMaxPerRoute(config.path("http.connect.maxPreRoute").asInt(1000));

        IOReactorConfig ioconfig = IOReactorConfig.custom()
                .setConnectTimeout(connTimeout)
                .setSoTimeout(socketTimeout)
                .setTcpNoDelay(true)
                .setSoKeepAlive(true)
                .build();

        return HttpAsyncClients.custom()
                .setConnectionManager(connManager)
                .setRoutePlanner(getRoutePlanner(config))
                .setDefaultIOReactorConfig(ioconfig)
                .setDefaultRequestConfig(defaultRequestConfig)
                .setKeepAliveStrategy(getKeepAliveStrategy(config))
                .setConnectionReuseStrategy(getConnReuseStrategy(config))
                .build();
    }

    /**
     * http.connection.reuse is treated as true when the key is missing, keeping connections open
     * between requests when the response allows it; false switches to closing every connection
     * after one exchange.
     */
    private static ConnectionReuseStrategy getConnReuseStrategy(JsonNode config) {
        return config.path("http.connection.reuse").asBoolean(true) ?
                DefaultConnectionReuseStrategy.INSTANCE : new NoConnectionReuseStrategy();
    }

    /**
     * Returns null when http.connection.alive is missing, zero or negative, leaving the builder's
     * default keep-alive handling in place.
     */
    private static ConnectionKeepAliveStrategy getKeepAliveStrategy(JsonNode config) {
        long newKeepAlive = config.path("http.connection.alive").asLong(0);
        if (newKeepAlive <= 0) {
            return null;
        }

        return new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                long keepAlive = super.getKeepAliveDuration(response, context);
                // The parent returns -1 when the response carries no Keep-Alive timeout, and only
                // then does the configured value apply. With http.connection.alive set to 30000, a
                // response without that header is kept 30000 ms, while Keep-Alive: timeout=5 still
                // yields 5000 ms.
                if (keepAlive == -1) {
                    keepAlive = newKeepAlive;
                }
                return keepAlive;
            }

        };
    }

    private static JsonNode defaultConfig() {
        // Builds a flat JSON object of fallback settings for callers that pass no config; its keys
        // match those read by createClient and createNClient.
        Map<String, Integer> map = new HashMap<>(3);
        map.put("http.timeout.connect", 1000 * 5);
        map.put("http.timeout.socket", 1000 * 10);
        map.put("http.timeout.request", 500);
        map.put("http.connect.maxTotal", 20000);
        map.put("http.connect.maxPreRoute", 1000);
        map.put("http.connection.alive", 0);
        map.put("http.connection.reuse", 0);
        return Json.toJson(map);
    }
}

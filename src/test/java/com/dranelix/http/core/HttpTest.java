package com.dranelix.http.core;

import com.dranelix.http.core.client.Client;
import com.dranelix.http.exception.HttpException;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.ulopay.supports.lib.Error;
import com.ulopay.supports.lib.F;
import com.ulopay.supports.lib.Json;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Http, ClientFactory and both clients, run against a back end on 127.0.0.1 that answers in the JSON envelope.
 */
public class HttpTest {

    /**
     * An envelope with status 200 and a data object. Asked for String.class, Http returns this
     * whole body unchanged, while other classes read only the data member.
     */
    private static final String DATA = "{\"status\":200,\"message\":\"ok\",\"data\":{\"name\":\"dranelix\",\"age\":3}}";

    private static HttpServer server;
    private static String base;

    /**
     * Its public fields let Jackson bind the name and age of DATA's data object.
     */
    public static class Person {
        public String name;
        public int age;
    }

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, every exchange runs on the server's one dispatcher thread, so a
        // sleeping /slow handler would hold up later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/data", ex -> reply(ex, DATA));
        // An envelope with no data member, which getReadsTheEnvelopeByClass shows coming back as
        // the text success.
        server.createContext("/empty", ex -> reply(ex, "{\"status\":200,\"message\":\"ok\"}"));
        // The HTTP status is 200 but the envelope says 400, so the error must be taken from the
        // envelope, errors object included.
        server.createContext("/fail", ex -> reply(ex, "{\"status\":400,\"message\":\"bad input\",\"errors\":{\"name\":\"required\"}}"));
        server.createContext("/text", ex -> reply(ex, "not json"));
        // Echoes the request's Content-Type and its raw body inside data. The body is spliced in
        // unquoted, so only a JSON body gives a parseable reply.
        server.createContext("/post", ex -> reply(ex, "{\"status\":200,\"data\":{\"type\":\""
                + ex.getRequestHeaders().getFirst("Content-Type") + "\",\"body\":"
                + IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8) + "}}"));
        // The 1500 ms sleep outlasts the 300 ms socket timeouts set below but stays inside the 5
        // second waits.
        server.createContext("/slow", ex -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            reply(ex, DATA);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bs = body.getBytes(StandardCharsets.UTF_8);
        // Always 200 with the exact byte length, so a non-200 status seen by a test can only come
        // from a path with no context.
        ex.sendResponseHeaders(200, bs.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bs);
        }
    }

    /**
     * Binds a free port and closes it on return, so the URL points at a port nothing listens on
     * and connecting is refused.
     */
    private static String closedBase() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Only the socket timeout varies. socketTimeoutIsTakenFromTheConfig shows it is applied, and
     * syncClientFinishesBeforeItReturns shows http.name becomes the client's name.
     */
    private static JsonNode config(int socketTimeout) {
        return Json.parse("{\"http.name\":\"test\",\"http.timeout.connect\":1000,\"http.timeout.socket\":" + socketTimeout
                + ",\"http.timeout.request\":500,\"http.connect.maxTotal\":10,\"http.connect.maxPreRoute\":10,"
                + "\"http.connection.alive\":1000,\"http.connection.reuse\":true}");
    }

    /**
     * Fails the test if a success value is present; if right is also empty, get throws
     * NoSuchElementException.
     */
    private static Error error(F.Either<?, Error> result) {
        assertFalse(result.left.isPresent());
        return result.right.get();
    }

    @Test
    public void getReadsTheEnvelopeByClass() {
        Http http = Http.custom().url(base).build();
        assertEquals(DATA, http.get("/data", String.class).left.get());
        assertEquals("dranelix", http.get("/data", JsonNode.class).left.get().get("name").asText());
        // /empty has no data, yet the JsonNode result is the text success rather than an empty
        // left.
        assertEquals("success", http.get("/empty", JsonNode.class).left.get().asText());
        assertEquals(Boolean.TRUE, http.get("/data", Boolean.class).left.get());
        // A Void request yields void.class rather than null, because Left(null) would leave left
        // empty and get would throw.
        assertEquals(void.class, (Object) http.get("/data", Void.class).left.get());
        Person person = http.get("/data", Person.class).left.get();
        assertEquals("dranelix", person.name);
        assertEquals(3, person.age);
    }

    @Test
    public void blankAndSlashUrlsAreJoinedToTheBaseOthersUsedAsTheyAre() throws IOException {
        // An empty path is joined to a base that already ends in /data, so the request reaches
        // that route.
        assertTrue(Http.custom().url(base + "/data").build().get("", Boolean.class).left.isPresent());
        Http elsewhere = Http.custom().url(closedBase()).build();
        // A relative path goes to the closed base and fails, while the absolute URL on the next
        // line ignores the base and succeeds.
        assertEquals(Error.EXPECTATION_FAILED, error(elsewhere.get("/data", Boolean.class)));
        assertTrue(elsewhere.get(base + "/data", Boolean.class).left.isPresent());

        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < 200; i++) {
            params.put("k" + i, "v" + i);
        }
        // Each round decodes the built request's query back into a map and compares it with the
        // 200 params, so any round that drops or alters a pair fails.
        for (int i = 0; i < 10000; i++) {
            Map<String, String> query = new HashMap<>();
            URLEncodedUtils.parse(elsewhere.getRequest("/q", params).getURI(), StandardCharsets.UTF_8)
                    .forEach(pair -> query.put(pair.getName(), pair.getValue()));
            assertEquals(params, query);
        }
    }

    @Test
    public void postSendsJsonAsUtf8() {
        // The non-ASCII character checks that the body is encoded as UTF-8, since the server
        // decodes it as UTF-8 before echoing it.
        JsonNode sent = Json.parse("{\"city\":\"Z\u00fcrich\"}");
        JsonNode data = Http.custom().url(base).build().post("/post", sent, JsonNode.class).left.get();
        assertEquals("application/json; charset=utf-8", data.get("type").asText());
        assertEquals(sent, data.get("body"));
    }

    @Test
    public void httpStatusAndEnvelopeStatusComeBackAsErrors() {
        Http http = Http.custom().url(base).build();
        // No context matches /missing, so the JDK server itself answers 404, and that HTTP status
        // becomes the error code.
        Error notFound = error(http.get("/missing", JsonNode.class));
        assertEquals(404, notFound.code);
        assertEquals("Not Found", notFound.message);

        Error failed = error(http.get("/fail", Person.class));
        assertEquals(400, failed.code);
        assertEquals("bad input", failed.message);
        assertEquals("required", failed.errors.get("name").asText());
    }

    @Test
    public void unreadableBodyAndUnreachableServerGiveExpectationFailed() throws IOException {
        Http http = Http.custom().url(base).build();
        // Non-JSON text, a data object that cannot bind to Integer, and a refused connection all
        // map to the shared EXPECTATION_FAILED instance.
        assertEquals(Error.EXPECTATION_FAILED, error(http.get("/text", JsonNode.class)));
        assertEquals(Error.EXPECTATION_FAILED, error(http.get("/data", Integer.class)));
        assertEquals(Error.EXPECTATION_FAILED, error(Http.custom().url(closedBase()).build().get("", JsonNode.class)));
    }

    @Test
    public void requestConfigIsUsedOnEveryRequest() {
        // The 300 ms socket timeout is shorter than /slow's 1500 ms sleep, so both GET and POST
        // fail only if each of them uses this config.
        RequestConfig rc = RequestConfig.custom().setSocketTimeout(300).build();
        Http http = Http.custom().url(base).requestConfig(rc).build();
        assertEquals(Error.EXPECTATION_FAILED, error(http.get("/slow", JsonNode.class)));
        assertEquals(Error.EXPECTATION_FAILED, error(http.post("/slow", Json.parse("{}"), JsonNode.class)));
    }

    @Test
    public void executeHandsTheOutcomeToTheHandler() throws Exception {
        // No base URL is set, so the requests passed to execute carry absolute URLs.
        Http http = Http.custom().build();
        assertEquals(DATA, run(http, base + "/data").get());

        // A 404 reaches the handler's failed method as an HttpException rather than through
        // completed.
        Throwable notFound = fails(run(http, base + "/missing"));
        assertEquals(404, ((HttpException) notFound).getStatus());
        assertEquals("Not Found", notFound.getMessage());

        // A refused connection arrives as an IOException, ConnectException being one.
        assertTrue(fails(run(http, closedBase())) instanceof IOException);
    }

    /**
     * Turns Handler callbacks into a future. completed reads the entity as text, failed completes
     * it exceptionally with the Throwable, and cancelled cancels it.
     */
    private static CompletableFuture<String> run(Http http, String url) {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        http.execute(new HttpGet(url), new Handler<HttpEntity>() {
            @Override
            public void completed(HttpEntity entity) {
                try {
                    outcome.complete(EntityUtils.toString(entity));
                } catch (IOException e) {
                    outcome.completeExceptionally(e);
                }
            }

            @Override
            public void failed(Throwable ex) {
                outcome.completeExceptionally(ex);
            }

            @Override
            public void cancelled() {
                outcome.cancel(false);
            }
        });
        return outcome;
    }

    /**
     * Waits at most 5 seconds and returns the ExecutionException's cause. A success throws
     * AssertionError, while a timeout or cancellation escapes as TimeoutException or
     * CancellationException.
     */
    private static Throwable fails(Future<?> future) throws Exception {
        try {
            future.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        throw new AssertionError("expected a failure");
    }

    @Test
    public void syncClientFinishesBeforeItReturns() throws Exception {
        // With no arguments the factory builds a sync client.
        assertTrue(ClientFactory.create() instanceof SyncClient);
        // The config's http.name of test wins over the fallback, and an empty config on the
        // following lines falls back to it.
        Client client = ClientFactory.create(Client.Type.SYNC, ClientFactory.createSSLContext(), config(5000), "fallback");
        assertEquals("test", ((SyncClient) client).getName());
        assertEquals("fallback", ((SyncClient) ClientFactory.create(Client.Type.SYNC, null, Json.parse("{}"), "fallback")).getName());

        Recorder recorder = new Recorder();
        Future<HttpResponse> future = client.execute(new HttpGet(base + "/data"), recorder);
        // The sync client has finished before execute returns, so the recorder can be read with a
        // zero timeout.
        assertTrue(future.isDone());
        assertEquals(DATA, EntityUtils.toString(future.get().getEntity()));
        assertEquals(200, recorder.get(0, TimeUnit.SECONDS).intValue());

        recorder = new Recorder();
        // The host-plus-relative-request overload resolves /data against base.
        future = client.execute(HttpHost.create(base), new HttpGet("/data"), recorder);
        assertTrue(future.isDone());
        assertEquals(DATA, EntityUtils.toString(future.get().getEntity()));
        assertEquals(200, recorder.get(0, TimeUnit.SECONDS).intValue());
    }

    @Test
    public void asyncClientStartsItselfAndFinishesWhenTheAnswerArrives() throws Exception {
        Client client = ClientFactory.create(Client.Type.ASYNC, null, config(5000), "fallback");
        assertTrue(client instanceof AsyncClient);

        Recorder recorder = new Recorder();
        Future<HttpResponse> future = client.execute(new HttpGet(base + "/slow"), recorder);
        // /slow's 1500 ms sleep keeps the future pending here, showing that execute returns before
        // the answer arrives and that no explicit start call is needed.
        assertFalse(future.isDone());
        assertEquals(DATA, EntityUtils.toString(future.get(5, TimeUnit.SECONDS).getEntity()));
        assertEquals(200, recorder.get(5, TimeUnit.SECONDS).intValue());

        recorder = new Recorder();
        client.execute(HttpHost.create(base), new HttpGet("/data"), recorder);
        assertEquals(200, recorder.get(5, TimeUnit.SECONDS).intValue());
    }

    @Test
    public void socketTimeoutIsTakenFromTheConfig() throws Exception {
        // For each client type, a config holding only a 300 ms socket timeout must fail both the
        // returned future and the callback with SocketTimeoutException.
        for (Client.Type type : Client.Type.values()) {
            Client client = ClientFactory.create(type, null, Json.parse("{\"http.timeout.socket\":300}"), null);
            Recorder recorder = new Recorder();
            Future<HttpResponse> future = client.execute(new HttpGet(base + "/slow"), recorder);
            assertTrue(type + " client", fails(future) instanceof SocketTimeoutException);
            assertTrue(type + " callback", fails(recorder) instanceof SocketTimeoutException);
        }
    }

    /** Keeps the status that the callback was given, or its failure. */
    private static class Recorder extends CompletableFuture<Integer> implements FutureCallback<HttpResponse> {
        @Override
        public void completed(HttpResponse resp) {
            // Records only the status code and ignores the body.
            complete(resp.getStatusLine().getStatusCode());
        }

        @Override
        public void failed(Exception ex) {
            completeExceptionally(ex);
        }

        @Override
        public void cancelled() {
            cancel(false);
        }
    }
}

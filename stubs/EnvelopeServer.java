// Stand-in back end, not the real one: the caller's own server, which answers in the JSON envelope
// {status, message, data, errors}, can't be had here. It answers /echo only, for example/Example.java.
// Run: java -cp "target/classes:$(cat target/classpath.txt)" stubs/EnvelopeServer.java <port>

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class EnvelopeServer {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/echo", EnvelopeServer::echo);
        server.start();
        System.out.println("EnvelopeServer listening on http://127.0.0.1:" + args[0]);
    }

    private static void echo(HttpExchange ex) throws IOException {
        ObjectNode envelope = mapper.createObjectNode();
        if ("POST".equals(ex.getRequestMethod())) {
            envelope.put("status", 200).put("message", "ok").set("data", mapper.readTree(ex.getRequestBody()));
        } else if (ex.getRequestURI().getRawQuery() == null) {
            envelope.put("status", 400).put("message", "no parameters");
        } else {
            ObjectNode params = mapper.createObjectNode();
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            envelope.put("status", 200).put("message", "ok").set("data", params);
        }
        byte[] body = mapper.writeValueAsBytes(envelope);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
    }
}

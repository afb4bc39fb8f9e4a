// Back end through Http alone, against the back end at the base URL given (stubs/EnvelopeServer.java here).
// Run: java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java http://localhost:8080

import com.dranelix.http.core.Http;
import com.fasterxml.jackson.databind.JsonNode;
import com.ulopay.supports.lib.Error;
import com.ulopay.supports.lib.F;
import com.ulopay.supports.lib.Json;

/**
 * Example.java has no overview, since its first code line carries no number.
 */
public class Example {

    public static class Greeting {
        public String name;
        public String city;

        @Override
        public String toString() {
            return name + " from " + city;
        }
    }

    public static void main(String[] args) {
        // Per the tests, paths that are empty or start with a slash are joined to this base URL,
        // and absolute URLs are used as they are.
        Http http = Http.custom().url(args[0]).build();

        // The stub echoes the query pairs as data, which bind onto Greeting's public fields, so
        // this prints Ada from Lyon.
        print("GET /echo?name=Ada&city=Lyon", http.get("/echo?name=Ada&city=Lyon", Greeting.class));
        // The stub echoes the posted body back as data, which is printed as a JSON tree.
        print("POST /echo", http.post("/echo", Json.parse("{\"order\":42,\"paid\":true}"), JsonNode.class));
        // Without a query the stub replies HTTP 200 with envelope status 400, so this prints error
        // 400: no parameters.
        print("GET /echo", http.get("/echo", JsonNode.class));
        // No route exists here, so the server's own 404 comes back as an error.
        print("GET /missing", http.get("/missing", JsonNode.class));
    }

    private static void print(String what, F.Either<?, Error> result) {
        if (result.right.isPresent()) {
            System.out.println(what + " -> error " + result.right.get().code + ": " + result.right.get().message);
        } else {
            System.out.println(what + " -> " + result.left.get());
        }
    }
}

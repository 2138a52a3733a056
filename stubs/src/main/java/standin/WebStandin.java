// Stand-in for the two outside web servers PlayerReport talks to (not the real ones): it prints
// every Discord webhook POST it receives and answers the update check with the version given at
// its start. Run: java -cp <server jar> standin.WebStandin <port> <latest version>
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class WebStandin {
    private WebStandin() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "1.0", System.out::println);
        System.out.println("[web] listening on http://localhost:" + http.getAddress().getPort());
    }

    public static HttpServer start(int port, String latestVersion, Consumer<String> out) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(ex.getRequestMethod())) {
                out.accept("[web] POST " + ex.getRequestURI() + " " + body);
                ex.sendResponseHeaders(204, -1);
            } else {
                byte[] answer = latestVersion.getBytes(StandardCharsets.UTF_8);
                out.accept("[web] GET " + ex.getRequestURI() + " -> " + latestVersion);
                ex.sendResponseHeaders(200, answer.length);
                ex.getResponseBody().write(answer);
            }
            ex.close();
        });
        http.start();
        return http;
    }
}

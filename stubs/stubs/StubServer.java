/*
 * Stand-in, not part of PA-Git: the base of the small HTTP servers in stubs/ that stand in for
 * JIRA, GitBlit and Bitbucket Server, which can't be had here. Each listens on localhost only.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellarix.git.PaGitConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public abstract class StubServer implements AutoCloseable {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The path under which the server answers.
     */
    protected final String path;

    private final HttpServer server;

    /**
     * Listens on localhost at the port, and hands every request under the path to handle().
     */
    protected StubServer(int port, String path) throws IOException {
        this.path = path;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (RuntimeException e) {
                respond(exchange, 500, e.toString());
            }
        });
        server.start();
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    /**
     * Answers with the body as JSON, or with no body when it is null.
     */
    protected static void respond(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                parameters.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
        }
        return parameters;
    }

    /**
     * The port of a server URL in the configuration, e.g. "jira.server".
     */
    protected static int configuredPort(String key) {
        return URI.create(PaGitConfig.getStringFromConfig(key)).getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

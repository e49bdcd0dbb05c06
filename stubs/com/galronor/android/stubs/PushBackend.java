// Stand-in for the app's push backend, which keeps each installation's registration id so that
// pushes can be sent to it: a JDK HTTP server on localhost. A POST of a form with "id" (the new
// registration id) and optionally "old" (the id it replaces) stores the new id in place of the
// old one and answers 200; a request without an id stores nothing and answers 400.
package com.galronor.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PushBackend {
    private final HttpServer server;
    private final Set<String> ids = new LinkedHashSet<>();

    private PushBackend(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the backend on the given port of the loopback address, 0 for any free one.
     */
    public static PushBackend start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PushBackend backend = new PushBackend(server);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * The registration ids stored now.
     */
    public synchronized Set<String> getIds() {
        return new LinkedHashSet<>(ids);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String id = form.get("id");
            if (id == null || id.isEmpty()) {
                status = 400;
            } else {
                synchronized (this) {
                    String old = form.get("old");
                    if (old != null)
                        ids.remove(old);
                    ids.add(id);
                }
                status = 200;
            }
        }
        byte[] answer = (status == 200 ? "stored" : "refused").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The fields of a form (application/x-www-form-urlencoded), as a query string holds them too */
    static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                         URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}

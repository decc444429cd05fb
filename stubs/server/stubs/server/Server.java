/*
 * Stand-in for the app's PHP server (stubs/server), JDK only. It serves <anything>/index.php
 * (POST or GET) on 127.0.0.1: the single query parameter's name is the ApiService key, its value
 * the request's fields joined by "?::?". The answer is the JSON that ServerResponse reads. All data
 * is kept in memory; reference data comes from data.tsv (see RefData).
 *
 * Run on its own:  java -cp <classes> stubs.server.Server [port]   (default 8080)
 * In a test:       Server s = Server.start(0); ... s.baseUrl() ... s.stop();
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Server {

    private static final String SEPARATOR = "?::?";

    private final HttpServer http;
    private final Store store;

    private Server(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Starts a server on 127.0.0.1 at the port (0 picks a free one) with fresh, empty records. */
    public static Server start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            Server server = new Server(http, new Store(RefData.load()));
            http.createContext("/", server::serve);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "mobicare-stub-server");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/mobicare/dashboard/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Test hook, for what no screen can do: moves a doctor's activation date (yyyy-MM-dd), e.g.
     * 180 days back so that the app asks for reactivation.
     */
    public void setActivationDate(String doctorId, String yyyyMMdd) {
        synchronized (store) {
            store.accounts.get(doctorId).activationDate = LocalDate.parse(yyyyMMdd, Store.ISO);
        }
    }

    public static void main(String[] args) {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            int status = 200;
            Map<String, Object> answer = null;
            String query = exchange.getRequestURI().getRawQuery();
            if (!exchange.getRequestURI().getPath().endsWith("/index.php")) {
                status = 404;
            } else if (query == null || query.isEmpty()) {
                status = 400;
            } else {
                int eq = query.indexOf('=');
                String key = decode(eq < 0 ? query : query.substring(0, eq));
                String value = eq < 0 ? "" : decode(query.substring(eq + 1));
                String[] fields = value.split(java.util.regex.Pattern.quote(SEPARATOR), -1);
                synchronized (store) {
                    answer = store.handle(key, fields);
                }
                if (answer == null) {
                    status = 400;
                }
            }
            byte[] body = (answer == null ? "{}" : json(answer)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<Object>) value) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(json(o));
            }
            return sb.append(']').toString();
        }
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}

/*
 * Stand-in for the app's own backend, which cannot be had here: a plain HTTP server on localhost,
 * its state in memory. Each group of routes answers the requests ApiManager names with {r, m, data}
 * computed from what the server holds. The app finds it through api_base_url in app_config.properties.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StubServer {

    public interface Route {
        Object handle(Request request);
    }

    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;

        Request(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JSONObject json() {
            String text = new String(body, StandardCharsets.UTF_8);
            JSONObject json = text.trim().isEmpty() ? null : JSON.parseObject(text);
            return json == null ? new JSONObject() : json;
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;
    /** The map group: massifs and service trails. */
    public MapRoutes map;

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public static JSONObject ok(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("r", 0);
        answer.put("m", "成功");
        answer.put("data", data);
        return answer;
    }

    public static JSONObject fail(int r, String m) {
        JSONObject answer = new JSONObject();
        answer.put("r", r);
        answer.put("m", m);
        return answer;
    }

    /** The port of api_base_url in app_config.properties. */
    public static int configuredPort() throws IOException {
        Properties p = new Properties();
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("app_config.properties")) {
            p.load(in);
        }
        return URI.create(p.getProperty("api_base_url")).getPort();
    }

    /** The whole backend, every group of routes, on the configured port. */
    public static StubServer startConfigured() throws IOException {
        StubServer server = new StubServer();
        server.map = MapRoutes.register(server);
        return server.start(configuredPort());
    }

    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        byte[] body = readAll(exchange.getRequestBody());
        Route route = routes.get(uri.getPath());
        Object answer = route == null ? fail(404, "接口不存在：" + uri.getPath())
                : route.handle(new Request(exchange.getRequestMethod(), uri.getPath(), uri.getRawQuery(), body));
        byte[] out = (answer instanceof String ? (String) answer : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}

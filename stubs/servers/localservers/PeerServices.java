/*
 * Stand-in for three peer services that this one calls over HTTP, served on localhost from memory,
 * each answering in WebResponse's shape {code, message, data}:
 * - the topic service: POST /topic {gwProductKey, dataFormat} creates a key's topic, DELETE /topic/{key} deletes it;
 * - the credential manager: POST /crt/password {gwProductKey, authLevel, authType, regNum} keeps a product's
 *   auth settings, GET /crt/gateway/{key} answers {authLevel, authType, total}, DELETE /crt/product/{key} deletes them;
 * - the form manager: POST /form/property {productKey, capacityTopic, extConfig} defines a property of a product,
 *   GET /form/property?productKey=K lists K's properties.
 */
package localservers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Serves the three peers' endpoints from in-memory maps that every handler shares, so whatever
 * callers store lasts only as long as the process. Each context's handler turns the exchange into
 * a Request and returns a JSON answer. serve sends that answer with HTTP status 200, and it also
 * turns a RuntimeException from a handler into a 200 reply, so callers can tell failure only by
 * code 1300 in the body. GET /crt/gateway answers with the stored regNum under the name total.
 */
public class PeerServices {

    private final Map<String, JSONObject> topics = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> credentials = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> properties = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        PeerServices peers = new PeerServices();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        serve(server, "/topic", peers::topic);
        serve(server, "/crt/password", request -> {
            peers.credentials.put(request.key(), request.body);
            return ok(null);
        });
        serve(server, "/crt/gateway", peers::credential);
        serve(server, "/crt/product", request -> peers.credentials.remove(request.path) == null
                ? fail("no credentials for " + request.path) : ok(null));
        serve(server, "/form/property", peers::property);
        server.start();
        return server;
    }

    private JSONObject topic(Request request) {
        if ("POST".equals(request.method)) {
            topics.put(request.key(), request.body);
            return ok(null);
        }
        return topics.remove(request.path) == null ? fail("no topic for " + request.path) : ok(null);
    }

    private JSONObject credential(Request request) {
        JSONObject stored = credentials.get(request.path);
        if (stored == null) {
            return fail("no credentials for " + request.path);
        }
        JSONObject data = new JSONObject();
        data.put("authLevel", stored.getString("authLevel"));
        data.put("authType", stored.getString("authType"));
        data.put("total", stored.getString("regNum"));
        return ok(data);
    }

    private JSONObject property(Request request) {
        if ("POST".equals(request.method)) {
            properties.computeIfAbsent(request.body.getString("productKey"), k -> new CopyOnWriteArrayList<>()).add(request.body);
            return ok(null);
        }
        String productKey = request.query.getOrDefault("productKey", "");
        return ok(new ArrayList<>(properties.getOrDefault(productKey, List.of())));
    }

    private static void serve(HttpServer server, String context, Function<Request, JSONObject> handler) {
        server.createContext(context, exchange -> {
            JSONObject answer;
            try {
                answer = handler.apply(new Request(exchange, context));
            } catch (RuntimeException e) {
                answer = fail(String.valueOf(e.getMessage()));
            }
            byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static JSONObject ok(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("message", "success");
        answer.put("data", data);
        return answer;
    }

    private static JSONObject fail(String message) {
        JSONObject answer = new JSONObject();
        answer.put("code", 1300);
        answer.put("message", message);
        return answer;
    }

    private static class Request {
        private final String method;
        /** what follows the context path, without its leading slash */
        private final String path;
        private final Map<String, String> query = new HashMap<>();
        private final JSONObject body;

        Request(HttpExchange exchange, String context) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().substring(context.length()).replaceFirst("^/", "");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                            parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                }
            }
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            body = bytes.length == 0 ? new JSONObject() : JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        }

        String key() {
            return body.getString("gwProductKey");
        }
    }
}

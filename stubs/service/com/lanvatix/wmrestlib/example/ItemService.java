// Stand-in for the remote REST service that the example calls: a Warden token endpoint and an in-memory /items store.
package com.lanvatix.wmrestlib.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on 127.0.0.1 at the given port (0 for any free one) and accepts one user name and
 * password for its token endpoint.
 */
public class ItemService {
    private static final Pattern CONSUMER_KEY = Pattern.compile("oauth_consumer_key=\"([^\"]*)\"");
    private static final Pattern SIGNATURE = Pattern.compile("oauth_signature=\"[^\"]+\"");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Map<String, Object>> items = new ConcurrentHashMap<Integer, Map<String, Object>>();
    private int nextId = 1;
    private final String basicAuth;
    private final HttpServer server;

    public ItemService(int port, String user, String password) throws IOException {
        this.basicAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/warden/oauth/token", this::token);
        server.createContext("/items", this::items);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(read(exchange));
        String oauth = exchange.getRequestHeaders().getFirst("OAuth-Authorization");
        Matcher consumerKey = CONSUMER_KEY.matcher(oauth == null ? "" : oauth);
        if (!"POST".equals(exchange.getRequestMethod())
                || !basicAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || !"password".equals(form.get("grant_type"))
                || !consumerKey.find() || !consumerKey.group(1).equals(form.get("username"))
                || !SIGNATURE.matcher(oauth).find()) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("access_token", token);
        answer.put("token_type", "bearer");
        send(exchange, 200, mapper.writeValueAsString(answer));
    }

    private void items(HttpExchange exchange) throws IOException {
        String body = read(exchange);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> found = path.matches("/items/\\d{1,9}") ? items.get(Integer.valueOf(path.substring(7))) : null;
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/items")) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, ?> fields = contentType != null && contentType.startsWith("application/json")
                    ? mapper.readValue(body, Map.class) : form(body);
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            synchronized (this) {
                item.put("id", nextId++);
            }
            item.put("name", String.valueOf(fields.get("name")));
            item.put("qty", Integer.parseInt(String.valueOf(fields.get("qty"))));
            items.put((Integer) item.get("id"), item);
            send(exchange, 200, mapper.writeValueAsString(item));
        } else if ("GET".equals(exchange.getRequestMethod()) && found != null) {
            send(exchange, 200, mapper.writeValueAsString(found));
        } else {
            send(exchange, 404, "{\"error\":\"no such item\"}");
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

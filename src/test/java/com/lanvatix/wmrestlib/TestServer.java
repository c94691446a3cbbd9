/*
 * Runs an HTTP or HTTPS server on a loopback port for the tests. One handler on the root context
 * records every request (method, raw URI, headers and UTF-8 body) in requests, then replies with
 * the next queued answer. answer() queues status and body pairs and returns this so calls chain.
 * When the queue is empty, the handler reuses the last answer it sent. The server starts in the
 * constructor, so tests queue answers before the client calls, and close() stops it.
 */
package com.lanvatix.wmrestlib;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * A loopback server for the tests: records each request and gives the queued answers in order,
 * repeating the last one given.
 */
public class TestServer implements AutoCloseable {
    public static class Request {
        public String method;
        public String uri;
        public Headers headers;
        public String body;
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Deque<Object[]> answers = new ArrayDeque<Object[]>();
    private Object[] lastAnswer;
    private final HttpServer server;

    public TestServer() throws Exception {
        // Port 0 lets the operating system pick a free port, and port() and url() read the chosen
        // one back.
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    public TestServer(HttpServer server) {
        this.server = server;
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            request.body = new String(body.toByteArray(), StandardCharsets.UTF_8);
            requests.add(request);
            Object[] answer;
            synchronized (answers) {
                // At least one answer must be queued before the first request. After that, an
                // empty queue repeats lastAnswer: if 503 and then 200 are queued, the third
                // request gets 200 again.
                answer = lastAnswer = answers.isEmpty() ? lastAnswer : answers.poll();
            }
            int status = (Integer) answer[0];
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of -1 tells HttpServer that a 204 has no body, so the empty write below
            // sends nothing. Other statuses announce their exact byte count.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public TestServer answer(int status, String body) {
        synchronized (answers) {
            answers.add(new Object[]{status, body});
        }
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String scheme) {
        return scheme + "://127.0.0.1:" + port();
    }

    public Request last() {
        // Throws IndexOutOfBoundsException while no request has been recorded.
        return requests.get(requests.size() - 1);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

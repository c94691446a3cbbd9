/*
 * Exercises HttpRestCaller against TestServer: where each RequestParam type ends up, JSON and file
 * bodies, retries and the diagnostics text on failure, and which statuses pass. It also covers
 * Basic and OAuth headers, a proxy, HTTPS host name checks and logging to a caller's WMILogger.
 * Each test queues answers first and then inspects server.last() or the requests list.
 */
package com.lanvatix.wmrestlib.caller;

import com.lanvatix.wmrestlib.TestServer;
import com.lanvatix.wmrestlib.entity.RequestParam;
import com.lanvatix.wmrestlib.exception.WSException;
import com.lanvatix.wmrestlib.log.WMILogger;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HttpRestCallerTest {

    public static class Item {
        public int id;
        public String name;
    }

    /**
     * Varargs helper that lets a call site list parameters inline. With no arguments, it gives an
     * empty array rather than null.
     */
    private static RequestParam[] params(RequestParam... params) {
        return params;
    }

    @Test
    public void typedGetSendsQueryPathAndHeaderParams() throws Exception {
        try (TestServer server = new TestServer().answer(200, "{\"id\":42,\"name\":\"bolt\"}")) {
            HttpRestCaller caller = new HttpRestCaller(server.url("http"), 2000, 5000);
            // The test expects the two PathParams to be appended to the base url in order, giving
            // /items/42. The QueryParam "a b" should arrive form-encoded as q=a+b, and the
            // HeaderParam should become the X-Trace request header.
            Item item = caller.call(params(new RequestParam("section", "items", "PathParam"), new RequestParam("id", "42", "PathParam"),
                    new RequestParam("q", "a b", "QueryParam"), new RequestParam("X-Trace", "t1", "HeaderParam")),
                    Item.class, "GET", null, null, 1, 0);
            assertEquals(42, item.id);
            assertEquals("bolt", item.name);
            assertEquals("GET", server.last().method);
            assertEquals("/items/42?q=a+b", server.last().uri);
            assertEquals("t1", server.last().headers.getFirst("X-Trace"));
        }
    }

    @Test
    public void formParamsAreSentWithPostPutAndDelete() throws Exception {
        try (TestServer server = new TestServer().answer(200, "{}")) {
            // This constructor takes no base url, so each call below passes the full url as its
            // first argument.
            HttpRestCaller caller = new HttpRestCaller(2000, 5000);
            for (String method : new String[]{"POST", "PUT", "DELETE"}) {
                caller.call(server.url("http") + "/items", params(new RequestParam("name", "bolt", "PayloadParam"),
                        new RequestParam("qty", "3", "PayloadParam")), String.class, method, 1, 0);
                assertEquals(method, server.last().method);
                assertEquals("application/x-www-form-urlencoded", server.last().headers.getFirst("Content-Type"));
                // The pattern accepts both orders of the two fields, so the test does not depend
                // on the order in which the caller writes them.
                assertTrue(server.last().body, server.last().body.matches("name=bolt&qty=3|qty=3&name=bolt"));
            }
        }
    }

    @Test
    public void jsonBodyIsPostedAsJson() throws Exception {
        try (TestServer server = new TestServer().answer(200, "{\"id\":1,\"name\":\"nut\"}")) {
            HttpRestCaller caller = new HttpRestCaller(server.url("http") + "/items", 2000, 5000);
            // The trailing string is expected to arrive as the exact body, with Content-Type
            // application/json.
            Item item = caller.callWithJsonBody(params(), Item.class, "POST", null, null, 1, 0, null, null, false,
                    "{\"name\":\"nut\"}");
            assertEquals("nut", item.name);
            assertEquals("application/json", server.last().headers.getFirst("Content-Type"));
            assertEquals("{\"name\":\"nut\"}", server.last().body);
        }
    }

    @Test
    public void filePathParamIsSentAsBody() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("file contents".getBytes(StandardCharsets.UTF_8));
        }
        try (TestServer server = new TestServer().answer(200, "{}")) {
            HttpRestCaller caller = new HttpRestCaller(2000, 5000);
            // The FilePath value is a local path, and the file's contents are expected as the raw
            // body, sent with the content type set here.
            caller.setContentType("text/plain");
            caller.call(server.url("http"), params(new RequestParam("file", file.getPath(), "FilePath")), String.class, "POST", 1, 0);
            assertEquals("text/plain", server.last().headers.getFirst("Content-Type"));
            assertEquals("file contents", server.last().body);
        }
    }

    @Test
    public void connectionFailureIsRetriedThenReportedWithDiagnostics() throws Exception {
        int port;
        // Binding a ServerSocket to port 0 and closing it at once yields a port that was just
        // free, so the calls below find nothing listening there.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        HttpRestCaller caller = new HttpRestCaller(2000, 5000);
        try {
            // Two attempts against the closed port should end in WSException. Its message should
            // name the attempt count, the parameter as id=7 and ConnectException from the cause
            // chain. It should also carry the TCP check text built by NetworkDiagnosticsUtil, "A
            // TCP connection to port N failed".
            caller.call("http://127.0.0.1:" + port + "/orders", params(new RequestParam("id", "7", "QueryParam")), String.class, "GET", 2, 0);
            fail("expected a WSException");
        } catch (WSException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("after 2 attempts"));
            assertTrue(ex.getMessage(), ex.getMessage().contains("id=7"));
            assertTrue(ex.getMessage(), ex.getMessage().contains("java.net.ConnectException"));
            assertTrue(ex.getMessage(), ex.getMessage().contains("A TCP connection to port " + port + " failed"));
        }
    }

    @Test
    public void statusRules() throws Exception {
        try (TestServer server = new TestServer()) {
            HttpRestCaller caller = new HttpRestCaller(server.url("http"), 2000, 5000);
            // With 2 attempts, the first request gets 503 and is retried, and the second gets
            // {"id":5}. That gives the two recorded requests checked next.
            server.answer(503, "busy").answer(200, "{\"id\":5}");
            assertEquals(5, caller.call(params(), Item.class, "GET", null, null, 2, 0).id);
            assertEquals(2, server.requests.size());

            // With the queue then empty, every retry also gets 400. The error is expected to carry
            // the status and the response body text.
            server.answer(400, "bad input");
            try {
                caller.call(params(), Item.class, "GET", null, null, 2, 0);
                fail("expected an exception for 400");
            } catch (Exception ex) {
                assertTrue(ex.getMessage(), ex.getMessage().contains("400, with the error code: bad input"));
            }

            // A 201 is treated as a failure while the default expected status applies.
            server.answer(201, "{\"id\":6}");
            try {
                caller.call(params(), Item.class, "GET", null, null, 1, 0);
                fail("expected an exception for 201");
            } catch (Exception ex) {
                assertTrue(ex.getMessage(), ex.getMessage().contains("status code: 201"));
            }
            // The queue is empty again, so the server repeats the 201 answer. expectCode(CREATED)
            // returns the caller, and this call then reads id 6 from it.
            assertEquals(6, caller.expectCode(ClientResponse.Status.CREATED).call(params(), Item.class, "GET", null, null, 1, 0).id);

            // For 204, TestServer sends no body, and the typed call is expected to return null.
            server.answer(204, "");
            assertNull(caller.call(params(), Item.class, "GET", null, null, 1, 0));
        }
    }

    @Test
    public void unknownParamTypeThrows() throws Exception {
        HttpRestCaller caller = new HttpRestCaller("http://127.0.0.1:1", 2000, 5000);
        try {
            // "BodyParam" is not one of the five type names. The exact message shows the parameter
            // is rejected rather than causing a connection failure to port 1.
            caller.call(params(new RequestParam("a", "b", "BodyParam")), String.class, "GET", null, null, 1, 0);
            fail("expected an exception");
        } catch (Exception ex) {
            assertEquals("Found RequestParam with an unsupported type: BodyParam", ex.getMessage());
        }
    }

    @Test
    public void basicAuthAndOAuthHeaders() throws Exception {
        try (TestServer server = new TestServer().answer(200, "{}")) {
            HttpRestCaller caller = new HttpRestCaller(2000, 5000);
            // The two trailing strings are a user name and password. The test expects a Basic
            // header holding the Base64 of "user:secret".
            caller.call(server.url("http"), params(), String.class, "GET", null, null, 1, 0, "user", "secret");
            assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)),
                    server.last().headers.getFirst("Authorization"));

            // Here, the two strings after the method are a consumer key and secret. The test
            // expects an OAuth Authorization header signed with HMAC-SHA1, while the Warden token
            // request carries HMAC-SHA256 in OAuth-Authorization.
            caller.call(server.url("http"), params(new RequestParam("q", "1", "QueryParam")), String.class, "GET", "ckey", "csecret", 1, 0);
            String oauth = server.last().headers.getFirst("Authorization");
            assertTrue(oauth, oauth.startsWith("OAuth "));
            assertTrue(oauth, oauth.contains("oauth_consumer_key=\"ckey\""));
            assertTrue(oauth, oauth.contains("oauth_signature_method=\"HMAC-SHA1\""));
            assertTrue(oauth, oauth.contains("oauth_signature=\""));
        }
    }

    @Test
    public void callsGoThroughProxy() throws Exception {
        try (TestServer proxy = new TestServer().answer(200, "{\"id\":9}")) {
            // The last two arguments are the proxy host and port, and the TestServer plays the
            // proxy. A plain HTTP request sent through a proxy carries the absolute url as its
            // request URI, which the last assertion checks. The host under the reserved .test
            // domain only has to reach the proxy.
            HttpRestCaller caller = new HttpRestCaller(2000, 5000, "127.0.0.1", proxy.port());
            assertEquals(9, caller.call("http://service.test/items", params(), Item.class, "GET", 1, 0).id);
            assertEquals("http://service.test/items", proxy.last().uri);
        }
    }

    @Test
    public void hostnameVerificationCanBeDisabled() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/other-host.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Replaces the JVM-wide default HTTPS socket factory so the client trusts this
        // certificate. The finally block restores the saved factory for the tests that follow.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        try (TestServer server = new TestServer(https).answer(200, "{\"id\":3}")) {
            HttpRestCaller caller = new HttpRestCaller(server.url("https"), 2000, 5000);
            try {
                caller.call(params(), Item.class, "GET", null, null, 1, 0);
                fail("expected the host name check to fail");
            } catch (WSException ex) {
                // The handshake exception is expected two causes below the WSException.
                assertTrue(String.valueOf(ex.getCause()), ex.getCause().getCause() instanceof javax.net.ssl.SSLHandshakeException);
            }
            // After this, the same caller is expected to accept the certificate whose host name
            // does not match.
            caller.disableHostnameVerification();
            assertEquals(3, caller.call(params(), Item.class, "GET", null, null, 1, 0).id);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    @Test
    public void callerLoggerGetsCallMessagesAndRawResponse() throws Exception {
        final List<String> lines = new ArrayList<String>();
        WMILogger logger = new WMILogger() {
            public void info(Object message) { lines.add("info " + message); }
            public void info(Object message, Throwable throwable) { lines.add("info " + message); }
            public void warning(Object message) { lines.add("warning " + message); }
            public void warning(Object message, Throwable throwable) { lines.add("warning " + message); }
            public void debug(Object message) { lines.add("debug " + message); }
            public void debug(Object message, Throwable throwable) { lines.add("debug " + message); }
            public void error(Object message) { lines.add("error " + message); }
            public void error(Object message, Throwable throwable) { lines.add("error " + message); }
        };
        try (TestServer server = new TestServer().answer(200, "{\"id\":4,\"name\":\"gear\"}")) {
            // The last argument is the WMILogger. null and 0 fill the proxy host and port, in the
            // same order as the proxy constructor used in callsGoThroughProxy.
            HttpRestCaller caller = new HttpRestCaller(server.url("http"), 2000, 5000, null, 0, logger);
            // With raw printing on, the response body is expected as one debug line after "Data
            // returned from web service:" and a newline.
            caller.printRawResponse(true);
            assertEquals("gear", caller.call(params(), Item.class, "GET", null, null, 1, 0).name);
            assertTrue(lines.toString(), lines.contains("info Calling WS '" + server.url("http") + "' STARTED"));
            assertTrue(lines.toString(), lines.contains("debug Data returned from web service:\n{\"id\":4,\"name\":\"gear\"}"));
        }
    }
}

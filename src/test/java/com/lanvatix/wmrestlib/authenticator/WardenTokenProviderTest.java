/*
 * Checks the Warden token flow against TestServer. The provider posts a password grant, with Basic
 * and OAuth-Authorization headers, and keeps the returned access token. HttpRestCaller, called
 * with true as its last argument, is expected to send that token as a Bearer header, to retry a
 * 503 with the same token, and on a 401 to fetch a new token before trying again.
 */
package com.lanvatix.wmrestlib.authenticator;

import com.lanvatix.wmrestlib.TestServer;
import com.lanvatix.wmrestlib.caller.HttpRestCaller;
import com.lanvatix.wmrestlib.entity.RequestParam;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WardenTokenProviderTest {

    @Test
    public void tokenIsFetchedSentAsBearerAndRenewedOn401() throws Exception {
        try (TestServer server = new TestServer()) {
            server.answer(200, "{\"access_token\":\"tok1\",\"token_type\":\"bearer\",\"expires_in\":3600}");
            WardenTokenProvider provider = WardenTokenProvider.getInstance();
            provider.initializeWardenTokenConfigurations("user", "secret", server.url("http"), "device-1", "00:11:22:33:44:55");
            provider.refreshWardenToken();
            assertEquals("tok1", provider.getAccessToken());

            // The token post is the only request so far, so last() is that post.
            TestServer.Request tokenRequest = server.last();
            assertEquals("POST", tokenRequest.method);
            assertEquals("/warden/oauth/token", tokenRequest.uri);
            assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)),
                    tokenRequest.headers.getFirst("Authorization"));
            String oauth = tokenRequest.headers.getFirst("OAuth-Authorization");
            assertTrue(oauth, oauth.contains("oauth_consumer_key=\"device-1\""));
            assertTrue(oauth, oauth.contains("oauth_signature_method=\"HMAC-SHA256\""));
            assertTrue(tokenRequest.body, tokenRequest.body.contains("grant_type=password"));

            // a retried 503 keeps the bearer token, and a 401 fetches a new one for the next try
            server.answer(503, "busy").answer(401, "expired")
                    .answer(200, "{\"access_token\":\"tok2\"}").answer(200, "done");
            HttpRestCaller caller = new HttpRestCaller(server.url("http") + "/items", 2000, 5000);
            // With the queued answers, request 1 gets 503 and request 2 gets 401. Request 3 is the
            // token post, which returns tok2, and request 4 gets "done". The three item requests
            // use up the three allowed attempts. The test therefore expects the token post not to
            // count as an attempt.
            assertEquals("done", caller.call(new RequestParam[0], String.class, "GET", null, null, 3, 0, true));
            assertEquals("tok2", provider.getAccessToken());
            assertEquals(5, server.requests.size());
            assertEquals("Bearer tok1", server.requests.get(1).headers.getFirst("Authorization"));
            assertEquals("Bearer tok1", server.requests.get(2).headers.getFirst("Authorization"));
            // The renewal post comes between the failed try and the retry, so the retry already
            // carries tok2.
            assertEquals("/warden/oauth/token", server.requests.get(3).uri);
            assertEquals("Bearer tok2", server.requests.get(4).headers.getFirst("Authorization"));
        }
    }
}

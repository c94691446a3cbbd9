/*
 * Builds the value of an OAuth 1.0-style header for a POST to the token endpoint under a given
 * base URL, signed with HMAC-SHA256. generateWardenOAuthHeader builds the signature base string
 * from the method, the encoded endpoint and the sorted parameters that setParametersForURLSigning
 * puts in the shared static map. buildOAuthHeader then signs that string through signBaseURL and
 * formats the quoted name="value" pairs. Both public methods are synchronized on the class, so one
 * call cannot replace the shared map while another is iterating it.
 */
package com.lanvatix.wmrestlib.authenticator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WardenOAuthGenerator {

    static String OAUTH_CONSUMER_KEY = "oauth_consumer_key";

    static String OAUTH_NONCE = "oauth_nonce";

    static String OAUTH_SIGNATURE_METHOD = "oauth_signature_method";

    static String OAUTH_TIMESTAMP = "oauth_timestamp";

    static String OAUTH_ACCESS_TOKEN =  "oauth_token";

    static String OAUTH_VERSION = "oauth_version";

    static String OAUTH_VERSION_VALUE =  "1.0";

    static SortedMap<String, String> parametersForURLSigning;

    /**
     * URLEncoder produces form encoding, which turns spaces into "+". Swapping those for %20 gives
     * percent-encoding, so "a b" becomes "a%20b".
     */
    private static String encode(String target) throws UnsupportedEncodingException {
        return URLEncoder.encode(target, "UTF-8")
                .replaceAll("\\+", "%20");
    }

    public static synchronized String generateWardenOAuthHeader(String url, String consumerKey, String consumerSecret) throws UnsupportedEncodingException {

        // The timestamp is taken once, in milliseconds, so the signed value and the header value
        // are the same.
        Long currentTime =  System.currentTimeMillis();

        String endpoint = url + "/warden/oauth/token";
        // Creating the "Base URL" for signing
        StringBuilder baseURLtoSign = new StringBuilder("POST"+ "&" + encode(endpoint) +"&");
        //Adding the query to baseURL

        parametersForURLSigning = setParametersForURLSigning(consumerKey, consumerSecret, currentTime);
        // Because the TreeMap sorts its keys, the last key is oauth_version, and no encoded "&" is
        // added after its pair.
        String lastKey = parametersForURLSigning.lastKey();

        for(Map.Entry<String, String> paramEntry : parametersForURLSigning.entrySet()) {
            // The "=" and "&" separators are encoded too (%3D, %26), so the whole parameter list
            // forms one encoded part of the base string, for example oauth_version%3D1.0.
            baseURLtoSign.append(encode( paramEntry.getKey() )).append(encode( "=" )).append( encode(paramEntry.getValue()));
            if(!(paramEntry.getKey().equals(lastKey)))
                baseURLtoSign.append(encode( "&" ));
        }

        //Generating the OAuth header
        return buildOAuthHeader(baseURLtoSign.toString(), consumerKey, consumerSecret,  currentTime);
    }

    /**
     * A fresh TreeMap replaces the static map on each call, so the keys are sorted alphabetically
     * whatever the insertion order. consumerSecret is not stored in it.
     */
    public static synchronized SortedMap<String, String> setParametersForURLSigning(String consumerKey, String consumerSecret, Long currentTime) throws UnsupportedEncodingException {
        //Preparing map of parameters that are required for signing the URL
        parametersForURLSigning = new TreeMap<>();
        parametersForURLSigning.put(OAUTH_CONSUMER_KEY, consumerKey);
        parametersForURLSigning.put(OAUTH_NONCE, "");
        parametersForURLSigning.put(OAUTH_SIGNATURE_METHOD, "HMAC-SHA256");
        parametersForURLSigning.put(OAUTH_TIMESTAMP,  currentTime.toString());
        // The token parameter carries the consumer key, matching the oauth_token value written
        // into the header.
        parametersForURLSigning.put(OAUTH_ACCESS_TOKEN, consumerKey );
        parametersForURLSigning.put(OAUTH_VERSION, OAUTH_VERSION_VALUE);

        return parametersForURLSigning;
    }

    private static String buildOAuthHeader(String baseURLtoSign, String consumerKey, String consumerSecret, Long currentTime) throws UnsupportedEncodingException {

        String OAUTH_SIGNATURE = "oauth_signature";

        // Base64 output can contain "+", "/" and "=", so the signature is percent-encoded before
        // it is quoted.
        String signature = encode(signBaseURL(baseURLtoSign, consumerSecret));

        return OAUTH_CONSUMER_KEY + "=\"" + consumerKey + "\", "
                + OAUTH_NONCE + "=\"" + "" + "\", "
                + OAUTH_SIGNATURE + "=\"" + signature + "\", "
                + OAUTH_SIGNATURE_METHOD + "=\"" + "HMAC-SHA256" + "\", "
                + OAUTH_TIMESTAMP + "=\"" + currentTime + "\", "
                + OAUTH_ACCESS_TOKEN + "=\"" + consumerKey +"\", "
                + OAUTH_VERSION+"=\"" +OAUTH_VERSION_VALUE + "\"";
    }

    private static String signBaseURL(String baseURLtoSign, String consumerSecret) throws UnsupportedEncodingException {

        // The key is the encoded secret followed by "&", with nothing after the separator.
        String signingKey = encode(consumerSecret) + "&";
        SecretKeySpec keySpec = new SecretKeySpec(signingKey.getBytes(), "HmacSHA256");
        Mac mac;
        try {
            mac = Mac.getInstance ("HmacSHA256");
            mac.init(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeyException exception) {
            // Every Java platform must provide HmacSHA256, so these checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(exception);
        }

        // getBytes with no argument uses the platform default charset.
        byte[] result = mac.doFinal(baseURLtoSign.getBytes());
        return Base64.getEncoder().encodeToString(result);
    }
}

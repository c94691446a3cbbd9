/*
 * Keeps one process-wide provider that fetches and holds an access token from the token endpoint.
 * initializeWardenTokenConfigurations must run before refreshWardenToken, because it stores the
 * credentials and creates the static HttpRestCaller that getWardenToken uses. The device name and
 * MAC address act as the OAuth consumer key and secret. The token stays null until a refresh
 * succeeds.
 */
package com.lanvatix.wmrestlib.authenticator;

import com.lanvatix.wmrestlib.caller.HttpRestCaller;
import com.lanvatix.wmrestlib.entity.RequestParam;

public class WardenTokenProvider {

    private static WardenTokenProvider instance = null;
    private String token;
    private String username;
    private String password;
    private String url;
    private String consumerKey;
    private String consumerSecret;
    private static HttpRestCaller httpRestCaller;

    private WardenTokenProvider() {
        // constructor blank
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static WardenTokenProvider getInstance() {
        if (instance == null) {
            instance = new WardenTokenProvider();
            return instance;
        } else return instance;
    }

    public void refreshWardenToken() throws Exception {
        getInstance().setToken(getWardenToken());
    }

    private String getWardenToken() throws Exception {

        httpRestCaller.printRawResponse(true);
        String oauthHeader = WardenOAuthGenerator.generateWardenOAuthHeader(url, consumerKey, consumerSecret);
        // The signed OAuth value travels as a header parameter, while the username and grant type
        // go in the payload.
        RequestParam oauthHeaderParam = new RequestParam("OAuth-Authorization", oauthHeader,
                "HeaderParam");
        RequestParam usernameParam = new RequestParam("username", consumerKey, "PayloadParam");
        RequestParam grantType = new RequestParam("grant_type", "password", "PayloadParam");
        RequestParam[] requestParams = {oauthHeaderParam, usernameParam, grantType};
        WardenToken token = httpRestCaller.callWardenAuth(url + "/warden/oauth/token", requestParams,
                    this.username, this.password, 5000, consumerKey, consumerSecret);
        // Only the accessToken field of the response is kept.
        return token.accessToken;
    }

    //Function call for initializing warden token configurations
    public void initializeWardenTokenConfigurations(String username, String password, String url, String deviceName, String macAddress) throws Exception {
        this.username = username;
        this.password = password;
        this.url = url;
        this.consumerKey = deviceName;
        this.consumerSecret = macAddress;
        // The caller is static, so initializing again replaces it for every user of the provider.
        httpRestCaller = new HttpRestCaller(url, 10000, 360000, null, 0, "lanvatix.wmrestclient");
    }

    public String getAccessToken() {
        // Reads through getInstance, so the token always comes from the singleton.
        return getInstance().token;
    }

    public void setToken(String newToken) {
        getInstance().token = newToken;
    }

}

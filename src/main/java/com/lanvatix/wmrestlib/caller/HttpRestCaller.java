/*
 * Sends HTTP GET, POST, PUT and DELETE requests through the Jersey 1 client and returns the
 * response body mapped to a caller-chosen type by Jackson. The many call overloads fill in
 * defaults and lead to finalCall. finalCall builds a client with the timeout, proxy and
 * hostname-verification settings, turns RequestParam entries into query, path, form, file and
 * header parts through addParameters, and sends the request through callWebservice. Transport
 * exceptions are retried in a loop, while retryable HTTP statuses and 401 responses make finalCall
 * call itself with one attempt fewer; for a 401 the Warden token is refreshed first. The instance
 * holds the status lists, default URL, content type, an attempt counter and the last response
 * size, so its state carries over from one call to the next.
 */
package com.lanvatix.wmrestlib.caller;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.oauth.client.OAuthClientFilter;
import com.sun.jersey.oauth.signature.OAuthParameters;
import com.sun.jersey.oauth.signature.OAuthSecrets;
import com.lanvatix.wmrestlib.authenticator.WardenOAuthGenerator;
import com.lanvatix.wmrestlib.authenticator.WardenToken;
import com.lanvatix.wmrestlib.authenticator.WardenTokenProvider;
import com.lanvatix.wmrestlib.entity.RequestParam;
import com.lanvatix.wmrestlib.exception.WSException;
import com.lanvatix.wmrestlib.log.WMLoggers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import lanvatix.entities.ParametersNameValue;
import lanvatix.networkdiagnostics.NetworkDiagnosticsUtil;

public class HttpRestCaller {
    public static final String REQUEST_METHOD_GET = "GET";
    public static final String REQUEST_METHOD_POST = "POST";
    public static final String REQUEST_METHOD_PUT = "PUT";
    public static final String REQUEST_METHOD_DELETE = "DELETE";

    protected final String REQUEST_PARAM_START_DEVICEID = "callerId";
    protected final String REQUEST_PARAM_START_CALLERKEY = "callerKey";

    private final String INVALID_REQUEST_PARAM_TYPE_ERROR_MESSAGE = "Found RequestParam with an unsupported type: ";

    /**
     * Default target used by the overloads that take no URL and by callWithJsonBody; the
     * constructors without a url argument leave it null.
     */
    private String url;
    private int connectTimeout;
    private int readTimeout;
    private String proxyHost;
    private int proxyPort;
    /**
     * Set from the Content-Length of the last accepted response; 0 until then, and -1 when Jersey
     * reports no length.
     */
    private int responseSizeInBytes = 0;
    private boolean shouldPrintRawResponse = false;
    /**
     * Incremented for every request attempt made through finalCall on this instance and never
     * reset, so error messages report the total for the instance, not for one call.
     */
    private int attemptedCalls = 0;
    /**
     * Passed to ConnectionFactory each time a client is built, so a toggle affects the next
     * request.
     */
    private boolean disableHostnameVerification = false;
    /**
     * Statuses treated as success; OK and NO_CONTENT by default, extended through expectCode.
     */
    private ArrayList<ClientResponse.Status> acceptableHttpErrorCodes;
    /**
     * Statuses for which finalCall retries by calling itself, while attempts remain.
     */
    private ArrayList<ClientResponse.Status> networkFailureHttpErrorCodes;
    /**
     * Statuses that trigger a Warden token refresh followed by a retry.
     */
    private ArrayList<ClientResponse.Status> unauthorizedHttpErrorCodes;
    /**
     * Content type for POST, PUT and DELETE builders; null selects
     * application/x-www-form-urlencoded in addParameters.
     */
    private String contentType;

    private WMLoggers log;

    /**
     * Convenience constructors below all delegate to the String-logger constructor with the
     * default logger name "lanvatix.wmrestclient"; those without url or proxy pass null and 0.
     */
    public HttpRestCaller(int connectTimeout, int readTimeout) {
        this(null, connectTimeout, readTimeout, null, 0, "lanvatix.wmrestclient");
    }

    public HttpRestCaller(String url, int connectTimeout, int readTimeout) {
        this(url, connectTimeout, readTimeout, null, 0, "lanvatix.wmrestclient");
    }

    public HttpRestCaller(int connectTimeout, int readTimeout, String proxyHost, int proxyPort) {
        this(null, connectTimeout, readTimeout, proxyHost, proxyPort, "lanvatix.wmrestclient");
    }

    public HttpRestCaller(int connectTimeout, int readTimeout, String proxyHost, int proxyPort, String loggerName) {
        this(null, connectTimeout, readTimeout, proxyHost, proxyPort, loggerName);
    }

    public HttpRestCaller(String url, int connectTimeout, int readTimeout, String proxyHost, int proxyPort) {
        this(url, connectTimeout, readTimeout, proxyHost, proxyPort, "lanvatix.wmrestclient");
    }

    /**
     * Main constructor; it stores the connection settings and builds the three default status
     * lists consulted by finalCall.
     */
    public HttpRestCaller(String url, int connectTimeout, int readTimeout, String proxyHost, int proxyPort, String loggerName) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;

        log = new WMLoggers(loggerName);


        /**
         * Configure list of acceptable return codes
         */
        this.acceptableHttpErrorCodes = new ArrayList<ClientResponse.Status>();
        acceptableHttpErrorCodes.add(ClientResponse.Status.OK);
        acceptableHttpErrorCodes.add(ClientResponse.Status.NO_CONTENT);


        // These five statuses count as transient failures, so a 404 or 500 is also retried rather
        // than raised at once.
        this.networkFailureHttpErrorCodes = new ArrayList<ClientResponse.Status>();
        networkFailureHttpErrorCodes.add(ClientResponse.Status.REQUEST_TIMEOUT);
        networkFailureHttpErrorCodes.add(ClientResponse.Status.GATEWAY_TIMEOUT);
        networkFailureHttpErrorCodes.add(ClientResponse.Status.INTERNAL_SERVER_ERROR);
        networkFailureHttpErrorCodes.add(ClientResponse.Status.NOT_FOUND);
        networkFailureHttpErrorCodes.add(ClientResponse.Status.SERVICE_UNAVAILABLE);

        this.unauthorizedHttpErrorCodes = new ArrayList<ClientResponse.Status>();
        unauthorizedHttpErrorCodes.add(ClientResponse.Status.UNAUTHORIZED);

    }

    /**
     * Takes a logger object instead of a name and builds the same three status lists as the
     * String-logger constructor, so changes to the defaults must be made in both.
     */
    public HttpRestCaller(String url, int connectTimeout, int readTimeout, String proxyHost, int proxyPort, Object logger) {

        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;

        this.log = new WMLoggers(logger);

        this.acceptableHttpErrorCodes = new ArrayList<ClientResponse.Status>();
        acceptableHttpErrorCodes.add(ClientResponse.Status.OK);
        acceptableHttpErrorCodes.add(ClientResponse.Status.NO_CONTENT);


        this.networkFailureHttpErrorCodes = new ArrayList<ClientResponse.Status>();
        networkFailureHttpErrorCodes.add(ClientResponse.Status.REQUEST_TIMEOUT);
        networkFailureHttpErrorCodes.add(ClientResponse.Status.GATEWAY_TIMEOUT);
        networkFailureHttpErrorCodes.add(ClientResponse.Status.INTERNAL_SERVER_ERROR);
        networkFailureHttpErrorCodes.add(ClientResponse.Status.NOT_FOUND);
        networkFailureHttpErrorCodes.add(ClientResponse.Status.SERVICE_UNAVAILABLE);

        this.unauthorizedHttpErrorCodes = new ArrayList<ClientResponse.Status>();
        unauthorizedHttpErrorCodes.add(ClientResponse.Status.UNAUTHORIZED);

    }

    /**
     * Convenience method for accepting an additional return code as acceptable
     *
     * @param code the status to accept
     * @return this caller
     */
    public HttpRestCaller expectCode(ClientResponse.Status code) {
        // Adds to the success list for every later call on this instance; a duplicate has no
        // effect on the contains checks.
        this.acceptableHttpErrorCodes.add(code);
        return this;
    }

    /**
     * Applies to builders created afterwards; passing null restores the form-urlencoded default.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void disableHostnameVerification() {
        this.disableHostnameVerification = true;
    }

    public void enableHostnameVerification() {
        this.disableHostnameVerification = false;
    }

    /**
     * Sends without OAuth, basic auth or a Warden token.
     */
    public <T> T call(String url, RequestParam[] requestParams, Class<T> returnType,
                      String requestMethod, int maxCallAttempts, int sleepInterval) throws WSException, Exception {
        return call(url, requestParams, returnType, requestMethod, null, null, maxCallAttempts, sleepInterval, false);
    }

    /**
     * Passes null user name and password, so no basic-auth filter is added.
     */
    public <T> T call(String url, RequestParam[] requestParams, Class<T> returnType,
                      String requestMethod, String oAuthKey, String oAuthSecret, int maxCallAttempts, int sleepInterval, boolean useWardenToken) throws WSException, Exception {
        return this.call(url, requestParams, returnType, requestMethod, oAuthKey, oAuthSecret, maxCallAttempts, sleepInterval, null, null, useWardenToken);
    }

    public <T> T call(String url, RequestParam[] requestParams, Class<T> returnType,
                      String requestMethod, String oAuthKey, String oAuthSecret, int maxCallAttempts, int sleepInterval) throws WSException, Exception {
        return call(url, requestParams, returnType, requestMethod, oAuthKey, oAuthSecret, maxCallAttempts, sleepInterval, false);
    }

    /**
     * Uses the instance url set at construction.
     */
    public <T> T call(RequestParam[] requestParams, Class<T> returnType,
                      String requestMethod, String oAuthKey, String oAuthSecret, int maxCallAttempts, int sleepInterval) throws WSException, Exception {
        return call(url, requestParams, returnType, requestMethod, oAuthKey, oAuthSecret, maxCallAttempts, sleepInterval, false);
    }

    public <T> T call(RequestParam[] requestParams, Class<T> returnType,
                      String requestMethod, String oAuthKey, String oAuthSecret, int maxCallAttempts, int sleepInterval, boolean useWardenToken) throws WSException, Exception {
        return this.call(this.url, requestParams, returnType, requestMethod, oAuthKey, oAuthSecret, maxCallAttempts, sleepInterval, useWardenToken);
    }


    /**
     * Basic-auth variant; the Warden token is not used.
     */
    public <T> T call(String url, RequestParam[] requestParams, Class<T> returnType,
                      String requestMethod, String oAuthKey, String oAuthSecret, int maxCallAttempts, int sleepInterval, String userName,
                      String password) throws Exception {
        return call(url, requestParams, returnType, requestMethod, oAuthKey, oAuthSecret, maxCallAttempts, sleepInterval, userName, password, false);
    }


    /**
     * POSTs to url with HTTP basic auth and returns the WardenToken read from a 200 response. Any
     * exception, including the WSException raised for a non-200 status, is caught. After the first
     * failure the loop runs again; after the second it is logged and rethrown, so at most two
     * requests are sent.
     */
    public WardenToken callWardenAuth(String url, RequestParam[] requestParams,
                                      String username, String password,
                                      int sleepInterval, String consumerKey,
                                      String consumerSecret) throws Exception {

        int i = 0;
        WardenToken responseEntity = null;
        ClientResponse response = null;

        while (true) {
            try {
                i++;
                WardenOAuthGenerator.generateWardenOAuthHeader(url, consumerKey, consumerSecret);

                // A fresh client with the configured timeouts and the Jackson provider is built on
                // each attempt.
                ClientConfig clientConfig = new DefaultClientConfig();
                clientConfig.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, connectTimeout);
                clientConfig.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT, readTimeout);
                clientConfig.getClasses().add(JacksonJsonProvider.class);

                URLConnectionClientHandler ch = new URLConnectionClientHandler(new ConnectionFactory(proxyHost, proxyPort, disableHostnameVerification));
                Client client = new Client(ch, clientConfig);
                client.addFilter(new HTTPBasicAuthFilter(username, password));
                MultivaluedMapImpl map = new MultivaluedMapImpl();
                // No OAuth key and no Bearer header; POST means the builder gets the contentType
                // field or the form default.
                WebResource.Builder requestBuilder = addParameters(url, client, requestParams, null, null, map, REQUEST_METHOD_POST, false);
                response = callWebservice(REQUEST_METHOD_POST, requestBuilder, map, null);

                if (response.getStatus() == 200) {
                    return response.getEntity(WardenToken.class);
                } else {
                    response.close();
                    throw new WSException("Failed to fetch Warden token with error response: " + (response != null ? response.getStatus() : "500"));
                }

            } catch (Exception ex) {
                //the first failure is retried once, the second is rethrown
                if (i > 1) {
                    log.error("Failed to call fetch Warden token...", ex);
                    throw ex;
                }
                if (i >= 2) {
                    return responseEntity;
                }
            }
        }
    }

    /**
     * Delegates to finalCall with no JSON body.
     */
    public <T> T call(String url, RequestParam[] requestParams, Class<T> returnType,
                      String requestMethod, String oAuthKey, String oAuthSecret, int maxCallAttempts, int sleepInterval, String userName,
                      String password, boolean useWardenToken) throws WSException, Exception {


        return finalCall(url, requestParams, returnType, requestMethod, oAuthKey, oAuthSecret, maxCallAttempts, sleepInterval, userName,
                password, useWardenToken, null);
    }


    /**
     * Uses the instance url; requestBody is only sent for POST, because callWebservice ignores it
     * for other methods.
     */
    public <T> T callWithJsonBody(RequestParam[] requestParams, Class<T> returnType,
                                  String requestMethod, String oAuthKey, String oAuthSecret, int maxCallAttempts, int sleepInterval, String userName,
                                  String password, boolean useWardenToken, String requestBody) throws WSException, Exception {

        return finalCall(url, requestParams, returnType, requestMethod, oAuthKey, oAuthSecret, maxCallAttempts, sleepInterval, userName, password, useWardenToken, requestBody);
    }

    /**
     * Performs one request with retries and maps the response. ClientHandlerException failures are
     * retried in the loop below up to maxCallAttempts. After a response arrives, accepted statuses
     * return the mapped entity and retryable or 401 statuses recurse with maxCallAttempts reduced
     * by one. Any other status throws with the response body in the message.
     */
    private <T> T finalCall(String url, RequestParam[] requestParams, Class<T> returnType,
                            String requestMethod, String oAuthKey, String oAuthSecret, int maxCallAttempts, int sleepInterval, String userName,
                            String password, boolean useWardenToken, String requestBody) throws WSException, Exception {

        // The client is built once per invocation and reused by the transport retries; each
        // recursive retry builds its own.
        ClientConfig clientConfig = new DefaultClientConfig();
        clientConfig.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, connectTimeout);
        clientConfig.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT, readTimeout);
        clientConfig.getClasses().add(JacksonJsonProvider.class);

        URLConnectionClientHandler ch = new URLConnectionClientHandler(new ConnectionFactory(proxyHost, proxyPort, disableHostnameVerification));
        Client client = new Client(ch, clientConfig);
        // Basic auth is added only for a non-empty user name.
        if (userName != null && !userName.equals("")) {
            client.addFilter(new HTTPBasicAuthFilter(userName, password));
        }
        MultivaluedMapImpl map = new MultivaluedMapImpl();
        // The builder for the first attempt; retries rebuild both map and builder.
        WebResource.Builder requestBuilder = addParameters(url, client, requestParams, oAuthKey, oAuthSecret, map, requestMethod, useWardenToken);
        ClientResponse response = null;
        Exception exception = null;
        // Counts the requests sent in this invocation, the successful one included; the
        // status-based retry checks below also use it.
        int i = 0;
        boolean isSuccessfulCall = false;
        do {
            try {
                if (i > 0) { //current iteration is a retry attempt re-add paramaters which were consumed by previous call
                    log.info("Retrying web service call number: " + i);
                    map = new MultivaluedMapImpl();
                    requestBuilder = addParameters(url, client, requestParams, oAuthKey, oAuthSecret, map, requestMethod, useWardenToken); //re-add params
                }
                log.info("Calling WS '" + url + "' STARTED");
                this.attemptedCalls++;
                response = callWebservice(requestMethod, requestBuilder, map, requestBody);
                log.info("Web service: '" + url + "' ENDED");
                isSuccessfulCall = true;
                // Bumped after success too, so i equals the number of requests sent.
                i++;
            } catch (ClientHandlerException ex) {
                log.error("Failed to call web service with URL " + url, ex);
                exception = ex;
                // Sleeps even after the last failed attempt. With maxCallAttempts 3, failures
                // raise i to 1 and 2 and continue; the third gives ++i == 3, which is not less
                // than 3, so the loop exits unsuccessful. With 0 or 1 only one attempt is made.
                Thread.sleep(sleepInterval);
                if (++i < maxCallAttempts) {
                    continue; //retry web service call
                }
            }
            //if we are here then either call was successful or exception handler expended retry attempts
            break;
        } while (true);


        if (!isSuccessfulCall) {
            //if we get here our retry attempts have expired
            String networkDiagnosticsMessage = NetworkDiagnosticsUtil.getWebServiceNetworkDiagnosticsWithoutStackTrace(url.substring(url.lastIndexOf("/"), url.length()), url, getParameterNameValue(requestParams), exception, true);
            throw new WSException("Failed to call " + url + " after " + this.attemptedCalls + " attempts. " + networkDiagnosticsMessage, exception);
        }

        if (successfulHttpResponse(response.getStatus())) {
            try {
                // Recorded before the body is read, so it is set even if mapping fails.
                this.setResponseSizeInBytes(response.getLength());
                if (response.getStatus() != 204) {
                    if (shouldPrintRawResponse) {
                        //force buffer so the entity can be read twice
                        response.bufferEntity();
                        log.debug("Data returned from web service:\n" + response.getEntity(String.class));
                        response.getEntityInputStream().reset();//reset stream for the read below
                    }
                    // A body that does not match returnType fails inside getEntity, and the
                    // finally block still closes the response.
                    return response.getEntity(returnType);
                } else//204 No Content has no entity
                {
                    return null;
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } else if (networkFailureHttpResponse(response.getStatus())
                && response.getStatus() != 701 //HTTP code 701 is not retried
                && i < maxCallAttempts) {
            // Example with maxCallAttempts 3 and every reply 503: i is 1 each time, so invocations
            // with 3 and 2 recurse, while the one with 1 fails i < maxCallAttempts and reaches the
            // generic exception, for three requests in all. Transport retries earlier in the
            // invocation raise i and use up this allowance.
            maxCallAttempts--;
            response.close();
            log.debug("Retrying to call " + url + " after " + (sleepInterval / 1000) + " seconds.");
            Thread.sleep(sleepInterval);
            // Recursion rebuilds client and parameters from the original requestParams.
            return this.finalCall(url, requestParams, returnType, requestMethod, oAuthKey, oAuthSecret, maxCallAttempts, sleepInterval, userName, password, useWardenToken, requestBody);
        } else if (this.unauthorizedHttpResponse(response.getStatus()) && i < maxCallAttempts) {
            maxCallAttempts--;
            response.close();
            try {
                // The token is refreshed before retrying; a refresh failure is raised with the
                // HTTP status and the refresh error as cause.
                WardenTokenProvider.getInstance().refreshWardenToken();
            } catch (Exception ex) {
                throw new Exception("WebService ended with HTTP status code: " + response.getStatus() + ", could not fetch Warden authentication token.", ex);
            }
            Thread.sleep(sleepInterval);
            // Forces useWardenToken to true so the retry carries a Bearer header with the
            // refreshed token, even if the original call did not ask for one.
            return this.finalCall(url, requestParams, returnType, requestMethod, oAuthKey, oAuthSecret, maxCallAttempts, sleepInterval, userName, password, true, requestBody);
        } else {
            // Reached for any status in none of the three lists, or for a retryable or 401 status
            // once attempts are used up; the body is read as a String for the message.
            throw new Exception("WebService ended with http status code: " + response.getStatus() + ", with the error code: " + response.getEntity(String.class) + " - webservice url is: " + url + ", key: " + oAuthKey + " - number of call attemps = " + this.attemptedCalls);
        }


    }

    /**
     * Builds the request for url from requestParams. Each entry is matched on its exact,
     * case-sensitive type string. Payload, query, path and file entries are applied to the
     * resource and removed from a working copy of the list. Once the builder exists, the entries
     * left must all be HeaderParam, or an exception is thrown. It also adds the OAuth filter, the
     * content type and the Bearer header.
     */
    private WebResource.Builder addParameters(String url, Client client, RequestParam[] requestParams, String oAuthKey, String oAuthSecret, MultivaluedMapImpl map, String requestMethod, boolean useWardenToken) throws Exception {
        WebResource webResource = client.resource(url);
        if (oAuthKey != null && oAuthSecret != null) {
            OAuthSecrets secrets = new OAuthSecrets().consumerSecret(oAuthSecret);
            // The consumer key doubles as the token, and requests are signed with HMAC-SHA1.
            OAuthParameters params = new OAuthParameters().consumerKey(oAuthKey).signatureMethod("HMAC-SHA1").version("1.0").nonce("").token(oAuthKey);
            OAuthClientFilter oauthFilter = new OAuthClientFilter(client.getProviders(), params, secrets);
            webResource.addFilter(oauthFilter);
        }
        //we must process each request param in a list where we have full control of the type and it's position before a WebResource.Builder is instantiated
        ArrayList<RequestParam> requestParamsList = new ArrayList<RequestParam>(Arrays.asList(requestParams));
        File file = null;
        for (int i = 0; i < requestParamsList.size(); i++) {
            boolean parameterTypeFound = false;//allows safe removal of known types while throwing exception on unknowns
            RequestParam requestParam = requestParamsList.get(i);
            if (requestParam.getParamType().equals("PayloadParam")) {
                // Form fields go into map, which callWebservice sends as the entity for POST, PUT
                // and DELETE.
                map.add(requestParam.getParamName(), requestParam.getParamValue());
                parameterTypeFound = true;
            } else if (requestParam.getParamType().equals("QueryParam")) {
                // queryParam returns a new WebResource, hence the reassignment.
                webResource = webResource.queryParam(requestParam.getParamName(), requestParam.getParamValue());
                parameterTypeFound = true;
            } else if (requestParam.getParamType().equals("PathParam")) {
                // Only the value is used; it is appended as a path segment in list order, so
                // [PathParam "v1", PathParam "items"] yields url/v1/items.
                webResource = webResource.path(requestParam.getParamValue());
                parameterTypeFound = true;
            } else if (requestParam.getParamType().equals("FilePath")) {
                // A later FilePath replaces an earlier one; the file becomes the request entity.
                file = new File(requestParam.getParamValue());
                parameterTypeFound = true;
            }
            //remove from list and adjust list index if we found a parameter type
            if (parameterTypeFound) {
                requestParamsList.remove(i);
                // Steps back so the element that shifted into index i is checked next. For [Query,
                // Header, Payload], i=0 removes Query and i becomes -1; the next pass is i=0,
                // Header, which is kept; i=1 then removes Payload, leaving [Header].
                i--;
            }
        }
        WebResource.Builder builder = null;
        //we adjust content type according to request method.  Each must be evaluated next:
        if (requestMethod.equals(REQUEST_METHOD_POST) || requestMethod.equals(REQUEST_METHOD_PUT) || requestMethod.equals(REQUEST_METHOD_DELETE)) {
            if (this.contentType != null) {
                builder = webResource.type(this.contentType);
            } else //default
            {
                builder = webResource.type("application/x-www-form-urlencoded");
            }
        } else if (requestMethod.equals(REQUEST_METHOD_GET)) {
            // GET sets no content type.
            builder = webResource.getRequestBuilder();
        } else {
            throw new Exception("unsupported request method: " + requestMethod);
        }
        // Set after the content type, so the file is sent with that type.
        if (file != null)
            builder = builder.entity(file);
        if (useWardenToken)
            builder.header("Authorization", "Bearer " + WardenTokenProvider.getInstance().getAccessToken());
        // Headers are applied last because they need the builder, which cannot exist until the
        // resource's path and query are final.
        for (RequestParam requestParam : requestParamsList) {
            if (requestParam.getParamType().equals("HeaderParam")) {
                builder = builder.header(requestParam.getParamName(), requestParam.getParamValue());
            } else {
                throw new Exception(INVALID_REQUEST_PARAM_TYPE_ERROR_MESSAGE + requestParam.getParamType());
            }
        }
        return builder;
    }

    /**
     * Copies name and value pairs in the same order for the network diagnostics message.
     */
    private ParametersNameValue[] getParameterNameValue(RequestParam[] requestParams) {
        ParametersNameValue[] parametersNameValue = new ParametersNameValue[requestParams.length];
        for (int i = 0; i < requestParams.length; i++) {
            parametersNameValue[i] = new ParametersNameValue(requestParams[i].getParamName(), requestParams[i].getParamValue());
        }
        return parametersNameValue;
    }

    /**
     * Dispatches on the method name, with the same method set that addParameters accepts.
     */
    private ClientResponse callWebservice(String requestMethod, WebResource.Builder requestBuilder, MultivaluedMapImpl map, String requestBody) throws Exception {
        ClientResponse response = null;
        if (requestMethod.equals(REQUEST_METHOD_GET)) {
            response = requestBuilder.get(ClientResponse.class);
        } else if (requestMethod.equals(REQUEST_METHOD_POST)) {
            if (requestBody != null && !requestBody.equals("")) {
                // A non-empty JSON body sets Accept and Content-Type to application/json and
                // replaces the form map entirely.
                response = requestBuilder.accept("application/json").type("application/json").post(ClientResponse.class, requestBody);
            } else {
                // With no form fields the request goes out with whatever entity the builder
                // already holds, such as a file.
                if (map.isEmpty())
                    response = requestBuilder.post(ClientResponse.class);
                else
                    response = requestBuilder.post(ClientResponse.class, map);
            }
        } else if (requestMethod.equals(REQUEST_METHOD_PUT)) {
            if (map.isEmpty())
                response = requestBuilder.put(ClientResponse.class);
            else
                response = requestBuilder.put(ClientResponse.class, map);
        } else if (requestMethod.equals(REQUEST_METHOD_DELETE)) {
            // DELETE sends the form map as a body when it has fields.
            if (map.isEmpty())
                response = requestBuilder.delete(ClientResponse.class);
            else
                response = requestBuilder.delete(ClientResponse.class, map);
        } else {
            throw new Exception("Request method '" + requestMethod + "' is not supported");
        }
        return response;
    }

    private boolean successfulHttpResponse(int statusCode) {
        // Codes with no matching Status constant, such as 701, map to null and so are found in no
        // default list; the same applies to the other two checks.
        ClientResponse.Status status = ClientResponse.Status.fromStatusCode(statusCode);
        return acceptableHttpErrorCodes.contains(status);
    }

    private boolean networkFailureHttpResponse(int statusCode) {
        ClientResponse.Status status = ClientResponse.Status.fromStatusCode(statusCode);
        return networkFailureHttpErrorCodes.contains(status);
    }

    private boolean unauthorizedHttpResponse(int statusCode) {
        ClientResponse.Status status = ClientResponse.Status.fromStatusCode(statusCode);
        return unauthorizedHttpErrorCodes.contains(status);
    }

    /**
     * Size recorded from the most recent accepted response on this instance.
     */
    public int getResponseSizeInBytes() {
        return responseSizeInBytes;
    }

    private void setResponseSizeInBytes(int responseSizeInBytes) {
        this.responseSizeInBytes = responseSizeInBytes;
    }


    /**
     * When enabled, accepted bodies are buffered in memory and logged at debug level before being
     * mapped.
     */
    public void printRawResponse(boolean print) {
        shouldPrintRawResponse = print;
    }
}

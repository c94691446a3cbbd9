/*
 * Supplies Jersey with HttpURLConnections. It routes them through an HTTP proxy when it is given a
 * non-empty host, and it can optionally accept any hostname on HTTPS connections.
 */
package com.lanvatix.wmrestlib.caller;

import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class ConnectionFactory implements HttpURLConnectionFactory {

    Proxy proxy;
    private String proxyHost;
    private int port;
    private boolean disableHostnameVerification;

    public ConnectionFactory(String proxyHost, int port, boolean disableHostnameVerification) {
        this.proxyHost = proxyHost;
        this.port = port;
        this.disableHostnameVerification = disableHostnameVerification;
    }

    /**
     * Leaves proxy null when the host is null or empty. This runs on every connection, but a proxy
     * that has been set is never cleared.
     */
    private void initializeProxy() {
        if (proxyHost != null) {
            if (!(proxyHost.equals(""))) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
            }
        }
    }

    @Override
    public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        initializeProxy();
        URLConnection connection;
        if (proxy == null)
            connection = url.openConnection();
        else
            connection = url.openConnection(proxy);
        // The replacement verifier returns true for every host. It is installed only when the flag
        // is set and the connection is HTTPS.
        if (disableHostnameVerification && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            });
        }
        // The cast assumes an http or https URL. Other protocols would throw ClassCastException
        // here.
        return (HttpURLConnection) connection;
    }
}

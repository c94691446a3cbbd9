// Stand-in for the maker's separate network diagnostics library, which no registry serves.
package lanvatix.networkdiagnostics;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import lanvatix.entities.ParametersNameValue;

/**
 * Describes a failed web service call: the service, its url and parameters, the exception chain
 * without stack traces and, when asked, whether the url's host resolves and its port accepts a
 * TCP connection.
 */
public class NetworkDiagnosticsUtil {
    private static final int CONNECT_TIMEOUT = 2000;

    public static String getWebServiceNetworkDiagnosticsWithoutStackTrace(String serviceName, String url,
            ParametersNameValue[] parameters, Exception exception, boolean runNetworkTests) {
        StringBuilder report = new StringBuilder("Network diagnostics for service '" + serviceName + "', url " + url + ".");
        report.append(" Parameters:");
        for (ParametersNameValue parameter : parameters) {
            report.append(' ').append(parameter.getName()).append('=').append(parameter.getValue());
        }
        report.append('.');
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            report.append(" Caused by ").append(cause.getClass().getName()).append(": ").append(cause.getMessage()).append('.');
        }
        if (runNetworkTests) {
            report.append(' ').append(testConnection(url));
        }
        return report.toString();
    }

    private static String testConnection(String url) {
        String host;
        int port;
        InetAddress address;
        try {
            URL parsed = new URL(url);
            host = parsed.getHost();
            port = parsed.getPort() != -1 ? parsed.getPort() : parsed.getDefaultPort();
        } catch (Exception ex) {
            return "The url could not be parsed: " + ex.getMessage() + ".";
        }
        try {
            address = InetAddress.getByName(host);
        } catch (Exception ex) {
            return "Host " + host + " could not be resolved: " + ex.getMessage() + ".";
        }
        String result = "Host " + host + " resolved to " + address.getHostAddress() + ".";
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            return result + " A TCP connection to port " + port + " was opened.";
        } catch (Exception ex) {
            return result + " A TCP connection to port " + port + " failed: " + ex.getMessage() + ".";
        }
    }
}

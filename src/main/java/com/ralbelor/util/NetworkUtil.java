/*
 * Reports whether a network is connected, either any network or Wi-Fi only, and hands out two
 * lazily built, process-wide HTTP clients: an OkHttp client and an Apache HttpClient whose https
 * connections go through the nested TLS socket factory. Each client is created on its first
 * request under the class lock and then reused, so the timeout constants apply to every caller.
 * The two public Apache accessors return the same instance.
 */
package com.ralbelor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Network state and the app's shared HTTP clients (OkHttp, and Apache HttpClient for uploads and
 * downloads). No certificates are pinned: connections are checked against the system's trusted
 * certificates.
 */
public class NetworkUtil {
    /**
     * Connect timeout in seconds for both clients; the Apache config multiplies it by 1000 because
     * it takes milliseconds, so 30 becomes 30000.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 30;
    /**
     * Used as OkHttp's read and write timeouts and as the Apache socket timeout, where 60 s
     * becomes 60000 ms.
     */
    private static final int READ_TIMEOUT_SECONDS = 60;

    /**
     * Built on the first call of okHttpClient and shared afterwards; only read or written under
     * the class lock.
     */
    private static OkHttpClient okHttpClient;
    private static HttpClient httpClient;

    /**
     * True only when an active network exists and reports itself connected; a missing
     * ConnectivityManager or no active network gives false.
     */
    public static boolean hasNetConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Same check as hasNetConnectivity, plus the active network must be of type Wi-Fi, so a
     * connected mobile network gives false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Synchronized on the class so that two threads racing on the first call cannot build two
     * clients.
     */
    public static synchronized OkHttpClient okHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * The client of the case uploads.
     */
    public static HttpClient httpClient(Context context) {
        return sharedHttpClient();
    }

    /**
     * The client of file downloads from web pages (the same client: nothing is pinned).
     */
    public static HttpClient httpClientWithoutPin(Context context) {
        return sharedHttpClient();
    }

    /**
     * The connections are made here rather than by the library's default TLS factory: that one
     * (SSLConnectionSocketFactory) needs org.apache.http.conn.ssl classes of its own version, and
     * Android's own older copies of those classes take their place, so it cannot even load.
     */
    private static synchronized HttpClient sharedHttpClient() {
        if (httpClient == null) {
            // Maps URL schemes to socket factories: http uses plain sockets and https the
            // TlsSocketFactory below; the pool built here is shared by every later caller.
            PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .register("https", new TlsSocketFactory())
                            .build());
            // useSystemProperties lets JVM system properties, such as proxy settings, apply to
            // this client; the request config supplies default timeouts in milliseconds.
            httpClient = HttpClientBuilder.create()
                    .useSystemProperties()
                    .setConnectionManager(connections)
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setConnectTimeout(CONNECT_TIMEOUT_SECONDS * 1000)
                            .setSocketTimeout(READ_TIMEOUT_SECONDS * 1000)
                            .build())
                    .build();
        }
        return httpClient;
    }

    /**
     * TLS over the platform's socket factory, with the host name checked as HttpsURLConnection
     * checks it.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            // Returns an unconnected plain socket; TLS is layered on only after connectSocket has
            // connected it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // Reuses a socket supplied by the connection manager, otherwise makes a fresh one.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            // The raw TCP connection is made first, with the timeout in milliseconds, before any
            // TLS begins.
            plain.connect(remoteAddress, connectTimeout);
            // Passes the requested host name, not the resolved address, so the certificate is
            // later checked against the name the caller asked for.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // With autoClose set to true, closing the TLS socket also closes the underlying plain
            // socket.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            // Forces the handshake now, so the session holds the server's certificates before the
            // host name is verified.
            ssl.startHandshake();
            // On a name mismatch, the socket is closed and SSLPeerUnverifiedException is thrown,
            // so the request fails before any data is sent.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("The certificate does not match " + target);
            }
            return ssl;
        }
    }
}

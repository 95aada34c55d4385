package com.ralbelor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Network state and the app's shared HTTP clients (OkHttp, and Apache HttpClient for uploads and
 * downloads). No certificates are pinned: connections are checked against the system's trusted
 * certificates.
 */
public class NetworkUtil {
    private static final int CONNECT_TIMEOUT_SECONDS = 30;
    private static final int READ_TIMEOUT_SECONDS = 60;

    private static OkHttpClient okHttpClient;
    private static HttpClient httpClient;

    public static boolean hasNetConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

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

    private static synchronized HttpClient sharedHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClientBuilder.create()
                    .useSystemProperties()
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setConnectTimeout(CONNECT_TIMEOUT_SECONDS * 1000)
                            .setSocketTimeout(READ_TIMEOUT_SECONDS * 1000)
                            .build())
                    .build();
        }
        return httpClient;
    }
}

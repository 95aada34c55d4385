package com.ralbelor.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web view for the html of questions and options. The images and videos the html names are
 * kept in the "Link Question Cache" folder of the external cache (emptied at each account sync),
 * so a form shows them again without a connection. setFullUrl hands the view the html it is
 * about to show, whose media are then fetched ahead. A tapped link opens in another app instead of inside the view.
 */
public class OfflineWebView extends WebView {
    private static final String CACHE_DIRNAME = "Link Question Cache";
    private static final Pattern MEDIA_SRC = Pattern.compile("src\\s*=\\s*['\"](https?://[^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
    private static final ExecutorService PREFETCH = Executors.newSingleThreadExecutor();

    public OfflineWebView(Context context) {
        super(context);
        init();
    }

    public OfflineWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if ("GET".equalsIgnoreCase(request.getMethod()) && url.startsWith("http")) {
                    File file = cached(getContext(), url);
                    if (file != null) {
                        try {
                            return new WebResourceResponse(mimeTypeOf(url), null, new FileInputStream(file));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
    }

    /**
     * The html the view is given to show: the media it names are fetched into the cache in the
     * background.
     */
    public void setFullUrl(String html) {
        if (html == null) {
            return;
        }
        final Context context = getContext().getApplicationContext();
        Matcher matcher = MEDIA_SRC.matcher(html);
        while (matcher.find()) {
            final String url = matcher.group(1);
            PREFETCH.execute(() -> cached(context, url));
        }
    }

    /**
     * The cached copy of url, downloaded first when missing; null when it cannot be had.
     */
    private static File cached(Context context, String url) {
        File dir = new File(context.getExternalCacheDir(), CACHE_DIRNAME);
        File file = new File(dir, Integer.toHexString(url.hashCode()) + "_" + Uri.parse(url).getLastPathSegment());
        synchronized (OfflineWebView.class) {
            if (file.exists()) {
                return file;
            }
            dir.mkdirs();
            File part = new File(dir, file.getName() + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() >= 400) {
                    return null;
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                    }
                }
                return part.renameTo(file) ? file : null;
            } catch (IOException e) {
                part.delete();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private static String mimeTypeOf(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }
}

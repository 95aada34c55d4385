package com.ralbelor.net;

import android.content.Context;
import android.net.Uri;

import com.ralbelor.R;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request whose reply is a JSON object: a form POST (application/x-www-form-urlencoded, UTF-8)
 * when parameters are given, a GET when they are null. The reply body is read whatever the HTTP
 * status, since the server reports errors in JSON ({"code":..., "error":...}).
 */
public class JSONRequest {
    private static final int TIMEOUT_MS = 30000;

    private final Uri uri;
    private final List<NameValuePair> params;

    public JSONRequest(Uri uri, List<NameValuePair> params) {
        this.uri = uri;
        this.params = params;
    }

    /**
     * Sends the request (HttpURLConnection).
     */
    public Response go(Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (params != null) {
                byte[] body = formBody().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    IOUtil.copyAll(stream, bytes);
                    text = bytes.toString("UTF-8");
                }
            }
            return parse(context, text);
        } catch (IOException e) {
            return new Response(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the request through the app's shared OkHttp client.
     */
    public Response okHttpGo(Context context) {
        Request.Builder request = new Request.Builder().url(uri.toString()).header("Accept", "application/json");
        if (params != null) {
            FormBody.Builder form = new FormBody.Builder(StandardCharsets.UTF_8);
            for (NameValuePair param : params) {
                form.add(param.getName(), param.getValue() != null ? param.getValue() : "");
            }
            request.post(form.build());
        }
        try (okhttp3.Response response = NetworkUtil.okHttpClient().newCall(request.build()).execute()) {
            return parse(context, response.body() != null ? response.body().string() : "");
        } catch (IOException e) {
            return new Response(e);
        }
    }

    private String formBody() {
        StringBuilder body = new StringBuilder();
        for (NameValuePair param : params) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(Uri.encode(param.getName())).append('=')
                    .append(Uri.encode(param.getValue() != null ? param.getValue() : ""));
        }
        return body.toString();
    }

    /**
     * A reply that is not JSON (an HTML error page ...) is a failure found in the reply: its error is the app's
     * message for a reply it cannot read.
     */
    private static Response parse(Context context, String text) {
        try {
            return new Response(new JSONObject(text));
        } catch (JSONException e) {
            return new Response(context.getString(R.string.sync_invalid_json));
        }
    }

    /**
     * The outcome: json (the reply), or exc (the request failed) with error (its message), or only
     * error (a reply that is not JSON, or a failure the caller found in it).
     */
    public static class Response {
        public JSONObject json;
        public Exception exc;
        public String error;

        public Response(JSONObject json) {
            this.json = json;
        }

        public Response(String error) {
            this.error = error;
        }

        public Response(Exception exc) {
            this.exc = exc;
            this.error = exc.getLocalizedMessage() != null ? exc.getLocalizedMessage() : exc.toString();
        }
    }
}

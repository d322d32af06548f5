// Stand-in for the Baidu OAuth SDK's API runner: performs the HTTP request on a worker thread (adding the access token) and reports through the listener.
package com.baidu.api;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncBaiduRunner {
    private final Baidu baidu;

    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onBaiduException(BaiduException e);
    }

    public AsyncBaiduRunner(Baidu baidu) {
        this.baidu = baidu;
    }

    public void request(final String url, final Bundle parameters, final String httpMethod, final RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    response = send(url, parameters, httpMethod);
                } catch (IOException e) {
                    listener.onIOException(e);
                    return;
                }
                String error = errorOf(response);
                if (error != null) {
                    listener.onBaiduException(new BaiduException(error));
                } else {
                    listener.onComplete(response);
                }
            }
        }).start();
    }

    private String send(String url, Bundle parameters, String httpMethod) throws IOException {
        Uri.Builder form = new Uri.Builder();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                form.appendQueryParameter(key, String.valueOf(parameters.get(key)));
            }
        }
        String token = baidu.getAccessTokenManager().getAccessToken();
        if (token != null && (parameters == null || !parameters.containsKey("access_token"))) {
            form.appendQueryParameter("access_token", token);
        }
        String query = form.build().getEncodedQuery();
        if (query == null) {
            query = "";
        }
        boolean post = "POST".equalsIgnoreCase(httpMethod);
        String target = post || query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            String response = body.toString("UTF-8");
            if (code >= 400 && errorOf(response) == null) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            return response;
        } finally {
            conn.disconnect();
        }
    }

    /** Baidu API errors come back as JSON carrying error_code / error_msg. */
    private static String errorOf(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("error_code")) {
                return json.optString("error_code") + ": " + json.optString("error_msg");
            }
        } catch (JSONException notJson) {
            // not a JSON object: handed on as it is
        }
        return null;
    }
}

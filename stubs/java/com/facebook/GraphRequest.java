// Stand-in for the Facebook SDK's GraphRequest: a plain HTTP GET of path and parameters (with the token)
// against the base URL in the system property facebook.graph.url; the callback runs on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", new Bundle(), HttpMethod.GET, response -> {
            JSONObject object = null;
            try {
                if (response.getRawResponse() != null) {
                    object = new JSONObject(response.getRawResponse());
                }
            } catch (JSONException e) {
            }
            callback.onCompleted(object, response);
        });
    }

    /**
     * Each request goes out on its own here, unlike the SDK, which sends them as one batch.
     */
    public static void executeBatchAsync(GraphRequest... requests) {
        for (GraphRequest request : requests) {
            request.executeAsync();
        }
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final GraphResponse response = new GraphResponse(get());
            handler.post(() -> callback.onCompleted(response));
        }).start();
    }

    /**
     * Always a GET here, whatever HttpMethod was given, unlike the SDK; any failure gives a null
     * body rather than a response that carries an error.
     */
    private String get() {
        try {
            StringBuilder url = new StringBuilder(System.getProperty("facebook.graph.url", "https://graph.facebook.com"));
            url.append(graphPath.startsWith("/") ? "" : "/").append(graphPath).append('?');
            if (accessToken != null) {
                parameters.putString("access_token", accessToken.getToken());
            }
            for (String key : parameters.keySet()) {
                url.append(key).append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8")).append('&');
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}

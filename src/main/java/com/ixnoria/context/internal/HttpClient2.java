/*
 * Builds REST requests against a base URL and runs them one at a time on a background thread,
 * delivering each outcome on the main thread through a ResponseCallback. The request overloads
 * differ only in method: GET without body, POST with a JSON body, and PUT or PATCH chosen by
 * replace. Each call turns path and query into a full URL, sends it through ConnectionManager and
 * maps the result to a parsed JSONObject or an AcxError. setBaseUrl must run before requests are
 * built, since the base is read at build time.
 */
package com.ixnoria.context.internal;

import android.os.Handler;
import android.os.Looper;

import com.ixnoria.context.api.model.AcxError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's REST client. Paths are relative to the base URL; the static request methods send on a
 * worker thread and call back on the main thread.
 */
public class HttpClient2 {
    static final String TAG = HttpClient2.class.getSimpleName();

    public interface ResponseCallback {
        void onSuccess(JSONObject json);

        void onError(AcxError error);
    }

    private static final HttpClient2 instance = new HttpClient2();
    /**
     * One thread means requests run in submission order and never overlap, so a slow request
     * delays every later one.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * volatile so a base set on one thread is seen by requests built on another.
     */
    private volatile String baseUrl = "";

    public static HttpClient2 getInstance() {
        return instance;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Unlike the static methods, returns the request unsent, for the caller to configure and pass
     * to ConnectionManager.send itself.
     */
    public HttpRequest2 newPost(String relativeUri) {
        return new HttpRequest2("POST", baseUrl + relativeUri);
    }

    /** GET. */
    public static void request(String path, Map<String, Object> headers, Map<String, Object> query,
                               ResponseCallback callback) {
        send("GET", path, headers, query, null, callback);
    }

    /** POST with a JSON body. */
    public static void request(String path, Map<String, Object> headers, Map<String, Object> query,
                               JSONObject body, ResponseCallback callback) {
        send("POST", path, headers, query, body, callback);
    }

    /** An update: PUT replaces the whole resource, else PATCH changes the fields sent. */
    public static void request(String path, Map<String, Object> headers, Map<String, Object> query,
                               JSONObject body, boolean replace, ResponseCallback callback) {
        send(replace ? "PUT" : "PATCH", path, headers, query, body, callback);
    }

    private static void send(String method, String path, Map<String, Object> headers, Map<String, Object> query,
                             JSONObject body, final ResponseCallback callback) {
        // The base is read here, so a later setBaseUrl does not change requests already queued.
        final HttpRequest2 request = new HttpRequest2(method, instance.baseUrl + path + queryString(query));
        if (headers != null) {
            request.headers.putAll(headers);
        }
        if (body != null) {
            // A body always goes as JSON with the UTF-8 content type; GET passes null and so sends
            // none.
            request.setBody(body).setJson();
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                AcxError error = null;
                try {
                    HttpResponse2 response = ConnectionManager.getInstance().send(request);
                    // Only 2xx counts as success, and its body must parse as a JSON object; an
                    // empty or array body becomes a JSON_EXCEPTION error.
                    if (response.isSuccessful()) {
                        json = new JSONObject(response.getBody());
                    } else {
                        // The message is the status and raw body, e.g. "404 not found" for a 404
                        // whose body is "not found".
                        error = new AcxError.Builder(AcxError.AcxErrorType.HTTP_ERROR)
                                .message(response.getStatusCode() + " " + response.getBody()).build();
                    }
                } catch (HttpException e) {
                    error = new AcxError.Builder(AcxError.AcxErrorType.NETWORK_ERROR).message(e.getMessage()).build();
                } catch (JSONException e) {
                    error = new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION).message(e.getMessage()).build();
                }
                Logger2.d(TAG, "[http] " + request.method + " " + request.url + (error == null ? " ok" : " " + error.getMessage()));
                final JSONObject result = json;
                final AcxError failure = error;
                // The callback always runs on the main thread, and exactly one of onSuccess or
                // onError is called per request.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(failure);
                        }
                    }
                });
            }
        });
    }

    private static String queryString(Map<String, Object> query) {
        if (query == null || query.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> param : query.entrySet()) {
                // Keys and values are URL-encoded; the first pair gets '?' and later ones '&', so
                // a=1 and b="x y" give "?a=1&b=x+y" in the map's iteration order.
                sb.append(sb.length() == 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}

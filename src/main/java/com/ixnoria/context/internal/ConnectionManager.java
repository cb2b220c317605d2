/*
 * Process-wide singleton that executes HttpRequest2 objects over HttpURLConnection and adds device
 * and app descriptions to upload JSON. init must run before any other method, because context and
 * appId are set only there and most methods use context. The device id comes from the signed-in
 * user; while it is 0, uploads omit device_id and callers use a random temporary id kept in the
 * SDK preferences instead. send makes one attempt, and a second only when the request asks for a
 * retry on failure.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.api.model.internal.DeviceInfo;
import com.ixnoria.context.api.model.internal.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Sends the SDK's HTTP requests and describes this device and app in uploads. send() blocks, so it
 * runs on a worker thread. init() is called when the SDK is initialised.
 */
public class ConnectionManager {
    static final String TAG = ConnectionManager.class.getSimpleName();

    private static final ConnectionManager instance = new ConnectionManager();

    /**
     * Application context, so holding it for the process lifetime does not keep an activity alive.
     */
    private Context context;
    private int appId;

    public static ConnectionManager getInstance() {
        return instance;
    }

    public static void init(Context context, int appId) {
        instance.context = context.getApplicationContext();
        instance.appId = appId;
    }

    public AcxDomain getServiceDomain() {
        return AcxDomain.fromSettings(context);
    }

    /**
     * No signed-in user and a user without a device_id both give 0, which needsTempDeviceId treats
     * the same way.
     */
    private long deviceId() {
        UserInfo user = AcxServiceManager.getInstance().getUserInfo();
        return user == null ? 0 : user.getDeviceId();
    }

    public void putDeviceInfo(JSONObject json) throws JSONException {
        json.put("device", DeviceInfo.getLocalDevice(context).toJson());
        // device_id is added only once the server has assigned one; before that the body carries
        // only the device description.
        if (!needsTempDeviceId()) {
            json.put("device_id", deviceId());
        }
    }

    public void putAppInfo(JSONObject json) throws JSONException {
        json.put("app", new JSONObject().put("app_id", appId).put("package", context.getPackageName()));
    }

    /** Until the server has given this device an id, uploads carry a temporary one. */
    public boolean needsTempDeviceId() {
        return deviceId() == 0;
    }

    /**
     * The first call creates a random UUID and stores it with a synchronous commit, so later
     * calls, also after a restart, return the same id until the app's data is cleared.
     */
    public String getTempDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences("ixnoria_sdk", Context.MODE_PRIVATE);
        String id = prefs.getString("temp_device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("temp_device_id", id).commit();
        }
        return id;
    }

    /**
     * Only IOException triggers the retry; an HTTP error status is a normal response and is
     * returned, not retried. Either failure surfaces as HttpException with the message of the last
     * IOException.
     */
    public HttpResponse2 send(HttpRequest2 request) throws HttpException {
        try {
            return execute(request);
        } catch (IOException e) {
            if (!request.retryOnFailure) {
                throw new HttpException(e.toString(), e);
            }
            Logger2.w(TAG, "[http] retry after " + e);
            try {
                return execute(request);
            } catch (IOException again) {
                throw new HttpException(again.toString(), again);
            }
        }
    }

    private HttpResponse2 execute(HttpRequest2 request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            // HttpURLConnection has no PATCH: it goes as a POST that names the real method.
            if ("PATCH".equals(request.method)) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                connection.setRequestMethod(request.method);
            }
            connection.setConnectTimeout(request.connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            // Values are turned into text with String.valueOf, so a header value of 5 goes out as
            // "5".
            for (Map.Entry<String, Object> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.body.toString().getBytes("UTF-8"));
                out.close();
            }
            // Statuses of 400 and above are read from the error stream, which can be null when
            // there is no body; the response body is then empty.
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return new HttpResponse2(status, body.toString("UTF-8"));
        } finally {
            // Runs also when writing or reading throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }
}

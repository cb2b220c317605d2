package com.ixnoria.context.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends the SDK's HTTP requests. send() blocks, so it runs on a worker thread.
 */
public class ConnectionManager {
    static final String TAG = ConnectionManager.class.getSimpleName();

    private static final ConnectionManager instance = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return instance;
    }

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
            for (Map.Entry<String, Object> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.body.toString().getBytes("UTF-8"));
                out.close();
            }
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
            return new HttpResponse2(status, body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Mutable request description that ConnectionManager reads directly through package-private
 * fields. Defaults are 15 seconds for connect and read, no body and no retry; each setter returns
 * this so calls chain.
 */
package com.ixnoria.context.internal;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to send through ConnectionManager.send; the setters chain.
 */
public class HttpRequest2 {
    final String method;
    final String url;
    /**
     * Values stay Objects until sent; setJson writes Content-Type here, so a caller header of the
     * same name is replaced by whichever is put last.
     */
    final Map<String, Object> headers = new HashMap<String, Object>();
    JSONObject body;
    int connectTimeout = 15000;
    int readTimeout = 15000;
    boolean retryOnFailure;

    HttpRequest2(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public HttpRequest2 setBody(JSONObject body) {
        this.body = body;
        return this;
    }

    public HttpRequest2 setJson() {
        headers.put("Content-Type", "application/json; charset=utf-8");
        return this;
    }

    public HttpRequest2 setConnectTimeout(int ms) {
        this.connectTimeout = ms;
        return this;
    }

    public HttpRequest2 setReadTimeout(int ms) {
        this.readTimeout = ms;
        return this;
    }

    public HttpRequest2 setRetryOnFailure(boolean retry) {
        this.retryOnFailure = retry;
        return this;
    }
}

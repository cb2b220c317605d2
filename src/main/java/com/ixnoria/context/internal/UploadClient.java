/*
 * Posts one batch of raw rows, with the count of rows that could not be read back, as JSON to the
 * signed-in user's raw data endpoint and returns whether it worked. The outcome is also kept in
 * the static lastErrorCode, which each call sets to ERROR_FAILED first and changes to ERROR_NONE
 * only after a successful response whose body parses as a JSON object. On every exit the finally
 * block records a RawDataEvent with the count, sizes, duration and result, so a call with no
 * signed-in user still produces an event.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.os.SystemClock;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.api.model.internal.UserInfo;
import com.ixnoria.context.core.Constants;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one batch of raw data rows for the signed-in user, on the calling (worker) thread, and
 * records the outcome as a RawDataEvent.
 */
public class UploadClient {
    static final String TAG = UploadClient.class.getSimpleName();

    public static final int ERROR_NONE = 0;
    public static final int ERROR_FAILED = 1;
    public static final int ERROR_INVALID_JSON = 2;

    /**
     * volatile so a read on another thread sees the latest write; it reflects only the most recent
     * upload.
     */
    private static volatile int lastErrorCode = ERROR_NONE;

    public static int getLastErrorCode() {
        return lastErrorCode;
    }

    public static boolean upload(JSONArray rows, int jsonErrorCount, boolean isBackendTriggered, String networkType,
                                 RawDataManager.CallerType callerType) {
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the recorded duration.
        long start = SystemClock.elapsedRealtime();
        AcxServiceManager sdk = AcxServiceManager.getInstance();
        UserInfo user = sdk.getUserInfo();
        Context context = sdk.getContext();
        // Set to failure up front so every early return and caught exception leaves it there; only
        // the success path changes it.
        lastErrorCode = ERROR_FAILED;
        // Stays 0 when the body is never built, as with no user or a JSONException.
        int sentSize = 0;
        try {
            if (user == null) {
                Logger2.d(TAG, "[rawdata] not signed in, keep the rows.");
                return false;
            }
            JSONObject body = new JSONObject().put("rows", rows).put("json_errors", jsonErrorCount)
                    .put("be", isBackendTriggered).put("network", networkType)
                    .put("initiator", callerType.getDescription());
            // Counted in characters of the JSON text, not encoded bytes.
            sentSize = body.toString().length();
            HttpRequest2 request = new HttpRequest2("POST", AcxDomain.fromSettings(context).getV1Url()
                    + String.format(Locale.US, "/users/%d/rawdata/", user.getId()))
                    .setBody(body).setJson().setRetryOnFailure(false);
            request.headers.put("Authorization", "TOKEN " + user.getToken());
            HttpResponse2 response = ConnectionManager.getInstance().send(request);
            // A non-success status is reported as ERROR_FAILED, not ERROR_INVALID_JSON.
            if (!response.isSuccessful()) {
                Logger2.d(TAG, "[rawdata] upload failed: " + response.getStatusCode());
                return false;
            }
            try {
                // Parsed only to check that the body is a JSON object; an empty body on a
                // successful status therefore counts as ERROR_INVALID_JSON.
                new JSONObject(response.getBody());
            } catch (JSONException e) {
                lastErrorCode = ERROR_INVALID_JSON;
                return false;
            }
            lastErrorCode = ERROR_NONE;
            return true;
        } catch (JSONException e) {
            Logger2.w(TAG, "[rawdata] body not built: " + e.getMessage());
            return false;
        } catch (HttpException e) {
            Logger2.w(TAG, "[rawdata] upload failed: " + e.getMessage());
            return false;
        } finally {
            // Runs on every exit, including unchecked exceptions, which propagate after the event
            // is recorded; rows and callerType must be non-null because they are read here even
            // when nothing was sent.
            RawDataEvent.RawDataContent content = new RawDataEvent.RawDataContent.Builder()
                    .setNetwork(networkType)
                    .setResult(lastErrorCode == ERROR_NONE ? "success" : "failure")
                    .setCount(rows.length())
                    .setContentByteSize(rows.toString().length())
                    .setSentByteSize(sentSize)
                    .setDurationMillis(SystemClock.elapsedRealtime() - start)
                    .setInitiator(callerType.getDescription())
                    .setBackendTriggered(isBackendTriggered)
                    .build();
            EventManager.getInstance(context, Constants.EVENTS).record(RawDataEvent.create(content));
        }
    }
}

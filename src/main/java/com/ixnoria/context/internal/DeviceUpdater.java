package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.DeviceInfo;
import com.ixnoria.context.api.model.internal.ErrorFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a changed DeviceInfo to the server and passes the server's copy of it back through the
 * caller's callback.
 */
public class DeviceUpdater {
    static final String TAG = DeviceUpdater.class.getSimpleName();

    /**
     * This method updates an existing device.
     * @param userId            userId of the user who the device belongs to.
     * @param deviceId          deviceId of the device to update.
     * @param token             token required for user authentication.
     * @param device            the updated device.
     * @param callback          callback function once operation is completed.
     */
    public static void updateDevice(long userId,
                                    long deviceId,
                                    String token,
                                    DeviceInfo device,
                                    final AcxServiceManager.AcxServerCallback<DeviceInfo> callback) {
        // All argument checks run before any JSON or network work, so bad input fails at once and
        // never reaches the callback.
        Preconditions.checkPositive(userId, "userId");
        Preconditions.checkPositive(deviceId, "deviceId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNull(device, "device");
        Preconditions.checkNotNull(callback, "callback");

        // Create a JSONObject for request body
        JSONObject body = new JSONObject();
        try {
            body.put("device", device.toJson());
        } catch (JSONException e) {
            callback.onError(ErrorFactory.jsonError(e.getMessage()));
            return;
        }

        // Locale.US keeps the ids as ASCII digits whatever the device locale. For example, user 7
        // and device 3 give "/users/7/devices/3/".
        String path = String.format(Locale.US, "/users/%d/devices/%d/", userId, deviceId);

        // Header params
        Map<String, Object> headerParams = new HashMap<String, Object>();
        headerParams.put("Authorization", "TOKEN " + token);

        // Response callback
        HttpClient2.ResponseCallback httpCallback = new HttpClient2.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // The updated device is read from under "device". If it is absent, the caller gets
                // a missing-field error, never a success with null.
                JSONObject jObj = jsonResponse.optJSONObject("device");
                if (jObj != null) {
                    try {
                        DeviceInfo updatedDevice = DeviceInfo.fromJson(jObj);
                        callback.onSuccess(updatedDevice);
                    } catch (JSONException e) {
                        callback.onError(ErrorFactory.jsonError(e.getMessage()));
                    }
                } else {
                    callback.onError(ErrorFactory.missingField("device"));
                }
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        };

        Logger2.info(TAG, "[devices] body=" + body.toString());

        // Make the request
        HttpClient2.request(path, headerParams, null, body, true, httpCallback);
    }
}

/*
 * Requests a user's important places, using the user's token in an Authorization header. The
 * handler unwraps the "important_places" object into AcxImportantPlaces and reports a missing or
 * malformed object through the callback's onError.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxImportantPlaces;
import com.ixnoria.context.api.model.internal.ErrorFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportantPlacesApi {
    static final String TAG = ImportantPlacesApi.class.getSimpleName();

    /**
     * This method returns important places of the user.
     *
     * @param userId            user id.
     * @param token             user token for authentication.
     * @param callback          callback function once operation is completed.
     */
    public static void getImportantPlaces(long userId,
                                          String token,
                                          final AcxServiceManager.AcxServerCallback<AcxImportantPlaces> callback) {
        Logger2.debug(TAG, "[restapi] GET important places.");

        // userId must be positive and token non-null before the request is built.
        Preconditions.checkPositive(userId, "userId");
        Preconditions.checkNotNull(token, "token");

        String path = String.format(Locale.US, "/users/%d/important-places/", userId);

        // Header parameters
        Map<String, Object> headerParams = new HashMap<String, Object>();
        headerParams.put("Authorization", "TOKEN " + token);

        // Response callback
        HttpClient2.ResponseCallback httpCallback = new HttpClient2.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // A missing or non-object "important_places" value becomes a missingField error
                // instead of an exception.
                JSONObject jObj = jsonResponse.optJSONObject("important_places");
                if (jObj != null) {
                    try {
                        // A parse failure inside the object is reported as jsonError with the
                        // parser's message.
                        callback.onSuccess(AcxImportantPlaces.fromJson(jObj));
                    } catch (JSONException e) {
                        callback.onError(ErrorFactory.jsonError(e.getMessage()));
                    }
                } else {
                    callback.onError(ErrorFactory.missingField("important_places"));
                }
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        };

        // Only headers go with the path: there are no query parameters and no body.
        HttpClient2.request(path, headerParams, null, httpCallback);
    }
}

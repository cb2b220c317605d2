/*
 * Reads and changes a user's important place suggestions through HttpClient2, with the user's
 * token in an Authorization header on every request. getImportantPlaceSuggestions lists the
 * pending suggestions and parses them with parseSuggestions. acceptSuggestion and rejectSuggestion
 * each build a suggestion model carrying only the new state, serialize it, and hand it to
 * updateSuggestion, which sends it to that suggestion's own path. Each response handler turns the
 * server reply into either onSuccess or onError on the caller's callback, and the class keeps no
 * state between calls.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion;
import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.internal.ErrorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportantPlaceSuggestionApi {
    static final String TAG = ImportantPlaceSuggestionApi.class.getSimpleName();

    /**
     * This method fetches all important place suggestions for a user
     * that are still in "pending" state.
     *
     * @param userId                user id.
     * @param token                 user token for authentication.
     * @param callback              callback function once operation is completed.
     */
    public static void getImportantPlaceSuggestions(long userId,
                                                    String token,
                                                    final AcxServiceManager.AcxServerCallback<List<AcxImportantPlaceSuggestion>> callback) {
        // Validation runs before any path or header is built, and userId must be positive.
        Preconditions.checkPositive(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNull(callback, "callback");

        // Locale.US keeps the digits ASCII, so userId 42 gives
        // "/users/42/important-place-suggestions/".
        String path = String.format(Locale.US, "/users/%d/important-place-suggestions/", userId);

        // Header parameters
        Map<String, Object> headerParams = new HashMap<String, Object>();
        headerParams.put("Authorization", "TOKEN " + token);

        // Query parameters
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // Sent as a query parameter so the listing is limited to pending suggestions; the map
        // holds no other filter.
        queryParams.put("state", "pending");    // to fetch only "pending" ones.

        // Response callback
        HttpClient2.ResponseCallback httpCallback = new HttpClient2.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // optJSONArray yields null when the key is absent or not an array, which leads to
                // a missingField error rather than an exception.
                JSONArray jArr = jsonResponse.optJSONArray("important_place_suggestions");
                if (jArr != null) {
                    try {
                        // One malformed element makes parseSuggestions throw, so the caller gets a
                        // single jsonError and no partial list.
                        callback.onSuccess(parseSuggestions(jArr));
                    } catch (JSONException e) {
                        callback.onError(ErrorFactory.jsonError(e.getMessage()));
                    }
                } else {
                    callback.onError(ErrorFactory.missingField("important_place_suggestions"));
                }
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        };

        // This overload passes no body; only the headers and the state query go with the path.
        HttpClient2.request(path, headerParams, queryParams, httpCallback);
    }

    // Return a list of AcxImportantPlaceSuggestion from a JSONArray.
    private static List<AcxImportantPlaceSuggestion> parseSuggestions(JSONArray jArr) throws JSONException {
        List<AcxImportantPlaceSuggestion> suggestions = new ArrayList<AcxImportantPlaceSuggestion>();
        // A null array gives an empty list. getJSONObject throws on any element that is not an
        // object, so [{...}, 5] fails at index 1.
        if (jArr != null) {
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                suggestions.add(AcxImportantPlaceSuggestion.fromJson(jObj));
            }
            return suggestions;
        } else {
            return suggestions;
        }
    }

    /**
     * This method changes the state of a existing important place suggestion.
     *
     * @param userId            user id.
     * @param token             user token for authentication.
     * @param suggestionId      suggestion id.
     * @param body              JSONObject body for the request.
     * @param callback          callback function once operation is completed.
     */
    public static void updateSuggestion(long userId,
                                        String token,
                                        long suggestionId,
                                        JSONObject body,
                                        final AcxServiceManager.AcxServerCallback<AcxImportantPlaceSuggestion> callback) {
        Preconditions.checkPositive(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        // suggestionId is checked only here, so acceptSuggestion and rejectSuggestion get their id
        // validation from this method, after their body has already been serialized.
        Preconditions.checkPositive(suggestionId, "suggestionId");
        Preconditions.checkNotNull(body, "body");
        Preconditions.checkNotNull(callback, "callback");

        String path = String.format(Locale.US, "/users/%d/important-place-suggestions/%d/", userId, suggestionId);

        // Header parameters
        Map<String, Object> headerParams = new HashMap<String, Object>();
        headerParams.put("Authorization", "TOKEN " + token);

        // Response callback
        HttpClient2.ResponseCallback httpCallback = new HttpClient2.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    // Unlike the list call, the whole reply is parsed as the suggestion itself
                    // instead of being unwrapped from a named field.
                    callback.onSuccess(AcxImportantPlaceSuggestion.fromJson(jsonResponse));
                } catch (JSONException e) {
                    callback.onError(ErrorFactory.jsonError(e.getMessage()));
                }
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        };

        // The caller's body is forwarded as given, with the boolean argument false where
        // DeviceUpdater passes true.
        HttpClient2.request(path, headerParams, null, body, false, httpCallback);
    }

    public static void acceptSuggestion(long userId,
                                            String token,
                                            long suggestionId, String placeName,
                                            final AcxServiceManager.AcxServerCallback<AcxImportantPlaceSuggestion> callback) {

        // Only the name is set on the place. The suggestion built from it has id 0 and state
        // ACCEPTED, and the real suggestion id goes only into the path that updateSuggestion
        // builds.
        AcxPlace place = new AcxPlace.Builder().name(placeName).build();
        AcxImportantPlaceSuggestion suggestion = new AcxImportantPlaceSuggestion.Builder
                (0L, null,place,
                        AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionState.ACCEPTED).build();

        try {
            JSONObject jObj = suggestion.toJson();
            updateSuggestion(userId, token, suggestionId, jObj, callback);
        } catch (JSONException e) {
            // A serialization failure reports jsonError, and no request is sent.
            callback.onError(ErrorFactory.jsonError(e.getMessage()));
        }
    }

    public static void rejectSuggestion(long userId,
                                        String token,
                                        long suggestionId,
                                        final AcxServiceManager.AcxServerCallback<AcxImportantPlaceSuggestion> callback) {
        // The serialized body carries the REJECTED state with id 0 and no place.
        AcxImportantPlaceSuggestion suggestion = new AcxImportantPlaceSuggestion.Builder
                (0L, null,null,
                        AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionState.REJECTED).build();
        try {
            JSONObject jObj = suggestion.toJson();
            updateSuggestion(userId, token, suggestionId, jObj, callback);
        } catch (JSONException e) {
            callback.onError(ErrorFactory.jsonError(e.getMessage()));
        }
    }
}

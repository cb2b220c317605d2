/*
 * Creates, signs in and signs out users of an app over HttpClient2. createUser and signIn send no
 * Authorization header. Instead they prove knowledge of the api key by sending a salt made from
 * the current time in milliseconds and a SHA-1 hex signature over app id, api key and salt,
 * together with the local device description. They then parse the returned "user" object into
 * UserInfo. signOut authenticates with the user token and sends the device description; its
 * success carries no value. Any JSON or digest failure while building a body is reported through
 * onError, and the method returns before a request is made.
 */
package com.ixnoria.context.internal;

import android.content.Context;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.DeviceInfo;
import com.ixnoria.context.api.model.internal.UserInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApi {

    static final String TAG = UserApi.class.getSimpleName();

    /**
     * This method creates a new user.
     * @param context           android application context.
     * @param appId             app id.
     * @param apiKey            api key.
     * @param callback          callback function once operation is completed.
     */
    public static void createUser(Context context,
                                  int appId,
                                  String apiKey,
                                  final AcxServiceManager.AcxServerCallback<UserInfo> callback) {
        Preconditions.checkNotNull(context, "context");
        // appId 0 passes, since only negative values are rejected. The id also scopes the request
        // path, as in "/apps/7/users/".
        Preconditions.checkNonNegative(appId, "appId");
        Preconditions.checkNotNull(apiKey, "apiKey");
        Preconditions.checkNotNull(callback, "callback");

        Logger2.info(TAG, "[restapi] createUser: appId=%d", appId);

        String path = String.format(Locale.US, "/apps/%d/users/", appId);

        // Compose body params
        JSONObject body = new JSONObject();
        try {
            // The salt is computed first because the signature covers it, and the same string is
            // then placed in the body next to the signature.
            String salt = currentTimeString();
            String sig = computeSignature(appId, apiKey, salt);
            DeviceInfo device = getLocalDevice(context);
            // toJson is called once for this log line and again for the body, so the two calls
            // produce separate JSON objects.
            Logger2.info(TAG, "[restapi] createUser: device=" + device.toJson().toString());
            body.put("salt", salt);
            body.put("sig", sig);
            body.put("device", device.toJson());
        } catch (JSONException e) {
            AcxError error = new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION)
                                 .message(e.getMessage())
                                 .build();
            callback.onError(error);
            return;
        } catch (NoSuchAlgorithmException e) {
            AcxError error = new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION)
                                 .message(e.getMessage())
                                 .build();
            callback.onError(error);
            return;
        } catch (UnsupportedEncodingException e) {
            AcxError error = new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION)
                                 .message(e.getMessage())
                                 .build();
            callback.onError(error);
            return;
        }

        // Response callback
        HttpClient2.ResponseCallback httpCallback = new HttpClient2.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    // getJSONObject throws when "user" is absent. A missing user therefore
                    // surfaces as a JSON_EXCEPTION error, not as a missingField error.
                    UserInfo user = UserInfo.fromJson(jsonResponse.getJSONObject("user"));
                    Logger2.info(TAG, "[restapi] createUser onSuccess: user=" + user.toString());
                    callback.onSuccess(user);
                } catch (JSONException e) {
                    AcxError error = new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION)
                                         .message(e.getMessage())
                                         .build();
                    Logger2.info(TAG, "[restapi] createUser onError: json=" + error.getMessage());
                    callback.onError(error);
                }
            }

            @Override
            public void onError(AcxError error) {
                Logger2.info(TAG, "[restapi] createUser onError: " + error.getMessage());
                callback.onError(error);
            }
        };

        // Make the request
        HttpClient2.request(path, null, null, body, httpCallback);
    }

    // Salt: current time in milliseconds.
    private static String currentTimeString() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * With appId 7 and salt s, the digest covers the character "7", then the api key, then s, with
     * no separators between them.
     */
    private static String computeSignature(int appId, String apiKey, String salt)
        throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String appIdString = String.valueOf(appId);

        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        // The update order is app id, key, then salt; changing that order changes the signature.
        md.update(appIdString.getBytes(), 0, appIdString.length());
        md.update(apiKey.getBytes(), 0, apiKey.length());
        md.update(salt.getBytes(), 0, salt.length());

        // SHA-1 yields 20 bytes, so the hex signature returned below is 40 characters long.
        byte[] sha1hash = md.digest();

        return toHexString(sha1hash);
    }

    private static String toHexString(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking after the unsigned shift keeps the high nibble in 0..15 even for negative
            // bytes. For example, byte 0xA3 (-93) gives 10 here, which prints as 'a'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            // The do-while runs exactly twice per byte, high nibble first and low nibble second,
            // so 0xA3 becomes "a3" and 0x05 becomes "05" with its leading zero kept.
            int two_halfs = 0;
            do {
                // Values 0..9 map to '0'..'9' and 10..15 map to lowercase 'a'..'f'.
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Delegates to DeviceInfo so that all three requests describe the device in the same way.
     */
    private static DeviceInfo getLocalDevice(Context context) {
        return DeviceInfo.getLocalDevice(context);
    }

    /**
     * This method is similar to createUser() except ixnoriaUid must be provided for sign-in.
     * @param context           android application context.
     * @param appId             app id.
     * @param apiKey            api key.
     * @param ixnoriaUid         user id used to sign in.
     * @param callback          callback function once operation is completed.
     */
    public static void signIn(Context context,
                              int appId,
                              String apiKey,
                              String ixnoriaUid,
                              final AcxServiceManager.AcxServerCallback<UserInfo> callback) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNonNegative(appId, "appId");
        Preconditions.checkNotNull(apiKey, "apiKey");
        // ixnoriaUid must be non-null in addition to the checks createUser makes.
        Preconditions.checkNotNull(ixnoriaUid, "ixnoriaUid");
        Preconditions.checkNotNull(callback, "callback");

        Logger2.info(TAG, "[restapi] signIn: appId=%d ixnoriaUid=%s", appId, ixnoriaUid);

        // Uses the same salt and signature scheme as createUser. ixnoriaUid is the only extra body
        // field.
        String path = String.format(Locale.US, "/apps/%d/sign-in/", appId);

        // Compose body params
        JSONObject body = new JSONObject();
        try {
            String salt = currentTimeString();
            String sig = computeSignature(appId, apiKey, salt);
            DeviceInfo device = getLocalDevice(context);
            Logger2.debug(TAG, "[signIn] device=" + device.toJson().toString());
            // The uid is put first, but JSONObject key order carries no meaning, so the body
            // matches createUser's apart from this key.
            body.put("ixnoria_uid", ixnoriaUid);
            body.put("salt", salt);
            body.put("sig", sig);
            body.put("device", device.toJson());
        } catch (JSONException e) {
            AcxError error = new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION)
                                  .message(e.getMessage())
                                  .build();
            callback.onError(error);
            return;
        } catch (NoSuchAlgorithmException e) {
            AcxError error = new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION)
                                 .message(e.getMessage())
                                 .build();
            callback.onError(error);
            return;
        } catch (UnsupportedEncodingException e) {
            AcxError error = new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION)
                                 .message(e.getMessage())
                                 .build();
            callback.onError(error);
            return;
        }

        // Response callback
        HttpClient2.ResponseCallback httpCallback = new HttpClient2.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    // The reply is unwrapped exactly as in createUser, so a missing "user" also
                    // ends as a JSON_EXCEPTION error.
                    UserInfo user = UserInfo.fromJson(jsonResponse.getJSONObject("user"));
                    Logger2.info(TAG, "[restapi] signIn onSuccess: user=" + user.toString());
                    callback.onSuccess(user);
                } catch (JSONException e) {
                    AcxError error = new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION)
                                         .message(e.getMessage())
                                         .build();
                    Logger2.info(TAG, "[restapi] signIn onError: json=" + error.getMessage());
                    callback.onError(error);
                }
            }

            @Override
            public void onError(AcxError error) {
                Logger2.info(TAG, "[restapi] signIn onError: " + error.getMessage());
                callback.onError(error);
            }
        };

        // Make the request
        HttpClient2.request(path, null, null, body, httpCallback);
    }

    /**
     * This method sign out a user.
     * @param context           android application context.
     * @param userId            userId of the user.
     * @param token             token required for user authentication.
     * @param callback          callback function once operation is completed.
     */
    public static void signOut(Context context,
                               long userId,
                               String token,
                               final AcxServiceManager.AcxServerCallback<Void> callback) {
        Preconditions.checkNotNull(context, "context");
        // userId 0 passes here, because only negative ids are rejected.
        Preconditions.checkNonNegative(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNull(callback, "callback");

        Logger2.info(TAG, "[restapi] signOut: userId=%d", userId);

        // Unlike createUser and signIn, this path is scoped by user rather than by app, and the
        // request is authenticated by the token header.
        String path = String.format(Locale.US, "/users/%d/sign-out/", userId);

        // Header parameters
        Map<String, Object> headerParams = new HashMap<String, Object>();
        headerParams.put("Authorization", "TOKEN " + token);

        // Compose body params
        JSONObject body = new JSONObject();
        try {
            // The local device is the only body field. A failure to serialize it ends the call
            // with JSON_EXCEPTION before any request.
            body.put("device", getLocalDevice(context).toJson());
        } catch (JSONException e) {
            AcxError error = new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION)
                                 .message(e.getMessage())
                                 .build();
            callback.onError(error);
            return;
        }

        // Response callback
        HttpClient2.ResponseCallback httpCallback = new HttpClient2.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                Logger2.info(TAG, "[restapi] signOut onSuccess");
                // The response content is ignored, and success is signalled with null because the
                // callback's type is Void.
                callback.onSuccess(null);
            }

            @Override
            public void onError(AcxError error) {
                Logger2.info(TAG, "[restapi] signOut onError: " + error.getMessage());
                callback.onError(error);
            }
        };

        // Make the request
        HttpClient2.request(path, headerParams, null, body, httpCallback);
    }
}

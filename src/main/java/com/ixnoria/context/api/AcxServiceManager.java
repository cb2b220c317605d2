/*
 * Holds one process-wide instance that owns the stay manager and the location manager and keeps
 * the signed-in user in private preferences. initialize() replaces the instance and stops the old
 * location updates. It sets the server base URL and starts the raw data store with an upload every
 * fifteen minutes, then starts GPS. Finally it creates a user or signs in the stored one, storing
 * whichever user the server returns. getInstance() fails until initialize() has run; signOut()
 * clears the user and the locally kept raw data and events once the server confirms.
 */
package com.ixnoria.context.api;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.api.model.internal.UserInfo;
import com.ixnoria.context.core.Constants;
import com.ixnoria.context.internal.ConnectionManager;
import com.ixnoria.context.internal.EventManager;
import com.ixnoria.context.internal.HttpClient2;
import com.ixnoria.context.internal.Logger2;
import com.ixnoria.context.internal.RawDataManager;
import com.ixnoria.context.internal.UploadRequest;
import com.ixnoria.context.internal.UserApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point. initialize() points the SDK at its server, starts the raw data store with
 * its repeating upload and the location updates, and creates this app's user on the first start,
 * or signs the stored user in on later starts.
 */
public class AcxServiceManager {
    static final String TAG = AcxServiceManager.class.getSimpleName();
    /**
     * Preferences file and key under which the user is kept as JSON.
     */
    private static final String PREFS = "ixnoria_sdk";
    private static final String USER_KEY = "user";

    public interface AcxServerCallback<T> {
        void onSuccess(T result);

        void onError(AcxError error);
    }

    /**
     * Replaced on every initialize; read and written only under the class lock.
     */
    private static AcxServiceManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Built in the field initializer, before the constructor body runs, so locationManager can be
     * given it there.
     */
    private final AcxUserStayManager userStayManager = new AcxUserStayManager(this);
    private final AcxLocationManager locationManager;
    private UserInfo user;

    private AcxServiceManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.locationManager = new AcxLocationManager(context, userStayManager);
        // An unreadable stored user leaves user null, so initialize creates a new user instead of
        // signing in.
        try {
            String stored = prefs.getString(USER_KEY, null);
            user = stored == null ? null : UserInfo.fromJson(new JSONObject(stored));
        } catch (JSONException e) {
            Logger2.w(TAG, "stored user unreadable: " + e.getMessage());
        }
    }

    public static synchronized void initialize(Context context, int appId, String apiKey) {
        if (instance != null) {
            instance.locationManager.stop();
        }
        // The application context is kept, so the singleton holds no reference to a short-lived
        // component.
        final AcxServiceManager manager = new AcxServiceManager(context.getApplicationContext());
        instance = manager;
        HttpClient2.getInstance().setBaseUrl(AcxDomain.fromSettings(context).getV1Url());
        ConnectionManager.init(context, appId);
        // The raw data store starts before the upload is scheduled and before GPS starts, because
        // every fix is recorded into it.
        RawDataManager.start(manager.context);
        // The first upload runs one interval (fifteen minutes) after now on the elapsed-realtime
        // clock.
        long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        RawDataManager.getInstance().scheduleRepeatingUpload(new UploadRequest(SystemClock.elapsedRealtime() + interval,
                interval, Long.MAX_VALUE, RawDataManager.CallerType.PERIODIC_TIMER, false, true));
        manager.locationManager.start();

        // On success, the returned user replaces the stored one in memory and in preferences. On
        // failure, it is only logged, so the stored user, or null, stays until the next
        // initialize.
        AcxServerCallback<UserInfo> keepUser = new AcxServerCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo result) {
                manager.setUser(result);
            }

            @Override
            public void onError(AcxError error) {
                Logger2.w(TAG, "sign-in failed: " + error.getMessage());
            }
        };
        // Without a stored user a new one is created; otherwise the stored user's uid is used to
        // sign in.
        if (manager.user == null) {
            UserApi.createUser(manager.context, appId, apiKey, keepUser);
        } else {
            UserApi.signIn(manager.context, appId, apiKey, manager.user.getIxnoriaUid(), keepUser);
        }
    }

    public static synchronized AcxServiceManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AcxServiceManager.initialize has not been called");
        }
        return instance;
    }

    /**
     * True as soon as a stored user was read at construction, even before sign-in has finished.
     */
    public boolean isSignedIn() {
        return user != null;
    }

    public UserInfo getUserInfo() {
        return user;
    }

    public Context getContext() {
        return context;
    }

    /** Signs the user out and deletes what the SDK kept for it and has not uploaded. */
    public void signOut(final AcxServerCallback<Void> callback) {
        // Requires a user, because its id and token are read here before any request is sent.
        UserApi.signOut(context, user.getId(), user.getToken(), new AcxServerCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Local state is only cleared after the server confirms; on error, the user and
                // all kept data stay.
                user = null;
                prefs.edit().remove(USER_KEY).commit();
                RawDataManager.getInstance().requestClear();
                EventManager.getInstance(context, Constants.EVENTS).requestClear();
                callback.onSuccess(null);
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        });
    }

    // Kept in the SDK's preferences, so the next process start signs the same user in.
    private void setUser(UserInfo user) {
        // Kept in memory even if storing fails, so this process stays signed in while the next
        // start may not.
        this.user = user;
        try {
            prefs.edit().putString(USER_KEY, user.toJson().toString()).commit();
        } catch (JSONException e) {
            Logger2.w(TAG, "user not stored: " + e.getMessage());
        }
    }

    public AcxLocationManager getLocationManager() {
        return locationManager;
    }

    public AcxUserStayManager getUserStayManager() {
        return userStayManager;
    }
}

package com.ixbenix.ta.android.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.cache.CurrentLocation;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmManager {

	private static GcmManager instance;
	
	private final String PROPERTY_REG_ID = "registration_id";
	private final String PROPERTY_APP_VERSION = "appVersion";
	private final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String PREFS_NAME = "GCM_CONFIGS";

	
	private GoogleCloudMessaging gcm;
	
	private String regid;
	
    private Context context;
	
	private GcmManager(Context context){ //private so that only a single instance can get made..  Can get the instance via getInstance()
        this.context = context;
        regid = "";
    }

    /**
     * Only the first call's context is kept; contexts passed to later calls are ignored.
     */
    public static GcmManager getInstance(Context context) {
        if( instance == null ) {
   			synchronized (GcmManager.class) {
   				if( instance == null ) {
   					instance = new GcmManager(context);
   				}
   			}
        }
        return instance;
    }
    
	//--------------------------------

	public synchronized void registerGcm() {
		Logger.i("gcm", "register gcm...");
		
	    // GoogleCloudMessaging.register blocks on network I/O, so registerGcm must not be called
	    // on the main thread when it has to register.
	    gcm = GoogleCloudMessaging.getInstance(context);
        regid = getRegistrationId(context);

        // An empty ID means nothing is stored or the app version changed since it was stored, so a
        // new registration is needed.
        if (regid.isEmpty()) {
            register();
        }
	}

	public synchronized void unregisterGcm() {
		Logger.i("gcm", "'unregister' gcm...");
		// The stored ID is cleared once a registration under way has stored its own, so a later
		// registerGcm registers and posts it again.
		getGCMPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
		sendRegistrationIdToBackend("n/a");
	}

	/** Sends the stored registration again, with the region selections as saved now; none is sent unregistered. */
	public void sendRegionSelections() {
		regid = getRegistrationId(context);
		if (!regid.isEmpty()) {
			sendRegistrationIdToBackend(regid);
		}
	}

	private void register() {
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }
            // regid is only overwritten on success; on IOException it keeps its previous value and
            // nothing is sent or stored.
            regid = gcm.register(SENDER_ID);
            Logger.i("gcm", "Device registered, registration ID=" + regid);
            // The ID is persisted only once the server has it; otherwise the next registerGcm
            // registers and posts it again.
            if (sendRegistrationIdToBackend(regid)) {
                // Persist the regID - no need to register again.
                storeRegistrationId(context, regid);
            }
        } catch (IOException ex) {
            Logger.i("gcm", "Error :" + ex.getMessage());
        }
    }
	
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    Logger.i("gcm", "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    // The version code is stored with the ID so getRegistrationId can discard it after an app
	    // update.
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}

	private boolean sendRegistrationIdToBackend(final String registrationId) {
        Logger.d("gcm", "saveRegistrationId");
        // Region selections default to "" when the configuration has none.
        return sendRegistrationIdToServer(registrationId, TAConfigurations.getConfigurations().getString("RegionSelections", ""));
    }
	
	/**
     * Sends the registration ID together with the region selections to the application server;
     * true once the server has it.
     */
    private boolean sendRegistrationIdToServer(final String registrationId, final String regionSelections) {
    	Logger.i("gcm", "Sending registration ID to my application server");
    	String regIdString = toPushNotificationRegistrationIdJSON(registrationId, regionSelections);
    	Logger.i("gcm", regIdString);
    	Logger.i("gcm", regionSelections);
    	// A null string means building the JSON failed, so nothing is posted.
    	if (regIdString != null) {

    		try {
				return ServerDelegate.postRegistration(regIdString);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return false;
    }
    
    
    /*-------------- JSON ------------------*/
    
    /**
     * Creates the JSON string required for the push notification registration id for push notifications
     */
    private static String toPushNotificationRegistrationIdJSON(String registrationId, String regionSelections) {

    	JSONObject requestJSON = new JSONObject();
    	JSONObject requestJSONInnerElement = new JSONObject();
    	String requestJSONString = null;
    	try {
    		// The inner object is attached first and filled afterwards; org.json keeps the
    		// reference, so the later puts still appear in the output.
    		requestJSON.put("device_push_notification_info_request", requestJSONInnerElement);
    		
    		// app_version
    		requestJSONInnerElement.put("app_version", TAContext.getAppVersion());  

    		// device_id
    		requestJSONInnerElement.put("device_id", TAContext.getHashedDeviceID());   
    		
    		// RegistrationInfo1
    		requestJSONInnerElement.put("RegistrationInfo1", registrationId);   

    		// region_id
    		requestJSONInnerElement.put("region_id", regionSelections);   

    		requestJSONInnerElement.put("protocol", "gcm");
    		// latitude / longitude: current location, or the configured city as fallback
    		if(CurrentLocation.getInstance().getCurrentLocation() != null){
    			requestJSONInnerElement.put("lat", CurrentLocation.getInstance().getCurrentLocation().getLatitude());
    			requestJSONInnerElement.put("log",CurrentLocation.getInstance().getCurrentLocation().getLongitude());
    		}else{
    			// Without a current location, the configured city coordinates are used, with the
    			// literal floats as defaults when those are not set.
    			requestJSONInnerElement.put("lat", TAConfigurations.getConfigurations().getFloat("CityLat", 43.7046F));
    			requestJSONInnerElement.put("log", TAConfigurations.getConfigurations().getFloat("CityLon", -79.5556F));
    		}
    		
    		// save
    		requestJSONString = requestJSON.toString();
    		
    	} catch (JSONException e) {
    		Logger.e("log", "Error converting settings");
    	}
    	// Null when any put threw a JSONException.
    	return requestJSONString;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Logger.i("gcm", "Registration not found.");
            registrationId = "";
        } else {
            Logger.i("gcm", "Registered already.");
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            // A missing stored version reads as Integer.MIN_VALUE, so an ID saved without a
            // version is discarded unless the version code is also MIN_VALUE.
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Logger.i("gcm", "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Looking up this app's own package should always succeed; the failure is rethrown
            // unchecked.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
    	// MODE_PRIVATE keeps this preferences file readable by this app only.
    	return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

  
}

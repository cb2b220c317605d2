package com.ixbenix.ta.android;

import android.app.Application;

import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.AcxUserStayManager;
import com.comscore.analytics.comScore;
import com.crashlytics.android.Crashlytics;
import com.ixbenix.ta.android.ixnoria.ASEventsManager;
import com.ixbenix.ta.android.analytics.GATracker;
import com.ixbenix.ta.android.analytics.SiteCatalyst;
import com.ixbenix.ta.android.setup.TAContext;

import io.fabric.sdk.android.Fabric;

/**
 * Process-wide setup that runs once before any activity is created.
 */
public class MyApplication extends Application {
	private Thread.UncaughtExceptionHandler mOnRuntimeError;
	
	public static SiteCatalyst mSiteCatalyst;
	public static SiteCatalyst mSiteCatalystV2;

  @Override
  public void onCreate() {
	  // Runs first. An exception is only printed, so the rest of startup still runs.
	  try {
		  TAContext.init(this);
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  
	  super.onCreate();

	  // Crash reporting starts before the optional integrations below, so failures in their setup
	  // can be reported.
	  Fabric.with(this, new Crashlytics());
	  
      // Each integration starts only when its flag is true. A missing key defaults to false and
      // keeps it off.
      if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureIxnoria", false)) {
          // Reset to true on every process start while this feature is enabled.
          TAConfigurations.setBoolean("IxnoriaIsDeparture",true);
          AcxServiceManager.initialize(this, TAConfigurations.getConfigurations().getInt("IxnoriaAppID", 0), TAConfigurations.getConfigurations().getString("IxnoriaAPIKey", ""));
          ASEventsManager.init(this);
          
          // Register for user stay updates when already signed in.
          AcxServiceManager mAcxManager = AcxServiceManager.getInstance();
          // Stay updates are requested only for an already signed-in user. Otherwise none are
          // registered here.
          if (mAcxManager.isSignedIn()) {
  	        ASEventsManager mASEventsManager = ASEventsManager.getInstance();
  	        
  	        AcxLocationManager mLocationManager = mAcxManager.getLocationManager();
  	        mLocationManager.requestPotentialUserStayUpdates(mASEventsManager);
  	        
  	        AcxUserStayManager mUserStayManager = mAcxManager.getUserStayManager();
  	        mUserStayManager.requestUserStayUpdates(mASEventsManager);
          } 
      }

      if (TAConfigurations.getConfigurations().getBoolean("EnableComScoreAnalytics", false)) {
          //Set up ComScore Analytics
          comScore.setCustomerC2(TAConfigurations.getConfigurations().getString("ComScoreCustomerC2", ""));
          comScore.setPublisherSecret(TAConfigurations.getConfigurations().getString("ComScorePublisherSecret", ""));
          comScore.setAppContext(this.getApplicationContext());
      }
      
  	  if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureGoogleAnalytics",false)) {
  		  GATracker.getInstance(this);
  	  }

  	  // mSiteCatalyst is not assigned here when this flag is off. mSiteCatalystV2 is likewise not
  	  // assigned when its own flag is off.
  	  if (TAConfigurations.getConfigurations().getBoolean("EnableOmnitureAnalytics",false)) {
  		  mSiteCatalyst = new SiteCatalyst.Builder(this).reportSuiteIds(TAConfigurations.getConfigurations().getString("OmnitureId", "")).build();
  	  }
      
	  if (TAConfigurations.getConfigurations().getBoolean("EnableOmnitureAnalyticsV2",false)) {
  		  mSiteCatalystV2 = new SiteCatalyst.Builder(this).build();
  	  }
  }
}

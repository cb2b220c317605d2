package com.ixbenix.ta.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixbenix.ta.android.setup.TAContext;

import java.util.Date;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GCMIntentService extends IntentService {
  public static final int NOTIFICATION_ID = 1;
  NotificationCompat.Builder builder;
  private NotificationManager mNotificationManager;

  public GCMIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.i("gcm", "handle intent");
    
	Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);
    Log.i("gcm", messageType);

    if (!extras.isEmpty()) { // has effect of unparcelling Bundle
      // Only regular GCM messages are handled; other message types are ignored.
      if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        Log.i("gcm", "Received: " + extras.toString());
        
        // Post notification of received message.
        generateNotification(extras);
      }
    }

    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  // Put the message into a notification and post it.
  private void generateNotification(Bundle message) {
    int icon = R.drawable.ta_icon;
    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    Date date = new Date();
    
    Intent notificationIntent = null;
    // Start from the welcome screen when no activity is currently open.
    if (TAContext.getCurrentActivity() == null) {
      notificationIntent = new Intent(this, WelcomeActivity.class);
    } else {
      notificationIntent = new Intent(this, MainActivity.class);
    }
    
    // ACTION_MAIN with CATEGORY_LAUNCHER matches a launcher start. CLEAR_TOP|SINGLE_TOP reuses an
    // existing instance of the target and removes activities above it instead of stacking a new
    // copy.
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    notificationIntent.putExtra("notificationMessage", message.getString("message"));
    
    try {
      // Route extras are attached only for messages carrying profileId. If parsing fails partway,
      // the extras already put stay on the intent and travel time is left out.
      if (message.containsKey("profileId")) {
    	  try {
	        notificationIntent.putExtra("notificationProfileId", message.getString("profileId"));
	        notificationIntent.putExtra("notificationRouteName", message.getString("routeName"));
	        notificationIntent.putExtra("notificationIsFavourite", message.getString("isFavourite"));
	        // travelTime is in minutes. 135 gives "2 h 15 min" and 45 gives "45 min". Hours are
	        // taken modulo 24.
	        if (Integer.parseInt(message.getString("travelTime")) >= 1) {
	          if (Integer.parseInt(message.getString("travelTime")) / 60 % 24 >= 1) {
	            notificationIntent.putExtra("notificationTravelTime", (Integer.parseInt(message.getString("travelTime")) / 60 % 24) + " h " + (Integer.parseInt(message.getString("travelTime")) % 60)  + " min");
	          } else {
	            notificationIntent.putExtra("notificationTravelTime", (Integer.parseInt(message.getString("travelTime")) % 60)  + " min");
	          }
	        } else {
	          // A travel time of zero or less is passed as the literal text "null".
	          notificationIntent.putExtra("notificationTravelTime", "null");
	        }
    	  } catch (NullPointerException e) {
    		  
    	  }
      }
    } catch (NumberFormatException e) {
    	
    }
    
    PendingIntent contentIntent = PendingIntent.getActivity(this, 2020, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // timeout is compared as epoch milliseconds. A message at or past its timeout posts no
    // notification.
    if (date.getTime() < Long.parseLong(message.getString("timeout"))) {
      // Notifications are posted only on API 16 and above. Older devices get nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message.getString("message"));

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
          .setSmallIcon(icon)
          .setContentTitle(this.getApplicationInfo().loadLabel(this.getPackageManager()))
          .setContentText(message.getString("message"))
          .setContentIntent(contentIntent)
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
          .setAutoCancel(true)
          .setStyle(bigTextStyle)
          .setSound(soundUri);

        Notification notification = builder.build();
        // The ID comes from the current time, so each message gets its own notification instead of
        // replacing the previous one.
        mNotificationManager.notify((int) System.currentTimeMillis(), notification);
      }
    }
  }
}

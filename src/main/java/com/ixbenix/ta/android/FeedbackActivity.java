package com.ixbenix.ta.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.utilities.Utilities;

/**
 * Feedback screen with two paths, a rating prompt and a problem report. Each tap is logged before
 * its action runs.
 */
public class FeedbackActivity extends FragmentActivity{
  FragmentActivity activity;

  private ImageView backButton;
  private Button thereIsAProblemButton;
  private Button iLikeTheAppButton;
  
  /**
   * The analytics session calls follow the lifecycle in pairs: start/stop and resume/pause. Each
   * runs after the matching super call.
   */
  @Override
  protected void onResume() {
    super.onResume();
    
    ClickStreamV2.onResumeSession(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    
    ClickStreamV2.onPauseSession(this);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    ClickStreamV2.onStartSession(this);
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    
    ClickStreamV2.onEndSession(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Utilities.keepScreenOn(this);
    
    setContentView(R.layout.activity_feedback);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Keeps the Activity so anonymous listeners and the dialog builder can use it; inside them,
    // this is the listener.
    activity = this;

    backButton = (ImageView) findViewById(R.id.btn_back);
    iLikeTheAppButton = (Button) findViewById(R.id.btn_i_like_the_app);
    thereIsAProblemButton = (Button) findViewById(R.id.btn_there_is_a_problem);
    
    // The custom header font is applied only when the configured name is non-empty. Otherwise the
    // layout's typeface stays.
    if (!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty()) {
        ((TextView)findViewById(R.id.tv_feedback)).setTypeface(Utilities.getTypeFace(this, 
        		TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
        ((TextView)findViewById(R.id.tv_do_you_like_this_app)).setTypeface(Utilities.getTypeFace(this, 
        		TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
    }

    // SRC_ATOP tints only the icon's opaque pixels, so the back arrow keeps its shape in the
    // button font colour.
    backButton.setColorFilter(getResources().getColor(R.color.button_primary_font), PorterDuff.Mode.SRC_ATOP);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // "Pressed From" separates the on-screen back ("App") from the device back key ("Device",
        // logged in onBackPressed).
        ClickStreamV2.logEvent("Feedback - [Back]",
            "Pressed From:", "App");

        finish();
      }
    });
    
    iLikeTheAppButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
    	ClickStreamV2.logEvent("Feedback - [I like the app]");
    	
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // Not cancelable, so back or an outside touch cannot close it. Only OK or Cancel can, and
        // each of them logs its own event.
        alertDialogBuilder.setMessage(getString(R.string.Please_give_us_a_5_star_rating_on_Google_Play))
          .setCancelable(false)
          .setPositiveButton(getString(R.string.OK),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
              ClickStreamV2.logEvent("Feedback - Rate - [OK]");
              
              Utilities.openMarket(activity);
            }
          })
          .setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
              ClickStreamV2.logEvent("Feedback - Rate - [Cancel]");
              
              dialog.cancel();
            }
          });
          
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
      }
    });
    
    thereIsAProblemButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
    	ClickStreamV2.logEvent("Feedback - [There is a problem]");
    	
        Utilities.sendFeedback(activity);
      }
    });
  }
  
  @Override
  public void onBackPressed() {
    // Logged after super, which finishes the activity by default. The event is still recorded.
    super.onBackPressed();
    
    ClickStreamV2.logEvent("Feedback - [Back]",
        "Pressed From:", "Device");
  }
}

package com.ixbenix.ta.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.json.RegionSelection;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;

import java.util.ArrayList;

/**
 * 511 hub screen. The icons load configured URLs into a WebView that covers the home view with its
 * recent-alerts list. Back and home hide the WebView again.
 */
public class Main511Activity extends FragmentActivity {
  private FragmentActivity activity;

  private ImageView homeImageView;
  private ImageView driveImageView;
  private ImageView transitPlannerImageView;
  private ImageView dial511ImageView;
  private ImageView trafficInfoImageView;
  private ImageView transitInfoImageView;
  private ImageView linksImageView;
  private LinearLayout recentAlertsList;
  /** Counts the region fetches, so rows of one that a newer fetch replaced are dropped. */
  private int regionFetches;
  private TextView selectedRegionTextView;
  private TextView customizeTextView;
  
  private ImageView menuSliderLayout;

  private WebView ny511WebView;
  /**
   * Used both as placeholder text and as the marker addMessage checks for. A server message with
   * the same text, ignoring case, gets placeholder styling.
   */
  protected static final String NO_ALERTS = "No alerts available.";
  private ProgressBar ny511ProgressBar;
  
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
    
    setContentView(R.layout.activity_main_511);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    activity = this;

    recentAlertsList = (LinearLayout) findViewById(R.id.recent_alerts_list);
    driveImageView = (ImageView) findViewById(R.id.iv_drive);
    transitPlannerImageView = (ImageView) findViewById(R.id.iv_transit_planner);
    dial511ImageView = (ImageView) findViewById(R.id.iv_dial);
    selectedRegionTextView = (TextView) findViewById(R.id.textView2);
    homeImageView = (ImageView) findViewById(R.id.iv_home);
    trafficInfoImageView = (ImageView) findViewById(R.id.iv_traffic_info);
    transitInfoImageView = (ImageView) findViewById(R.id.iv_transit_info);
    linksImageView = (ImageView) findViewById(R.id.iv_links);
    ny511WebView = (WebView) findViewById(R.id.wv_511);
    // JavaScript is enabled so pages loaded from the configured URLs can run their scripts.
    ny511WebView.getSettings().setJavaScriptEnabled(true);
    ny511ProgressBar = (ProgressBar) findViewById(R.id.pb_511);
    customizeTextView = (TextView) findViewById(R.id.tv_customize);
    
    customizeTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, RegionSelectionNY511Activity.class);
        startActivity(intent);
      } 
    });

    driveImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Drive leaves the hub by finishing this activity and returning to the screen below it.
        finish();
      }
    });
    
    transitPlannerImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showWebView(TAConfigurations.getConfigurations().getString("NY511TransitPlannerURL", ""));
      }
    });
    
    dial511ImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dial511();
      }
    });
    
    homeImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showHome();
      }
    });
    
    trafficInfoImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showWebView(TAConfigurations.getConfigurations().getString("NY511TrafficInfoURL", ""));
      }
    });
    
    transitInfoImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showWebView(TAConfigurations.getConfigurations().getString("NY511TransitInfoURL", ""));
      }
    });
    
    linksImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showWebView(TAConfigurations.getConfigurations().getString("NY511LinksURL", ""));
      }
    });
    
    ny511WebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
          view.loadUrl(url);
          return false;
      }
    });
    
    ny511WebView.setWebChromeClient(new WebChromeClient() {
        public void onProgressChanged(WebView view, int progress) {
            // The bar is hidden only when progress reaches 100. showWebView makes it visible again
            // for each new load.
            if(progress == 100) {
            	ny511ProgressBar.setVisibility(View.GONE);
            }
        }
    });
  }
  
  /**
   * ACTION_DIAL opens the dialer with 511 filled in. The user still has to press call, so no call
   * permission is used.
   */
  protected void dial511() {
    Uri number = Uri.parse("tel:511");
    Intent dialIntent = new Intent(Intent.ACTION_DIAL, number);
    startActivity(dialIntent);
  }
  
  protected void showWebView(String url) {
    ny511WebView.setVisibility(View.VISIBLE);
    ny511ProgressBar.setVisibility(View.VISIBLE);
    ny511WebView.loadUrl(url);
  }
  
  /**
   * Home closes the WebView and its progress bar. If they are already hidden, a toast says so.
   */
  protected void showHome() {
    if (ny511WebView.getVisibility() == View.VISIBLE) {
      ny511WebView.setVisibility(View.GONE);
      ny511ProgressBar.setVisibility(View.GONE);
    } else {
      Toast.makeText(activity, getString(R.string.You_are_on_the_home_page), Toast.LENGTH_SHORT).show();
    }
  }
  
  @Override
  public void onBackPressed() {
    // Back first closes an open WebView. Only from the home view does it ask to shut down.
    if (ny511WebView.getVisibility() == View.VISIBLE) {
      ny511WebView.setVisibility(View.GONE);
    } else {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setTitle(getString(R.string.Shut_Down));
      alertDialogBuilder.setMessage(getString(R.string.Do_you_want_to_shut_down) + " " + TAConfigurations.getConfigurations().getString("BrandName", "TrafficAlert"))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.Shut_Down),new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,int id) {
            dialog.cancel();
            // RESULT_OK is set before finishing, so a caller that started this activity for a
            // result receives it.
            setResult(Activity.RESULT_OK);
            finish();
          }
        })
        .setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,int id) {
            dialog.cancel();
          }
        });
        
      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    ClickStreamV2.onResumeSession(this);
    
    // "Loading" stays until the region fetch returns. On a null response the label and the empty
    // list are left as they are.
    selectedRegionTextView.setText(R.string.Loading);
    
    // Cleared on every resume so alert rows do not pile up across returns to this screen.
    if (recentAlertsList.getChildCount() > 0) {
      recentAlertsList.removeAllViews();
    }
    
    // The region fetch runs off the UI thread. Every view change is posted back with
    // runOnUiThread.
    final int fetch = ++regionFetches;
    new Thread(new Runnable() {
      @Override
      public void run() {
        ArrayList<RegionSelection> regionSelectionResponse = ServerDelegate.getRegions(TAConfigurations.getConfigurations().getString("SelectedRegionCode", ""));
        
        if (regionSelectionResponse != null) {
          runOnUiThread(new Runnable() {
            public void run() {
              selectedRegionTextView.setText(
            	  TAConfigurations.getConfigurations().getString("SelectedRegionName", "All Regions"));
            }
          });
          
          // An empty response shows one NO_ALERTS row instead of an empty list.
          if (regionSelectionResponse.size() == 0) {
            addMessage(NO_ALERTS);
          } else {
            for (RegionSelection region : regionSelectionResponse) {
              addMessage(region.getMessage());
            }
          }
        }
      }
      
      private void addMessage(final String text) {
    	final LinearLayout row = new LinearLayout(activity);
    	final ImageView image = new ImageView(activity);
    	final TextView alertText = new TextView(activity);

        // Posts run in call order, so rows appear in the same order as the response list.
        runOnUiThread(new Runnable() {
          public void run() {
            if (fetch != regionFetches) {
              return;
            }
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Padding values are pixels. setTextSize below uses scaled pixels.
            row.setPadding(0, 5, 0, 5);
            
            alertText.setText(text);
            alertText.setPadding(10, 0, 10, 0);
            alertText.setGravity(Gravity.CENTER_VERTICAL);
            alertText.setTextColor(Color.GRAY);
            
        	// The placeholder row is centred and smaller with no icon. Alert rows get the alert
        	// icon and larger left-aligned text.
        	if (text.equalsIgnoreCase(NO_ALERTS)) {
	          alertText.setTextSize(14.0f);
	          alertText.setGravity(Gravity.CENTER);
        	} else {
    		  image.setImageResource(R.drawable.ny511_recent_alert);
    		  row.addView(image);

	          alertText.setTextSize(24.0f);
	          alertText.setGravity(Gravity.LEFT);
        	}
        	row.addView(alertText);
        	recentAlertsList.addView(row);
          }
        });
  	  }
    }).start();
  }
}

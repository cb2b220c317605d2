/*
 * Shows a web page inside the app, taking the page from the "url" intent extra and the header text
 * from "title". Links open in the same WebView, the back key walks its history before leaving, and
 * the progress bar is hidden once a page finishes loading.
 */
package com.ixbenix.ta.android;

import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.utilities.Utilities;

public class WebViewActivity extends FragmentActivity
{
	private WebView mWebView;
	private ImageView backButton;
	private TextView titleTextView;
	@Override
	protected void onResume()
	{
		super.onResume();
		ClickStreamV2.onResumeSession(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		ClickStreamV2.onPauseSession(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ClickStreamV2.onStartSession(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Utilities.keepScreenOn(this);

		setContentView(R.layout.activity_web_view);
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setColorFilter(getResources().getColor(R.color.header_font), PorterDuff.Mode.SRC_ATOP);
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		
		titleTextView = (TextView) findViewById(R.id.tv_title);
		
		// The empty default means no custom header font is set, so the layout's font stays.
		if(!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty())
		{
			titleTextView.setTypeface(Utilities.getTypeFace(this, TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
		}
		
		// A missing title extra gives an empty header.
		if(getIntent().hasExtra("title"))
			titleTextView.setText(getIntent().getStringExtra("title"));
		else
			titleTextView.setText("");

		mWebView = (WebView) findViewById(R.id.wv_content);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);

		// Without a url extra nothing is loaded.
		if(getIntent().hasExtra("url"))
			mWebView.loadUrl(getIntent().getStringExtra("url"));

		mWebView.setWebViewClient(new WebViewClient()
		{
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				findViewById(R.id.progressBar).setVisibility(View.GONE);
			}

			// Loading the URL here and returning true keeps link navigation inside this WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true;
			}
		});
	}


	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through page history; only when there is none does default handling
		// leave the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
		{
			mWebView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Steps through the PAGES strings in a single TextView. One button changes its label from Next to
 * Done on the last page.
 */
package com.ixbenix.ta.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The tutorial: a few pages stepped through with Next. Done on the last page turns EnableTutorial
 * off and returns RESULT_OK.
 */
public class TutorialActivity extends FragmentActivity {
	private static final int[] PAGES = {R.string.tutorial_page_1, R.string.tutorial_page_2, R.string.tutorial_page_3};

	/**
	 * Index into PAGES of the page shown; starts at 0.
	 */
	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		final TextView text = (TextView) findViewById(R.id.tv_tutorial_text);
		final Button next = (Button) findViewById(R.id.btn_next);
		text.setText(PAGES[0]);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A press on the last page, when the button reads Done, ends the tutorial instead
				// of advancing.
				if (page == PAGES.length - 1) {
					TAConfigurations.setBoolean("EnableTutorial", false);
					setResult(Activity.RESULT_OK);
					finish();
					return;
				}
				page++;
				text.setText(PAGES[page]);
				// With three pages, the second press reaches index 2 and the button turns to Done.
				next.setText(page == PAGES.length - 1 ? R.string.Done : R.string.Next);
			}
		});
	}
}

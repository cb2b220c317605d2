/*
 * Draws the recent recording levels as vertical bars, with the remaining time below. Every 100 ms
 * the timer samples the recorder while startRecording is on, stores the value in a ring buffer and
 * redraws. When the 30 seconds run out, the send button is enabled and clicked on the UI thread.
 * The recorder and the send button must be set before the timer ends, or nothing is sampled or
 * sent.
 */
package com.ixbenix.ta.android.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.ixbenix.ta.android.ExtAudioRecorder;
import com.ixbenix.ta.android.R;

/**
 * The voice tip's countdown: the recording level drawn as a wave, with the time left. Its dismiss
 * timer is built here, on the UI thread, so that it may be started from any thread; when it runs
 * out the recording is sent with the send button it was given.
 */
public class TACountDownWaveView extends View {
	private static final int SECONDS = 30;
	/**
	 * Number of bars, and the size of the ring buffer of levels.
	 */
	private static final int WAVE_POINTS = 60;

	private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float[] levels = new float[WAVE_POINTS];
	/**
	 * Next slot of levels to write; it is also the oldest sample.
	 */
	private int next;
	private CountDownTimer dismissTimer;
	private ExtAudioRecorder recorder;
	private Button sendButton;
	private boolean startRecording;
	private String text = "";

	public TACountDownWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		wavePaint.setColor(Color.WHITE);
		wavePaint.setStrokeWidth(4);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 20);
		setBackgroundColor(getResources().getColor(R.color.primary_bg));
		// 30,000 ms in total, ticking every 100 ms.
		dismissTimer = new CountDownTimer(SECONDS * 1000, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (startRecording && recorder != null) {
					// The maximum amplitude is divided by 32767, the largest 16-bit sample, to
					// give a level from 0 to 1.
					levels[next] = recorder.getMaxAmplitude() / 32767f;
					// Wraps around, e.g. slot 59 is followed by 0, so the newest 60 samples are
					// kept.
					next = (next + 1) % WAVE_POINTS;
				}
				// Rounds up to whole seconds, e.g. (29,050 + 999) / 1000 = 30, so the display
				// reaches 0 only at the end.
				text = getResources().getString(R.string.TIME_REMAINING) + ": " + (millisUntilFinished + 999) / 1000;
				invalidate();
			}

			@Override
			public void onFinish() {
				// Posted so the click runs on the UI thread.
				post(new Runnable() {
					public void run() {
						if (sendButton != null) {
							// Enabled first, because performClick on a disabled button does not
							// run its listener.
							sendButton.setEnabled(true);
							sendButton.performClick();
						}
					}
				});
			}
		};
	}

	public CountDownTimer getDismissTimer() {
		return dismissTimer;
	}

	public void setRecorder(ExtAudioRecorder recorder) {
		this.recorder = recorder;
	}

	public void setSendButton(Button sendButton) {
		this.sendButton = sendButton;
	}

	public void setStartRecording(boolean startRecording) {
		this.startRecording = startRecording;
	}

	/**
	 * postInvalidate may be called from any thread, unlike invalidate.
	 */
	public void setText(String text) {
		this.text = text;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Bars are spread evenly across the width, e.g. a width of 590 gives a step of 590 / 59 =
		// 10 px.
		float middle = getHeight() / 2f, step = getWidth() / (float) (WAVE_POINTS - 1);
		for (int i = 0; i < WAVE_POINTS; i++) {
			// Starts at next, the oldest slot, so the newest sample is drawn at the right. Each
			// bar is 80% of half the height at full level and is centred on the middle line.
			float level = levels[(next + i) % WAVE_POINTS] * middle * 0.8f;
			canvas.drawLine(i * step, middle - level, i * step, middle + level, wavePaint);
		}
		// The baseline is set one text size above the bottom edge.
		canvas.drawText(text, getWidth() / 2f, getHeight() - textPaint.getTextSize(), textPaint);
	}
}

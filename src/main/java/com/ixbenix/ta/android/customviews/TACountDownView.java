/*
 * Draws a circular countdown ring labelled with the localised Cancel text and, when its timer runs
 * out, carries out a pending action. The constructor reads size, colour and timing attributes from
 * XML and builds a CountDownTimer whose ticks grow the arc angle and call invalidate, so onDraw
 * repaints the ring with a longer slice. This class builds the timer but never starts it; the
 * timer is reached through getDismissTimer. The dialog, activity and action fields are read only
 * when the timer finishes. They must therefore be set through their setters before then, because
 * onFinish uses them to dismiss the dialog, finish the activity and either activate a route or
 * post a report request.
 */
package com.ixbenix.ta.android.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.ta.android.ActivateRouteTask;
import com.ixbenix.ta.android.R;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.ServerDelegate;

public class TACountDownView extends View {
	/**
	 * Values for actionType. Since an int field defaults to 0, a view whose action type is never
	 * set takes the REROUTE branch in onFinish.
	 */
	public static final int REROUTE = 0;
	public static final int BROADCAST = 1;
	
	/**
	 * One Paint is reused for every shape, so onDraw sets style and colour before each shape; the
	 * paint keeps whatever the previous shape or frame left on it.
	 */
	Paint paint;
	
	private String text;
	private boolean showText;
	private boolean showImage;
	private int imageResId;
	private int radius;
	private int textSize;
	private String textColor;
	private int strokeWidth;
	private String strokeColor;
	private String strokeFillColor;
	private String fillColor;
	private long time;
	private long interval;
	/**
	 * Sweep of the progress arc in degrees, from 0 at the start up to 360 when the timer finishes;
	 * onDraw reads it.
	 */
	private float degreesToDraw;
	private final int DEGREES_IN_CIRCLE = 360;
	private CountDownTimer dismissTimer;
	private Dialog dialog;
	private Activity activity;
	private Context context;
	private String startAddress;
	private String destinationAddress;
	private Routes route;
	private int actionType;
	private int reportId;
	private LatLng latLng;
	
	public TACountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TACountDownView, 0, 0);
		Resources r = getResources();

		this.showText = a.getBoolean(R.styleable.TACountDownView_showText, false);
		this.text = a.getString(R.styleable.TACountDownView_text) == null ? "" : a.getString(R.styleable.TACountDownView_text);
		// Colours are kept as strings and parsed in onDraw with Color.parseColor, which throws
		// IllegalArgumentException for text it cannot parse. Any value given here or through a
		// setter must therefore be a colour string such as #FFFFFF.
		this.textColor = a.getString(R.styleable.TACountDownView_textColor) == null ? "#FFFFFF" : a.getString(R.styleable.TACountDownView_textColor);
		this.showImage = a.getBoolean(R.styleable.TACountDownView_showImage, false);
		// Text size is fixed at 22 dp and not read from attributes. applyDimension turns dp into
		// pixels for the screen density: at density 2.0, the default radius of 100 dp becomes 200
		// px and the default stroke of 10 dp becomes 20 px.
		this.textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, r.getDisplayMetrics());
		this.radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, a.getInteger(R.styleable.TACountDownView_radius, 100), r.getDisplayMetrics());
		this.strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, a.getInteger(R.styleable.TACountDownView_strokeWidth, 10), r.getDisplayMetrics());
		this.strokeColor = a.getString(R.styleable.TACountDownView_strokeColor) == null ? "#FFFFFF" : a.getString(R.styleable.TACountDownView_strokeColor);
		this.strokeFillColor = a.getString(R.styleable.TACountDownView_strokeFillColor) == null ? context.getResources().getString(R.color.primary_bg_darkened) : a.getString(R.styleable.TACountDownView_strokeFillColor);
		this.fillColor = a.getString(R.styleable.TACountDownView_fillColor) == null ? context.getResources().getString(R.color.primary_bg) : a.getString(R.styleable.TACountDownView_fillColor);
		// time is in seconds, so the timer length is time * 1000 ms, e.g. 10 gives 10000 ms.
		// interval feeds the tick period below: interval / 11 ms, 100 ms for 1100.
		this.time = a.getInt(R.styleable.TACountDownView_time, 10);
		this.interval = a.getInt(R.styleable.TACountDownView_interval, 1100);
		
		degreesToDraw = 0;
		
		// The step per tick assumes ten ticks a second, so the ring closes on time only while the
		// tick period is 100 ms. Time and interval are fixed into the timer here, so setTime and
		// setInterval later change only the fields.
		this.setDismissTimer(new CountDownTimer(this.time * 1000, interval / 11) {
			// Ten ticks a second. With time 10, 360 / 10 / 10 = 3 degrees per tick.
			float degreesToIncrement = (float) DEGREES_IN_CIRCLE / time / 10;
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Increment the degrees to draw up to 360 degrees
				degreesToDraw += degreesToIncrement;
				
				// Redraw the ring
				invalidate();
			}

			@Override
			public void onFinish() {
				// Make sure that the ring completes a 360 degree swipe
				degreesToDraw = DEGREES_IN_CIRCLE;
				invalidate();
				
				// Reset starting degrees
				degreesToDraw = 0;
				
				// The dialog and activity are optional; with no activity set, finishing only
				// redraws and dismisses the dialog.
				if (dialog != null)
					dialog.dismiss();
				
				if (activity != null) {
					// Kill the current Activity
					activity.finish();
					
					// actionType is read at finish time, so it can change any time before the
					// countdown ends; a REROUTE with no route does nothing beyond finishing the
					// activity.
					if (actionType == REROUTE) {
						// If route was passed in, activate it
						if (route != null) {
							// executeOnExecutor exists only from Honeycomb on, so older systems
							// use execute(). The thread pool executor lets this task run alongside
							// other AsyncTasks instead of queuing behind them.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								new ActivateRouteTask(activity, startAddress, destinationAddress, route, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								new ActivateRouteTask(activity, startAddress, destinationAddress, route, true).execute();
							}
						}
					} else if (actionType == BROADCAST) {
						// reportId and latLng are sent as they stand when the timer ends. Any
						// exception from the request or the toast is printed and not rethrown.
						try {
							Logger.d("reporttag", "postUserCallRequest: " + reportId);
							ServerDelegate.postUserCallRequest(reportId, latLng);
							Toast.makeText(
									activity,
									TAContext.getAppContext().getString(
											R.string.Thank_you__Validating_report),
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	@Override 
	public void onDraw(Canvas canvas) {
		RectF rect = new RectF();
		// The oval is inset by strokeWidth from the top-left, so the stroke, which is centred on
		// the oval's edge, fits inside the measured size. Example: radius 200 px and stroke 20 px
		// give a rect from (20,20) to (420,420) inside a 440 px square.
		rect.set(strokeWidth, strokeWidth, (radius * 2) + strokeWidth, (radius * 2) + strokeWidth);
		
		paint.setAntiAlias(true);
		
		// Draw the circle background
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor(fillColor));
		canvas.drawOval(rect, paint);
		
		// Draw the border for the circle
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(Color.parseColor(strokeColor));
		canvas.drawOval(rect, paint);
		
		// Draw the time slice
		paint.setColor(Color.parseColor(strokeFillColor));
		// Starts at -90 degrees, the top of the circle, and sweeps clockwise by degreesToDraw;
		// with useCenter false, only the arc along the ring is drawn, not a pie wedge.
		canvas.drawArc(rect, -90, degreesToDraw, false, paint);
		
		// Draw the text
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.parseColor(textColor));
		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.FILL);
		// The y value is the text baseline, so the label sits just above the exact middle of the
		// view.
		canvas.drawText(TAContext.getAppContext().getString(R.string.CANCEL), getWidth() / 2, getHeight() / 2, paint);
	}
	
	/**
	 * Ignores the parent's measure specs and always reports a square of (radius + strokeWidth) *
	 * 2, which is 440 px for radius 200 px and stroke 20 px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Make the ring larger than the radius to make room for the strokeWidth around the edges
		setMeasuredDimension((radius + strokeWidth) * 2, (radius + strokeWidth) * 2);
	}
	
    public boolean isShowText() {
        return showText;
    }

    /**
     * invalidate repaints and requestLayout re-measures; of the fields these setters change, only
     * radius and strokeWidth alter the measured size.
     */
    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
        requestLayout();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
        requestLayout();
    }
    
    public boolean isShowImage() {
		return showImage;
	}

	public void setShowImage(boolean showImage) {
		this.showImage = showImage;
        invalidate();
        requestLayout();
	}

	public int getRadius() {
		return radius;
	}
    
    public void setRadius(int radius) {
    	this.radius = radius;
    	invalidate();
    	requestLayout();
    }

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
		invalidate();
		requestLayout();
	}

	public int getImageResId() {
		return imageResId;
	}

	public void setImageResId(int imageResId) {
		this.imageResId = imageResId;
		invalidate();
		requestLayout();
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
		invalidate();
		requestLayout();
	}

	public String getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(String strokeColor) {
		this.strokeColor = strokeColor;
		invalidate();
		requestLayout();
	}

	public String getStrokeFillColor() {
		return strokeFillColor;
	}

	public void setStrokeFillColor(String strokeFillColor) {
		this.strokeFillColor = strokeFillColor;
		invalidate();
		requestLayout();
	}

	public String getFillColor() {
		return fillColor;
	}

	public void setFillColor(String fillColor) {
		this.fillColor = fillColor;
		invalidate();
		requestLayout();
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
		invalidate();
		requestLayout();
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
		invalidate();
		requestLayout();
	}

	public float getDegreesToDraw() {
		return degreesToDraw;
	}

	/**
	 * Changes the sweep without calling invalidate, so the new angle shows only on the next
	 * redraw.
	 */
	public void setDegreesToDraw(float degreesToDraw) {
		this.degreesToDraw = degreesToDraw;
	}

	public CountDownTimer getDismissTimer() {
		return dismissTimer;
	}

	public void setDismissTimer(CountDownTimer dismissTimer) {
		this.dismissTimer = dismissTimer;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public String getStartAddress() {
		return startAddress;
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	public Routes getRoute() {
		return route;
	}

	public void setRoute(Routes route) {
		this.route = route;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getReportId() {
		return reportId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}
	
}

/*
 * Fills the form from the NotificationData extra. On Save, every field is copied back into that
 * same object, which is then sent to the server on a worker thread. The activity finishes only
 * after the reply: RESULT_OK if the server accepted the change, RESULT_CANCELED otherwise, so the
 * caller reloads only on success.
 */
package com.ixbenix.ta.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.ixbenix.ta.android.json.NotificationData;
import com.ixbenix.ta.android.utilities.ServerDelegate;

/**
 * Edits the notification it is handed ("notificationObject"): start time, days and on/off. Save
 * sends it to the server and returns RESULT_OK.
 */
public class NotificationCentreAddOrEditActivity extends FragmentActivity {
	/**
	 * Check box ids from Monday to Sunday, in the same order as the days array built in onCreate;
	 * the two orders must stay aligned.
	 */
	private static final int[] DAYS = {R.id.cb_monday, R.id.cb_tuesday, R.id.cb_wednesday, R.id.cb_thursday, R.id.cb_friday,
			R.id.cb_saturday, R.id.cb_sunday};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_edit);
		final NotificationData notification = (NotificationData) getIntent().getSerializableExtra("notificationObject");
		final TimePicker time = (TimePicker) findViewById(R.id.tp_start_time);
		final CheckBox active = (CheckBox) findViewById(R.id.cb_active);
		// The start time must have the form "H:m". For example, "07:30" sets hour 7 and minute 30.
		String[] hourMinute = notification.getStartTime().split(":");
		time.setIs24HourView(true);
		time.setCurrentHour(Integer.parseInt(hourMinute[0]));
		time.setCurrentMinute(Integer.parseInt(hourMinute[1]));
		active.setChecked(notification.getActive());
		boolean[] days = {notification.getMonday(), notification.getTuesday(), notification.getWednesday(),
				notification.getThursday(), notification.getFriday(), notification.getSaturday(), notification.getSunday()};
		for (int i = 0; i < DAYS.length; i++) {
			((CheckBox) findViewById(DAYS[i])).setChecked(days[i]);
		}
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Written back zero-padded in 24-hour form; for example, hour 7 and minute 5
				// become "07:05".
				notification.setStartTime(String.format("%02d:%02d", time.getCurrentHour(), time.getCurrentMinute()));
				notification.setActive(active.isChecked());
				notification.setMonday(checked(R.id.cb_monday));
				notification.setTuesday(checked(R.id.cb_tuesday));
				notification.setWednesday(checked(R.id.cb_wednesday));
				notification.setThursday(checked(R.id.cb_thursday));
				notification.setFriday(checked(R.id.cb_friday));
				notification.setSaturday(checked(R.id.cb_saturday));
				notification.setSunday(checked(R.id.cb_sunday));
				new Thread(new Runnable() {
					public void run() {
						final boolean saved = ServerDelegate.updateNotificationRequest(notification);
						runOnUiThread(new Runnable() {
							public void run() {
								setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
								finish();
							}
						});
					}
				}).start();
			}
		});
	}

	private boolean checked(int id) {
		return ((CheckBox) findViewById(id)).isChecked();
	}
}

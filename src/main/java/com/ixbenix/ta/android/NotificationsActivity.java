/*
 * Loads this device's notifications from the server with ReadNotificationTask and shows them
 * through NotificationAdapter. Every load builds a new adapter that holds a fresh task for its own
 * reload. The empty view shows when the reply holds no rows.
 */
package com.ixbenix.ta.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.ixbenix.ta.android.adapters.NotificationAdapter;
import com.ixbenix.ta.android.json.NotificationData;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.ServerDelegate;

/**
 * "Advance Monitoring": the route-monitoring notifications the server holds for this device.
 */
public class NotificationsActivity extends FragmentActivity {
	private ListView list;
	private View empty;

	/**
	 * Loads the notifications and rebuilds the list. An AsyncTask runs once, so each adapter gets a
	 * fresh one to run after a delete.
	 */
	public class ReadNotificationTask extends AsyncTask<Void, Void, NotificationData[]> {
		@Override
		protected NotificationData[] doInBackground(Void... params) {
			return ServerDelegate.getNotificationRequests();
		}

		@Override
		protected void onPostExecute(NotificationData[] notifications) {
			// A null reply is treated as zero rows, so the empty view appears instead of a crash
			// on the adapter.
			NotificationData[] rows = notifications != null ? notifications : new NotificationData[0];
			list.setAdapter(new NotificationAdapter(NotificationsActivity.this, NotificationsActivity.this,
					new ReadNotificationTask(), R.layout.notification_row, rows));
			empty.setVisibility(rows.length == 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		list = (ListView) findViewById(R.id.lv_notifications);
		empty = findViewById(R.id.tv_no_notifications);
		reload();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The activity is recorded as current each time it comes back to the front, not just when
		// it is created.
		TAContext.setCurrentActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 that ends in RESULT_OK reloads, as the edit screen returns after a
		// successful save; a cancelled or failed edit leaves the list unchanged.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			reload();
		}
	}

	private void reload() {
		// The thread pool executor runs this load at once instead of queuing it behind other
		// AsyncTasks on the default serial executor.
		new ReadNotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}

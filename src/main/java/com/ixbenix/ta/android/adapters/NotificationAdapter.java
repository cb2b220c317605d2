/*
 * Binds an array of NotificationData to list rows showing the route name, a summary of the enabled
 * days, the start time and an active checkbox. Every bind attaches new listeners that capture the
 * row's notification object. The checkbox and the long-press "Turn On/Off" option flip that
 * object's active flag in place and send it to the server on a background thread. A tap or the
 * "Edit" option opens NotificationCentreAddOrEditActivity from the host activity with request code
 * 1. The "Delete" option calls the server off the UI thread, then returns to the UI thread to
 * either run the supplied ReadNotificationTask or show an error toast.
 */
package com.ixbenix.ta.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbenix.ta.android.NotificationCentreAddOrEditActivity;
import com.ixbenix.ta.android.NotificationsActivity;
import com.ixbenix.ta.android.R;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.json.NotificationData;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;

public class NotificationAdapter extends ArrayAdapter<NotificationData> {
	int layoutResourceId;
	Context context;
	/**
	 * Same array handed to the superclass, read by position in getView; edits to its elements show
	 * up on the next bind.
	 */
	NotificationData data[] = null;
	protected Activity activity;
	/**
	 * Reassigned on each getView call, so listeners must not read it later; they use the local
	 * rowHolder instead.
	 */
	public NotificationHolder holder;
	/**
	 * Run after a successful delete to reload the list.
	 */
	private NotificationsActivity.ReadNotificationTask readNotificationTask;

	public NotificationAdapter(Context context, Activity activity, NotificationsActivity.ReadNotificationTask readNotificationTask, int layoutResourceId,
			NotificationData[] notification_data) {
		super(context, layoutResourceId, notification_data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = notification_data;
		this.activity = activity;
		this.readNotificationTask = readNotificationTask;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		holder = null;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new NotificationHolder();
			holder.notificationEnabled = (CheckBox) row.findViewById(R.id.cb_notification_enabled);
			holder.notificationRouteName = (TextView) row.findViewById(R.id.tv_notification_route_name);
			holder.notificationDaysEnabled = (TextView) row.findViewById(R.id.tv_notification_days_enabled);
			holder.notificationTime = (TextView) row.findViewById(R.id.tv_notification_time_enabled);
			holder.notificationContent = (LinearLayout) row.findViewById(R.id.notification_content);

			row.setTag(holder);
		} else {
			holder = (NotificationHolder) row.getTag();
		}

		final NotificationData notification = data[position];
		// holder of this row; the field is overwritten by later getView calls
		final NotificationHolder rowHolder = holder;
		
		// Converted once so the row text and the long-press dialog title show the same time.
		final String time = Utilities.convertArmyTime(notification.getStartTime());
		holder.notificationEnabled.setChecked(notification.getActive());
		holder.notificationRouteName.setText(notification.getRouteName());
		String daysEnabled;
		// All seven days give EVERYDAY, exactly Monday to Friday gives WEEKDAYS, exactly Saturday
		// and Sunday gives WEEKENDS, and any other mix is listed.
		if (notification.getMonday() && notification.getTuesday()
				&& notification.getWednesday() && notification.getThursday()
				&& notification.getFriday() && notification.getSaturday()
				&& notification.getSunday()) {
			daysEnabled = "EVERYDAY";
		} else if (notification.getMonday() && notification.getTuesday()
				&& notification.getWednesday() && notification.getThursday()
				&& notification.getFriday() && !notification.getSaturday()
				&& !notification.getSunday()) {
			daysEnabled = "WEEKDAYS";
		} else if (!notification.getMonday() && !notification.getTuesday()
				&& !notification.getWednesday() && !notification.getThursday()
				&& !notification.getFriday() && notification.getSaturday()
				&& notification.getSunday()) {
			daysEnabled = "WEEKENDS";
		} else {
			// Monday, Wednesday and Saturday build "MON, WED, SAT, "; with no day enabled the
			// result is an empty string.
			daysEnabled = (notification.getMonday() ? "MON, " : "")
					+ (notification.getTuesday() ? "TUE, " : "")
					+ (notification.getWednesday() ? "WED, " : "")
					+ (notification.getThursday() ? "THU, " : "")
					+ (notification.getFriday() ? "FRI, " : "")
					+ (notification.getSaturday() ? "SAT, " : "")
					+ (notification.getSunday() ? "SUN, " : "");
			
			// The regex strips only a trailing ", ", giving "MON, WED, SAT".
			daysEnabled = daysEnabled.replaceAll(", $", "");
		}
		holder.notificationDaysEnabled.setText(daysEnabled);
		holder.notificationTime.setText(time);
		
		// Listeners are replaced on every bind so a recycled row acts on its current notification,
		// not the one it showed before.
		holder.notificationEnabled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled its own checked state by the time onClick runs,
				// so flipping the model keeps the two in step.
				notification.setActive(!notification.getActive());
				ClickStreamV2.logEvent("Advance Monitoring - [Update...]", "Value:", notification.toString());

				// The network call runs off the UI thread, and its result is not used here.
				new Thread(new Runnable() {
					public void run() {
						ServerDelegate.updateNotificationRequest(notification);
					}
				}).start();
			}
		});
		
		holder.notificationContent.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The dialog is built on TAContext's current activity, not on the adapter's
				// activity field.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TAContext.getCurrentActivity());
								builder.setTitle(
										notification.getRouteName() + " (" + time + ")")
										.setItems(
												new String[] {
														"Turn Notification " + (notification.getActive() ? "Off" : "On"),
														"Edit Notification", "Delete Notification" },
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int item) {
														// Item indexes follow the order of the label array:
														// 0 toggle, 1 edit, 2 delete.
														switch (item) {
														case 0: // toggle on/off
															notification.setActive(notification.getActive() ? false : true);
															// Because the model was flipped in code, the
															// checkbox is updated to match through rowHolder,
															// since the holder field may already point at
															// another row.
															rowHolder.notificationEnabled.setChecked(notification.getActive());
															
															ClickStreamV2.logEvent("Advance Monitoring - [Update...]",
																"Value:", notification.toString());
															new Thread(new Runnable() {
																public void run() {
																	ServerDelegate.updateNotificationRequest(notification);
																}
															}).start();
															break;
														case 1: // Edit Notification Activity
															Intent intent = new Intent(
																	TAContext
																			.getAppContext(),
																	NotificationCentreAddOrEditActivity.class);
															
															intent.putExtra(
																	"notificationObject",
																	notification);
															activity.startActivityForResult(
															intent,
															1);
															break;
														case 2:// Delete On Separate Thread
															
																new Thread(new Runnable() {
																	public void run() {
																	
																		Logger.d("delete","deleting notification from server...");
																		// Blocking server delete, so it runs on its own
																		// thread; UI work must be posted back through
																		// runOnUiThread.
																		final boolean deleteSuccessful = ServerDelegate.deleteNotificationRequest(notification);
																		Logger.d("delete","end of calling server");
															
																		activity.runOnUiThread(new Runnable(){
																			public void run() {
																				if(deleteSuccessful) {																			
																					// From Honeycomb on, executeOnExecutor with the
																					// thread pool is used so the reload can run in
																					// parallel; older versions call execute().
																					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
																						readNotificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
																					} else {
																						readNotificationTask.execute();
																					}
														            		
																				} else {
																					Toast.makeText(context, 
																							TAContext.getAppContext().getString(R.string.Error_deleting__please_try_again_later), 
																							Toast.LENGTH_SHORT).show();
																				}
																			}
																		});
																	}
																}).start();

															
															break;
														}
													}
												});
								AlertDialog alert = builder.create();
								alert.show();
								// Returning true consumes the long press, so the content's click
								// listener does not also fire.
								return true;
			}
		});
		
		holder.notificationContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same editor and request code 1 as the dialog's Edit option, with the
				// notification passed under "notificationObject".
				Intent intent = new Intent(context,
						NotificationCentreAddOrEditActivity.class);
				intent.putExtra("notificationObject", notification);
				activity.startActivityForResult(intent,
						1);
			}

		});
		return row;
	}

	/**
	 * Caches the row's views after inflation; static, so it holds no reference to the adapter.
	 */
	static class NotificationHolder {
		CheckBox notificationEnabled;
		TextView notificationRouteName;
		TextView notificationDaysEnabled;
		TextView notificationTime;
		LinearLayout notificationContent;	
	}
}

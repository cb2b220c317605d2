package com.ixbenix.ta.android;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.cache.CurrentFavouriteLists;
import com.ixbenix.ta.android.json.AddRouteProfileResponse;
import com.ixbenix.ta.android.json.NotificationData;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Screen for picking among found routes and saving one as a named route, with an optional
 * scheduled monitoring notification. Gesture callbacks come from
 * GestureDetector.OnGestureListener.
 */
public class RouteFinderActivity extends FragmentActivity implements
        GestureDetector.OnGestureListener {

    private ImageView slideDownSaveRouteButton;

    private Button saveRouteButton;

    private EditText routeNameEditText;

    /**
     * These panels are static, so they are shared by every instance of this activity.
     */
    private static LinearLayout saveRouteLayoutView;

    private static LinearLayout saveDestinationLayoutView;

    private static LinearLayout optionsLayoutView;

    private CheckBox enableNotificationCheckBox;

    private CheckBox monCheckBox;

    private CheckBox tueCheckBox;

    private CheckBox wedCheckBox;

    private CheckBox thuCheckBox;

    private CheckBox friCheckBox;

    private CheckBox satCheckBox;

    private CheckBox sunCheckBox;

    private TimePicker notificationTimePicker;

    private RoutePagerAdapter routePagerAdapter;

    private ArrayList<Routes> routes;

    /**
     * This is the index into routes of the page being shown. It is read when a route is saved.
     */
    protected int selectedPageIndex = 0;

    private Context context;

    private void setUpSaveRouteLayout() {

        // The header font is applied only when a CustomHeaderFont name is set; otherwise the
        // layout's font stays.
        if (!TAConfigurations.getConfigurations().getString(
                "CustomHeaderFont", "").isEmpty()) {
            ((TextView) findViewById(R.id.tv_save_route))
                    .setTypeface(Utilities.getTypeFace(this, TAConfigurations
                            .getConfigurations().getString("CustomHeaderFont",
                                    "")));
            ((TextView) findViewById(R.id.tv_would_this_be_a_route))
                    .setTypeface(Utilities.getTypeFace(this, TAConfigurations
                            .getConfigurations().getString("CustomHeaderFont",
                                    "")));
        }

        saveRouteLayoutView = (LinearLayout) findViewById(R.id.layout_save_route);

        slideDownSaveRouteButton = (ImageView) findViewById(R.id.btn_slide_down_save_route);
        slideDownSaveRouteButton.setColorFilter(getResources().getColor(
                R.color.popup_font));

        routeNameEditText = (EditText) findViewById(R.id.et_input_route_name);

        saveRouteButton = (Button) findViewById(R.id.btn_save_route_in_options);

        // This must run before any Save click, because the save handler reads the checkboxes and
        // the time picker assigned there.
        setupSaveNotificationLayout();

        // A touch listener gets every MotionEvent delivered to the view, not just a completed tap,
        // and each one toggles the panel. Returning false leaves the event unconsumed.
        slideDownSaveRouteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                showHideRouteLayoutView();

                return false;
            }
        });

        saveRouteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Close the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is closed before validation, so it also closes when the name is
                // rejected.
                imm.hideSoftInputFromWindow(routeNameEditText.getWindowToken(),
                        0);

                // Only an empty name is refused; a name of spaces passes this check.
                if (routeNameEditText.getText().toString().isEmpty()) {
                    Toast.makeText(TAContext.getAppContext(),
                            getString(R.string.Please_enter_a_route_name),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The check is case-sensitive and needs the space, so "To Work" is rejected
                    // while "to work" and "Towards" are accepted.
                    if (routeNameEditText.getText().toString().startsWith("To ")) {
                        Toast.makeText(TAContext.getAppContext(),
                                getString(R.string.Invalid_route_name),
                                Toast.LENGTH_LONG).show();
                    } else {

                        ClickStreamV2.logEvent(
                                "Route Finder - Save Route - [Save...]",
                                "Name:", routeNameEditText.getText().toString());

                        Toast.makeText(
                                TAContext.getAppContext(),
                                TAContext
                                        .getAppContext()
                                        .getString(R.string.Saving_route),
                                Toast.LENGTH_LONG).show();

                        // The server calls block, so they run on this worker thread, and every
                        // toast or view change from here goes through runOnUiThread.
                        Thread updateRouteThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The local save, the "Route saved" toast and the panel hide
                                    // are posted to the UI thread before the server call starts,
                                    // so they happen whatever the server later returns.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            routePagerAdapter.saveRoute();
                                            Toast.makeText(TAContext.getAppContext(),
                                                    getString(R.string.Route_saved),
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                            showHideRouteLayoutView();

                                        }
                                    });

                                    // The route saved is the one at selectedPageIndex in routes,
                                    // read when this line runs, so the index must be within the
                                    // list.
                                    final AddRouteProfileResponse response = ServerDelegate
                                            .addProfile(
                                                    routeNameEditText
                                                            .getText()
                                                            .toString(),
                                                    routes.get(selectedPageIndex),
                                                    true, false);

                                    // A notification is created only when the profile was added
                                    // without error, because it needs the profile id from the
                                    // response. A null response and an error response both lead to
                                    // the error toast below, with the server's message when there
                                    // is one.
                                    if (response != null && !response.hasError()) {
                                        // Favourites are refreshed using the "_Re-entrys" setting,
                                        // with 3 as the default.
                                        CurrentFavouriteLists
                                                .getInstance()
                                                .updateFavouriteRoutes(
                                                        context,
                                                        TAConfigurations
                                                                .getConfigurations()
                                                                .getInt(
                                                                        "_Re-entrys",
                                                                        3));

                                        // Create the notification here
                                        NotificationData notificationData = new NotificationData();
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                                "yyyyMMddHHmmss");
                                        String currentTimeStamp = simpleDateFormat
                                                .format(new Date());

                                        notificationData
                                                .setAppVersion(TAContext
                                                        .getAppVersion());
                                        // The notification name is the route name, then
                                        // "#schedule-", then a 14-digit stamp (year down to
                                        // second, device default time zone). For example, "Work"
                                        // becomes "Work#schedule-" followed by those 14 digits.
                                        notificationData
                                                .setName(routeNameEditText
                                                        .getText().toString()
                                                        + "#schedule-"
                                                        + currentTimeStamp);
                                        notificationData.setDeviceId(TAContext
                                                .getHashedDeviceID());
                                        notificationData
                                                .setRouteName(routeNameEditText
                                                        .getText().toString());
                                        notificationData
                                                .setProfileId(response
                                                        .getProfile_Id());
                                        notificationData
                                                .setIsFavourite(false);
                                        // The notification is sent even when the checkbox is off;
                                        // in that case it carries active = false.
                                        notificationData
                                                .setActive(enableNotificationCheckBox
                                                        .isChecked());
                                        // The start time is sent in 24-hour form, each part padded
                                        // to two digits. For example, 7:05 gives "07:05" and 18:30
                                        // gives "18:30".
                                        notificationData
                                                .setStartTime(String.format(
                                                        "%02d",
                                                        notificationTimePicker
                                                                .getCurrentHour())
                                                        + ":"
                                                        + String.format(
                                                        "%02d",
                                                        notificationTimePicker
                                                                .getCurrentMinute()));
                                        notificationData
                                                .setMonday(monCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setTuesday(tueCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setWednesday(wedCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setThursday(thuCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setFriday(friCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setSaturday(satCheckBox
                                                        .isChecked());
                                        notificationData
                                                .setSunday(sunCheckBox
                                                        .isChecked());

                                        // The notification request is sent on the worker thread,
                                        // after the profile exists.
                                        ServerDelegate.createNotificationsRequest(notificationData);

                                        ClickStreamV2.logEvent(
                                                "Advance Monitoring - [Create...]",
                                                "Value:",
                                                notificationData.toString());

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(TAContext.getAppContext(),
                                                        response != null
                                                                ? response.getError_msg()
                                                                : "Error: We have difficulty saving your route at this time due to server issues. Please try again later.",
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        });
                                    }

                                } catch (Exception e) {
                                    // This catch covers addProfile, the favourites refresh and
                                    // createNotificationsRequest. A failure after addProfile
                                    // succeeded still shows the generic server error toast.
                                    // Exceptions thrown inside runnables posted to the UI thread
                                    // are not caught here.
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(TAContext.getAppContext(),
                                                    "Error: We have difficulty saving your route at this time due to server issues. Please try again later.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                        updateRouteThread.start();
                    }
                }
            }
        });
    }

    private void setupSaveNotificationLayout() {
        enableNotificationCheckBox = (CheckBox) findViewById(R.id.cb_enable_notification);

        // One dialog is built per call and shared by all the listeners below. It uses the context
        // field, so that field must be set before this method runs.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_setup_notification);

        if (!TAConfigurations.getConfigurations().getString(
                "CustomHeaderFont", "").isEmpty()) {
            TextView textView = (TextView) dialog
                    .findViewById(R.id.TextView01);
            textView.setTypeface(Utilities.getTypeFace(this, TAConfigurations
                    .getConfigurations().getString("CustomHeaderFont", "")));
        }

        // The dialog's window is widened to the screen width after setContentView; its height
        // follows the content.
        dialog.getWindow().setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);

        // The day boxes and the time picker live in the dialog's layout, not the activity's, so
        // they are looked up through the dialog.
        monCheckBox = (CheckBox) dialog.findViewById(R.id.cb_mon);
        tueCheckBox = (CheckBox) dialog.findViewById(R.id.cb_tue);
        wedCheckBox = (CheckBox) dialog.findViewById(R.id.cb_wed);
        thuCheckBox = (CheckBox) dialog.findViewById(R.id.cb_thu);
        friCheckBox = (CheckBox) dialog.findViewById(R.id.cb_fri);
        satCheckBox = (CheckBox) dialog.findViewById(R.id.cb_sat);
        sunCheckBox = (CheckBox) dialog.findViewById(R.id.cb_sun);

        notificationTimePicker = (TimePicker) dialog
                .findViewById(R.id.tp_notification);

        enableNotificationCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0,
                                                 boolean isChecked) {

                        // This logs every change, including the programmatic uncheck from Cancel.
                        ClickStreamV2.logEvent(
                                "Route Finder - Save Route - [Toggle Advance Monitoring...]",
                                "Enabled:", isChecked);

                        if (isChecked) {
                            dialog.show();

                            // The Done and Cancel listeners are set on each switch-on.
                            // setOnClickListener replaces the previous listener, so they never
                            // pile up.
                            Button doneButton = (Button) dialog
                                    .findViewById(R.id.btn_done);
                            Button cancelButton = (Button) dialog
                                    .findViewById(R.id.btn_cancel);

                            // Every time monitoring is switched on, all seven days are checked
                            // again, so earlier choices are not kept.
                            monCheckBox.setChecked(true);
                            tueCheckBox.setChecked(true);
                            wedCheckBox.setChecked(true);
                            thuCheckBox.setChecked(true);
                            friCheckBox.setChecked(true);
                            satCheckBox.setChecked(true);
                            sunCheckBox.setChecked(true);

                            doneButton
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Done refuses an empty selection and keeps the dialog
                                            // open until at least one day is checked.
                                            if (!monCheckBox.isChecked()
                                                    && !tueCheckBox
                                                    .isChecked()
                                                    && !wedCheckBox
                                                    .isChecked()
                                                    && !thuCheckBox
                                                    .isChecked()
                                                    && !friCheckBox
                                                    .isChecked()
                                                    && !satCheckBox
                                                    .isChecked()
                                                    && !sunCheckBox
                                                    .isChecked()) {
                                                Toast.makeText(
                                                        context,
                                                        getString(R.string.Please_select_at_least_one_day_of_the_week_to_schedule_notification),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            } else {
                                                dialog.dismiss();

                                                // 12-hour display of the picked time
                                                String time = new StringBuilder()
                                                        .append(String
                                                                .format(
                                                                        "%02d",
                                                                        (notificationTimePicker
                                                                                .getCurrentHour() > 12 ? notificationTimePicker
                                                                                .getCurrentHour() - 12
                                                                                : notificationTimePicker
                                                                                .getCurrentHour())))
                                                        .append(":")
                                                        .append(String
                                                                .format(
                                                                        "%02d",
                                                                        notificationTimePicker
                                                                                .getCurrentMinute()))
                                                        .append(" ")
                                                        .append(notificationTimePicker
                                                                .getCurrentHour() >= 12 ? "PM"
                                                                : "AM")
                                                        .toString();

                                                String days;

                                                // The days label checks for exact sets. All seven
                                                // gives EVERYDAY, Monday to Friday alone gives
                                                // WEEKDAYS, and Saturday plus Sunday alone gives
                                                // WEEKENDS. Any other set is listed day by day.
                                                if (monCheckBox.isChecked()
                                                        && tueCheckBox
                                                        .isChecked()
                                                        && wedCheckBox
                                                        .isChecked()
                                                        && thuCheckBox
                                                        .isChecked()
                                                        && friCheckBox
                                                        .isChecked()
                                                        && satCheckBox
                                                        .isChecked()
                                                        && sunCheckBox
                                                        .isChecked()) {
                                                    days = "EVERYDAY";
                                                } else if (monCheckBox
                                                        .isChecked()
                                                        && tueCheckBox
                                                        .isChecked()
                                                        && wedCheckBox
                                                        .isChecked()
                                                        && thuCheckBox
                                                        .isChecked()
                                                        && friCheckBox
                                                        .isChecked()
                                                        && !satCheckBox
                                                        .isChecked()
                                                        && !sunCheckBox
                                                        .isChecked()) {
                                                    days = "WEEKDAYS";
                                                } else if (!monCheckBox
                                                        .isChecked()
                                                        && !tueCheckBox
                                                        .isChecked()
                                                        && !wedCheckBox
                                                        .isChecked()
                                                        && !thuCheckBox
                                                        .isChecked()
                                                        && !friCheckBox
                                                        .isChecked()
                                                        && satCheckBox
                                                        .isChecked()
                                                        && sunCheckBox
                                                        .isChecked()) {
                                                    days = "WEEKENDS";
                                                } else {
                                                    // Each checked day adds "XXX, " and the final ", "
                                                    // is then stripped. For example, Monday and
                                                    // Wednesday give "MON, WED". The Done check above
                                                    // guarantees at least one day is checked here.
                                                    days = new StringBuilder()
                                                            .append(monCheckBox
                                                                    .isChecked() ? "MON, "
                                                                    : "")
                                                            .append(tueCheckBox
                                                                    .isChecked() ? "TUE, "
                                                                    : "")
                                                            .append(wedCheckBox
                                                                    .isChecked() ? "WED, "
                                                                    : "")
                                                            .append(thuCheckBox
                                                                    .isChecked() ? "THU, "
                                                                    : "")
                                                            .append(friCheckBox
                                                                    .isChecked() ? "FRI, "
                                                                    : "")
                                                            .append(satCheckBox
                                                                    .isChecked() ? "SAT, "
                                                                    : "")
                                                            .append(sunCheckBox
                                                                    .isChecked() ? "SUN, "
                                                                    : "")
                                                            .toString()
                                                            .replaceAll(
                                                                    ", $", "");
                                                }

                                                // The checkbox label shows the chosen schedule, for
                                                // example "07:30 AM WEEKDAYS".
                                                enableNotificationCheckBox
                                                        .setText(time
                                                                + " " + days);
                                            }
                                        }
                                    });

                            cancelButton
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            ClickStreamV2.logEvent(
                                                    "Advance Monitoring - [Cancel]");

                                            dialog.dismiss();
                                            // Unchecking here fires the change listener again,
                                            // which takes the else branch and resets the label
                                            // text.
                                            enableNotificationCheckBox.setChecked(false);
                                        }
                                    });
                        } else {
                            enableNotificationCheckBox
                                    .setText(R.string.Setup_advance_monitoring);
                            // The box is already unchecked when this branch runs. CompoundButton
                            // notifies listeners only when the state actually changes, so this
                            // does not call back into the listener.
                            enableNotificationCheckBox.setChecked(false);
                        }
                    }
                });
    }

    /**
     * Shows the save route panel, or hides it if it is showing. Opening it first hides the save
     * destination and route options panels, so only one bottom panel is visible at a time. Both of
     * those layout fields must already be assigned.
     */
    protected void showHideRouteLayoutView() {

        if (saveRouteLayoutView.getVisibility() == View.VISIBLE) {
            // The ad space comes back only when the save route panel closes, and is hidden
            // whenever it opens.
            findViewById(R.id.ad_space).setVisibility(View.VISIBLE);

            ClickStreamV2.logEvent(
                    "Route Finder - Save Route - [Hide]",
                    "Gesture:", "Tap");

            saveRouteLayoutView
                    .startAnimation(AnimationUtils.loadAnimation(
                            getApplicationContext(),
                            R.anim.exit_to_bottom));
            saveRouteLayoutView.setVisibility(View.GONE);
        } else {
            ClickStreamV2.logEvent(
                    "Route Finder - [Save Route]");

            if (saveDestinationLayoutView.getVisibility() == View.VISIBLE) {
                ClickStreamV2.logEvent(
                        "Route Finder - Save Destination - [Hide]",
                        "Gesture:", "Tap");

                saveDestinationLayoutView.startAnimation(AnimationUtils
                        .loadAnimation(getApplicationContext(),
                                R.anim.exit_to_bottom));
                saveDestinationLayoutView.setVisibility(View.GONE);
            }
            if (optionsLayoutView.getVisibility() == View.VISIBLE) {
                ClickStreamV2.logEvent(
                        "Route Finder - Route Options - [Hide]",
                        "Gesture:", "Tap");

                optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.exit_to_bottom));
                optionsLayoutView.setVisibility(View.GONE);
            }

            findViewById(R.id.ad_space).setVisibility(View.GONE);

            saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.enter_from_bottom));
            saveRouteLayoutView.setVisibility(View.VISIBLE);
        }
    }

}

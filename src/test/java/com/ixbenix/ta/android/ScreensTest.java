/*
 * Runs single screens under Robolectric and checks what each one leaves behind: started intents,
 * activity results, shown web pages, and values saved in TAConfigurations or on the local
 * AppServer. The server is started from stubs/server before each test and stopped after it, and
 * ServerURL points at it. Two helpers keep the tests short: start brings an activity through its
 * full lifecycle, and nextStarted pops the next intent it started. Some screens reach the server
 * asynchronously, so their tests poll with Await.until instead of asserting at once.
 */
package com.ixbenix.ta.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixbenix.ta.android.managers.GcmManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = new AppServer(new File("stubs/server"));
		TAConfigurations.setString("ServerURL", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static <T extends Activity> T start(Class<T> type) {
		// setup runs create, start and resume, so views and listeners are ready when the activity
		// is returned.
		return Robolectric.buildActivity(type).setup().get();
	}

	private static Intent nextStarted(Activity activity) {
		// Each call removes the intent it returns, so repeated calls give successive starts in
		// order.
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aboutsBackFinishes() {
		AboutActivity about = start(AboutActivity.class);
		about.findViewById(R.id.btn_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void theWebViewShowsTheTitleAndLoadsThePage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("title", "FAQ").putExtra("url", "file:///android_asset/faq.html");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals("FAQ", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("file:///android_asset/faq.html", Shadows.shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());
	}

	@Test
	public void feedbacksButtonsOpenTheStoreAndAnEmail() {
		FeedbackActivity feedback = start(FeedbackActivity.class);
		feedback.findViewById(R.id.btn_i_like_the_app).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Intent store = nextStarted(feedback);
		assertEquals("market://details?id=com.ixbenix.ta.android", store.getDataString());

		feedback.findViewById(R.id.btn_there_is_a_problem).performClick();
		// The problem button starts a chooser, so the email intent is the one wrapped in its
		// EXTRA_INTENT.
		Intent email = nextStarted(feedback).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:feedback@example.com", email.getDataString());
	}

	@Test
	public void the511HubListsTheRegionsAlertsAndItsButtonsWork() throws Exception {
		// The hub shows the saved region's name and loads that region's alerts.
		TAConfigurations.setString("SelectedRegionCode", "TOR");
		TAConfigurations.setString("SelectedRegionName", "Toronto");
		Main511Activity hub = start(Main511Activity.class);
		LinearLayout alerts = (LinearLayout) hub.findViewById(R.id.recent_alerts_list);
		// The saved region has two alerts on the server; the wait covers the asynchronous load.
		Await.until(() -> alerts.getChildCount() == 2);
		assertEquals("Toronto", ((TextView) hub.findViewById(R.id.textView2)).getText().toString());

		hub.findViewById(R.id.iv_dial).performClick();
		assertEquals("tel:511", nextStarted(hub).getDataString());
		// The traffic button shows the web view with the traffic page, and home hides it again.
		hub.findViewById(R.id.iv_traffic_info).performClick();
		assertEquals(View.VISIBLE, hub.findViewById(R.id.wv_511).getVisibility());
		assertEquals("https://511ny.org/", Shadows.shadowOf((WebView) hub.findViewById(R.id.wv_511)).getLastLoadedUrl());
		hub.findViewById(R.id.iv_home).performClick();
		assertEquals(View.GONE, hub.findViewById(R.id.wv_511).getVisibility());

		// A region code with no alerts yields a single placeholder row instead of an empty list.
		TAConfigurations.setString("SelectedRegionCode", "XYZ");
		Main511Activity empty = start(Main511Activity.class);
		LinearLayout none = (LinearLayout) empty.findViewById(R.id.recent_alerts_list);
		Await.until(() -> none.getChildCount() == 1);
		assertEquals("No alerts available.", ((TextView) ((LinearLayout) none.getChildAt(0)).getChildAt(0)).getText().toString());
	}

	@Test
	public void theTutorialsLastPageReturnsOkAndTurnsItOff() {
		TutorialActivity tutorial = start(TutorialActivity.class);
		// Three presses of next reach past the last page, which finishes with RESULT_OK and turns
		// the tutorial off.
		for (int i = 0; i < 3; i++) {
			tutorial.findViewById(R.id.btn_next).performClick();
		}
		assertTrue(tutorial.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(tutorial).getResultCode());
		assertFalse(TAConfigurations.getConfigurations().getBoolean("EnableTutorial", true));
	}

	@Test
	public void theDisclaimerAcceptedGivesOkAndDeclinedCanceled() {
		// Accepting returns RESULT_OK and turns the disclaimer off; declining returns
		// RESULT_CANCELED.
		DisclaimerActivity accepted = start(DisclaimerActivity.class);
		accepted.findViewById(R.id.btn_accept).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(accepted).getResultCode());
		assertFalse(TAConfigurations.getConfigurations().getBoolean("EnableDisclaimer", true));

		DisclaimerActivity declined = start(DisclaimerActivity.class);
		declined.findViewById(R.id.btn_decline).performClick();
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(declined).getResultCode());
	}

	@Test
	public void theRegionScreensSaveWhatWasPicked() throws Exception {
		// A registration is made first, so saving regions has one to send to the server.
		GcmManager.getInstance(RuntimeEnvironment.getApplication()).registerGcm();
		RegionSelectionActivity regions = start(RegionSelectionActivity.class);
		ListView list = (ListView) regions.findViewById(R.id.lv_regions);
		Await.until(() -> list.getAdapter().getCount() == 3);
		// Checking rows 0 and 2 saves their codes comma-joined in list order, "TOR,PEL", and the
		// new region_id must reach the server.
		list.setItemChecked(0, true);
		list.setItemChecked(2, true);
		regions.findViewById(R.id.btn_save).performClick();
		assertEquals("TOR,PEL", TAConfigurations.getConfigurations().getString("RegionSelections", ""));
		assertFalse(TAConfigurations.getConfigurations().getBoolean("EnableRegionSelection", true));
		Await.until(() -> !server.registrations().isEmpty() && server.registrations().get(0).get("region_id").getAsString().equals("TOR,PEL"));

		RegionSelectionNY511Activity ny511 = start(RegionSelectionNY511Activity.class);
		ListView choices = (ListView) ny511.findViewById(R.id.lv_regions);
		// The list holds four entries with "All Regions" first; position 2 saves York Region as
		// code YRK and closes the screen.
		Await.until(() -> choices.getAdapter().getCount() == 4);
		assertEquals("All Regions", choices.getAdapter().getItem(0));
		choices.performItemClick(null, 2, 2);
		assertEquals("YRK", TAConfigurations.getConfigurations().getString("SelectedRegionCode", ""));
		assertEquals("York Region", TAConfigurations.getConfigurations().getString("SelectedRegionName", ""));
		assertTrue(ny511.isFinishing());
	}

	@Test
	public void theAdvancedSettingsSaveWhatTAConfigurationsThenReturns() {
		ConfigurationActivity configuration = start(ConfigurationActivity.class);
		ListView list = (ListView) configuration.findViewById(R.id.lv_configurations);
		// Rows read "Key = value", so each index is found by its key prefix; an index stays -1 if
		// its key is missing.
		int flag = -1, number = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String row = (String) list.getAdapter().getItem(i);
			flag = row.startsWith("EnableFeature511NY = ") ? i : flag;
			number = row.startsWith("IxnoriaAppID = ") ? i : number;
		}
		// Clicking a boolean row flips it; the flag must end up true.
		list.performItemClick(null, flag, flag);
		assertTrue(TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false));

		// A number row opens a dialog whose view is an EditText, and the typed 42 must be saved as
		// an int once the main looper runs.
		list.performItemClick(null, number, number);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = (EditText) Shadows.shadowOf(dialog).getView();
		input.setText("42");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42, TAConfigurations.getConfigurations().getInt("IxnoriaAppID", 0));
	}

	@Test
	public void eachSettingSavedIsWhatTAConfigurationsReturns() {
		SettingsActivity settings = start(SettingsActivity.class);
		((CheckBox) settings.findViewById(R.id.cb_metric)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.cb_avoid_toll)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.cb_avoid_highway)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.cb_auto_drive_mode)).setChecked(true);
		assertFalse(TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled", true));
		assertTrue(TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidToll", false));
		assertTrue(TAConfigurations.getConfigurations().getBoolean("RouteOptionsAvoidHighway", false));
		assertTrue(TAConfigurations.getConfigurations().getBoolean("EnableAutoDriveMode", false));
		assertEquals(View.GONE, settings.findViewById(R.id.btn_regions).getVisibility());
	}

	@Test
	public void pushSwitchedOnOffAndOnLeavesTheServerWithThisInstallsRegistration() throws Exception {
		TAConfigurations.setString("RegionSelections", "TOR,YRK");
		SettingsActivity settings = start(SettingsActivity.class);
		CheckBox push = (CheckBox) settings.findViewById(R.id.cb_push_alerts);
		// Push starts switched on; switching it off must already leave a registration on the
		// server.
		assertTrue(push.isChecked());
		push.setChecked(false);
		Await.until(() -> !server.registrations().isEmpty());
		push.setChecked(true);
		// Switching it back on must send an id beginning with "install-", which is kept for
		// comparison.
		Await.until(() -> server.registrations().get(0).get("RegistrationInfo1").getAsString().startsWith("install-"));
		String id = server.registrations().get(0).get("RegistrationInfo1").getAsString();

		push.setChecked(false);
		// Switching off again sends "n/a" in place of the id.
		Await.until(() -> server.registrations().get(0).get("RegistrationInfo1").getAsString().equals("n/a"));
		push.setChecked(true);
		// Switching on again must send the same id, not a new one.
		Await.until(() -> server.registrations().get(0).get("RegistrationInfo1").getAsString().equals(id));
		JsonObject registration = server.registrations().get(0);
		assertEquals("TOR,YRK", registration.get("region_id").getAsString());
		// The server holds one registration for this install, replaced on each change rather than
		// added to.
		assertEquals(1, server.registrations().size());
	}
}

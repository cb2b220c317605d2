/*
 * Exercises the notification list, the voice-tip recorder and the traffic camera screen under
 * Robolectric against a stub server started per test from stubs/server. Notifications are created
 * through ServerDelegate before the list screen opens, then checked both on screen and in what the
 * server stored. Recordings are found as files named with the recording_ prefix in external
 * storage, and the test writes bytes into such a file to give it content. Waits for background
 * work go through Await.until; idle is used where the next step only needs queued main-thread work
 * to run.
 */
package com.ixbenix.ta.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixbenix.ta.android.json.NotificationData;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MonitoringAndReportsTest {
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

	/**
	 * An active notification for Monday and Friday only, owned by this device's hashed id; the
	 * name is the route plus a schedule suffix.
	 */
	private static NotificationData notification(String route, String time) {
		NotificationData notification = new NotificationData();
		notification.setName(route + "#schedule-20261215080000");
		notification.setRouteName(route);
		notification.setDeviceId(TAContext.getHashedDeviceID());
		notification.setStartTime(time);
		notification.setActive(true);
		notification.setMonday(true);
		notification.setFriday(true);
		return notification;
	}

	private static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the adapter holds exactly count rows, then has Robolectric create the item views
	 * so getChildAt returns them.
	 */
	private static ListView showRows(NotificationsActivity screen, int count) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.lv_notifications);
		Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		Shadows.shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void notificationsAreListedSwitchedEditedAndDeleted() throws Exception {
		// Created in this order, so the server's records 0 and 1 and the list's rows 0 and 1 both
		// hold Commute then Gym.
		ServerDelegate.createNotificationsRequest(notification("Commute", "07:30"));
		ServerDelegate.createNotificationsRequest(notification("Gym", "18:00"));
		NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
		ListView list = showRows(screen, 2);
		assertEquals("Commute", ((TextView) list.getChildAt(0).findViewById(R.id.tv_notification_route_name)).getText().toString());
		// Only the flags set in notification() show, as short day names joined by commas.
		assertEquals("MON, FRI", ((TextView) list.getChildAt(0).findViewById(R.id.tv_notification_days_enabled)).getText().toString());

		list.getChildAt(0).findViewById(R.id.cb_notification_enabled).performClick();
		// Unchecking row 0 must reach the server as active false on record 0.
		Await.until(() -> !server.notifications().get(0).get("active").getAsBoolean());

		list.getChildAt(1).findViewById(R.id.notification_content).performClick();
		// Tapping a row starts the editor for a result; the test builds the editor from that same
		// intent.
		Intent edit = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		NotificationCentreAddOrEditActivity editor = Robolectric.buildActivity(NotificationCentreAddOrEditActivity.class, edit).setup().get();
		((TimePicker) editor.findViewById(R.id.tp_start_time)).setCurrentHour(19);
		((CheckBox) editor.findViewById(R.id.cb_sunday)).setChecked(true);
		editor.findViewById(R.id.btn_save).performClick();
		Await.until(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
		// Hour 19 with minute unchanged from the saved 18:00 gives 19:00.
		assertEquals("19:00", server.notifications().get(1).get("startTime").getAsString());
		assertTrue(server.notifications().get(1).get("sunday").getAsBoolean());

		// Each pass deletes the top row through item 2 of its long-press menu; remaining is a
		// final copy for the lambda, so the first pass waits for 1 record and the second for 0.
		for (int left = 1; left >= 0; left--) {
			list = showRows(screen, left + 1);
			list.getChildAt(0).findViewById(R.id.notification_content).performLongClick();
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			final int remaining = left;
			Await.until(() -> server.notifications().size() == remaining);
		}
		showRows(screen, 0);
		// With no notifications left, the empty-state text shows.
		assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.tv_no_notifications).getVisibility());
	}

	/**
	 * The one-element array carries the found file out of the lambda; listFiles returns null when
	 * the directory does not exist, which counts as not found yet.
	 */
	private static File awaitRecording() throws Exception {
		File[] found = new File[1];
		Await.until(() -> {
			File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("recording_"));
			found[0] = files != null && files.length > 0 ? files[0] : null;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void aVoiceTipSentReachesTheServerAndACancelledOneDoesNot() throws Exception {
		TAConfigurations.setInt("PlayLongVoiceRecordDescriptionCount", 1);
		VoiceRecorderActivity cancelled = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
		File first = awaitRecording();
		cancelled.findViewById(R.id.btn_cancel).performClick();
		assertTrue(cancelled.isFinishing());
		// Deleting the cancelled recording means the next wait finds only the new one.
		first.delete();

		VoiceRecorderActivity recorder = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
		File recording = awaitRecording();
		// Writing bytes gives the recording content, which makes the send button usable.
		try (FileOutputStream microphone = new FileOutputStream(recording)) {
			microphone.write(new byte[] {7, 8, 9});
		}
		idle();
		assertTrue(recorder.findViewById(R.id.btn_send).isEnabled());
		recorder.findViewById(R.id.btn_send).performClick();
		// Waits both for the server to hold the upload and for the local file to be deleted.
		Await.until(() -> server.voiceUpload(recording.getName()) != null && !recording.exists());
		assertArrayEquals(new byte[] {7, 8, 9}, server.voiceUpload(recording.getName()));
		// The cancelled recording never reached the server.
		assertNull(server.voiceUpload(first.getName()));
	}

	@Test
	public void leavingTheVoiceTipScreenEndsItsRecordingAndMusicPause() throws Exception {
		TAConfigurations.setInt("PlayLongVoiceRecordDescriptionCount", 1);
		AudioManager audio = (AudioManager) TAContext.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		// With music playing, opening the recorder mutes the music stream, and closing it unmutes
		// it.
		Shadows.shadowOf(audio).setIsMusicActive(true);
		ActivityController<VoiceRecorderActivity> screen = Robolectric.buildActivity(VoiceRecorderActivity.class).setup();
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		screen.pause().stop().destroy();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		// Past the description's wait: no recording was started.
		Thread.sleep(5000);
		assertEquals(0, Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("recording_")).length);
	}

	/**
	 * Native graphics mode makes bitmaps hold real pixels, so the pixel check below can run.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCameraScreenShowsTheSnippetsFieldsAndTheServersImage() throws Exception {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TrafficCameraActivity.class)
				.putExtra("TrafficCameraInfo", "cam_401_allen.jpg|Hwy 401 at Allen Rd|Near Toronto on Tuesday, December 15, 2026, at 08:25.|401 at Allen| |12");
		TrafficCameraActivity camera = Robolectric.buildActivity(TrafficCameraActivity.class, intent).setup().get();
		// The camera name is the fourth field of the extra and the location the second.
		assertEquals("401 at Allen", ((TextView) camera.findViewById(R.id.tv_camera_name)).getText().toString());
		assertEquals("Hwy 401 at Allen Rd", ((TextView) camera.findViewById(R.id.tv_camera_location)).getText().toString());
		ImageView image = (ImageView) camera.findViewById(R.id.iv_camera);
		// The image is fetched from the stub server off the main thread, so the test waits until
		// it is set.
		Await.until(() -> image.getDrawable() != null);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(64, bitmap.getWidth());
		// The expected colour is computed from the file name's hashCode, masked, offset and made
		// opaque, so it ties the image shown to this camera's file.
		assertEquals(0xFF000000 | (0x404040 + ("cam_401_allen.jpg".hashCode() & 0x7F7F7F)), bitmap.getPixel(10, 10));
		camera.findViewById(R.id.btn_back).performClick();
		assertTrue(camera.isFinishing());
		// The back button finishes the screen, and no file for a different camera exists in the
		// files directory.
		assertFalse(new File(camera.getFilesDir(), "cam_gardiner_jameson.jpg").exists());
	}
}

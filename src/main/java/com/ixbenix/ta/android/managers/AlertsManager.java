/*
 * Plays clips strictly one at a time on a single worker thread fed by a queue. processMp3 and
 * processMp3s only enqueue, and play runs each clip to its end before the next one starts.
 * processAlerts opens AlertActivity, then clears the queue and the current clip, so the alert's
 * own clips play next.
 */
package com.ixbenix.ta.android.managers;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ixbenix.ta.android.AlertActivity;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.cache.CurrentAlerts;
import com.ixbenix.ta.android.json.Mp3;
import com.ixbenix.ta.android.json.TrafficResponse;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.Utilities;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays the app's audio clips one after another (shipped in the assets, or from the server's
 * clips), and shows traffic alerts. The last alert is kept in CurrentAlerts to be played again.
 */
public class AlertsManager {
	private static final String TAG = "AlertsManager";

	private static AlertsManager instance;

	/**
	 * One thread with an unbounded LinkedBlockingQueue: tasks never run at once, and they are
	 * never rejected for lack of room.
	 */
	private final ThreadPoolExecutor player = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Set only while a clip plays, and read from other threads in stopAndClearPlayer, hence
	 * volatile.
	 */
	private volatile MediaPlayer current;

	public static synchronized AlertsManager getInstance() {
		if (instance == null) {
			instance = new AlertsManager();
		}
		return instance;
	}

	/** Queues a clip after those queued before; returns at once. */
	public void processMp3(final Mp3 mp3) {
		player.execute(new Runnable() {
			public void run() {
				play(mp3);
			}
		});
	}

	/** Queues the clips in order; false when there are none. */
	public boolean processMp3s(Mp3[] mp3s) {
		if (mp3s == null || mp3s.length == 0) {
			return false;
		}
		for (Mp3 mp3 : mp3s) {
			processMp3(mp3);
		}
		return true;
	}

	/** Shows the alert and plays its clips; a replay shows the last alert again. */
	public void processAlerts(TrafficResponse.Alert alert, boolean replay) {
		if (alert == null) {
			return;
		}
		if (!replay) {
			// A replay leaves the stored alert as it is, so replaying again shows the same one.
			CurrentAlerts.getInstance().setLastPlayedAlert(alert);
		}
		Context context = TAContext.getAppContext();
		Intent intent = new Intent(context, AlertActivity.class);
		intent.putExtra("alert", alert);
		intent.putExtra("alertPngResourceId", Utilities.drawableId(context, alert.getAlert_icon()));
		// The application context is not an Activity, so Android requires NEW_TASK to start an
		// activity from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Clears before queuing, so clips left from an earlier alert do not play ahead of this
		// one's.
		stopAndClearPlayer();
		processMp3s(alert.getMp3());
	}

	/** Stops the clip playing and drops those queued. */
	public void stopAndClearPlayer() {
		player.getQueue().clear();
		MediaPlayer playing = current;
		if (playing != null) {
			try {
				playing.stop();
			} catch (IllegalStateException e) {
				Logger.e(TAG, "stop: " + e);
			}
		}
	}

	/** Plays one clip to its end, on the player thread. */
	private void play(Mp3 mp3) {
		Context context = TAContext.getAppContext();
		MediaPlayer mediaPlayer = new MediaPlayer();
		final CountDownLatch done = new CountDownLatch(1);
		try {
			try {
				// Tries the app's assets first; an IOException means the clip is not there, and it
				// is then streamed from ServerURL + "/mp3/" + the file name.
				AssetFileDescriptor clip = context.getAssets().openFd(mp3.getFileName());
				mediaPlayer.setDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength());
				clip.close();
			} catch (IOException notShipped) {
				mediaPlayer.setDataSource(TAConfigurations.getConfigurations().getString("ServerURL", "") + "/mp3/" + mp3.getFileName());
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer finished) {
					done.countDown();
				}
			});
			mediaPlayer.prepare();
			// Published only after prepare succeeds, so stopAndClearPlayer never sees a player
			// that is still being built.
			current = mediaPlayer;
			mediaPlayer.start();
			// Waits at most the clip's length plus a second, and never less than 2 seconds. A 3200
			// ms clip waits up to 4200 ms, and an unknown -1 waits 2000 ms, so a clip that never
			// completes cannot hold the queue.
			done.await(Math.max(1000, mediaPlayer.getDuration()) + 1000L, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Logger.e(TAG, "Clip " + mp3.getFileName() + " not played: " + e);
		} finally {
			// Runs on success, failure or timeout, so the player is always released before the
			// next clip starts.
			current = null;
			mediaPlayer.release();
		}
	}
}

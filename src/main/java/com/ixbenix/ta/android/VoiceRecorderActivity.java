/*
 * Records a spoken traffic tip after playing an instruction prompt, then uploads it. onCreate
 * pauses or mutes music and starts a setup thread, which queues the description and beep through
 * AlertsManager, waits for them, enables Send and calls onRecord to start the recorder. The
 * countdown view gets the recorder and Send button and runs the dismiss timer. Send stops the
 * recorder, uploads and deletes the file on a new thread, and finishes the activity. The volatile
 * continueThread flag is shared with the setup thread: back and destroy clear it and interrupt the
 * thread so it stops between steps.
 */
package com.ixbenix.ta.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.customviews.TACountDownWaveView;
import com.ixbenix.ta.android.json.Mp3;
import com.ixbenix.ta.android.managers.AlertsManager;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import java.io.File;
import java.util.Date;

/**
 * Plays a spoken description and a beep, records a voice tip, then uploads the file and deletes
 * it. Music is paused or muted for the duration and restored on send, back or destroy.
 */
public class VoiceRecorderActivity extends FragmentActivity
{
	private static final String LOG_TAG = "AudioRecordTest";
	/**
	 * Static, so the path survives across instances; it is rebuilt by each startRecording and read
	 * by the Send handler.
	 */
	private static String mFileName = null;
	private ExtAudioRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private Button mSendButton = null;
	private Button mCancelButton;

	/**
	 * Static music state, so a later instance neither pauses music twice nor restores it twice; at
	 * most one of the two flags is set at a time.
	 */
	private static boolean isMusicPaused = false;
	private static boolean isMusicMuted = false;
	private static AudioManager am;

	private boolean isRecordingLongerThanFiveSeconds = false;
	private boolean isRecordingEmpty = true;
	private Thread thread;
	protected volatile boolean continueThread;

	private TACountDownWaveView taCountDownWaveView;

	protected boolean mStartRecording;

	private int secondsUserIsSpeaking;

	private int waitTime;

	@Override
	protected void onResume()
	{
		super.onResume();
		ClickStreamV2.onResumeSession(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ClickStreamV2.onStartSession(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	/**
	 * Toggles on mStartRecording: true from onCreate starts recording and flips the flag to false,
	 * so a second call would stop instead; the Send handler flips it again.
	 */
	private void onRecord()
	{
		if (mStartRecording)
		{
			startRecording();
			mStartRecording = !mStartRecording;
		}
		else
		{
			stopRecording();
		}
	}

	private void startRecording()
	{
		Date d = new Date();
		// The file goes in the external storage root with a millisecond timestamp, e.g. time 1700
		// gives ".../recording_1700.m4a", so files from separate sessions do not clash.
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/recording_" + d.getTime() + ".m4a";
		isRecordingEmpty = true;
		isRecordingLongerThanFiveSeconds = false;
		mRecorder = ExtAudioRecorder.getInstanse(true);
		mRecorder.setOutputFile(mFileName);
		mRecorder.prepare();
		secondsUserIsSpeaking = 0;
		mRecorder.start();

		// start count down wave view
		taCountDownWaveView.setRecorder(mRecorder);
		taCountDownWaveView.setSendButton(mSendButton);
		// Passed before the flip in onRecord, so the view receives true here.
		taCountDownWaveView.setStartRecording(mStartRecording);

		taCountDownWaveView.getDismissTimer().start();
	}

	private void stopRecording()
	{
		// Ends recording by running the dismiss timer's finish step directly rather than stopping
		// the recorder here.
		taCountDownWaveView.getDismissTimer().onFinish();
	}

	private void sendMp3ToServer()
	{
		ServerDelegate.postVoiceRecording(mFileName);
	}

	@Override
	public void onBackPressed()
	{
		// Teardown mirrors onDestroy and onPause, and each release nulls the reference so a later
		// lifecycle call skips it.
		super.onBackPressed();
		AlertsManager.getInstance().stopAndClearPlayer();
		continueThread = false;
		// Interrupt wakes the setup thread from its wait; with continueThread already false it
		// skips enabling Send and recording.
		if (thread.isAlive())
			thread.interrupt();

		continueMusicIfPaused();

		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
		}

		if (taCountDownWaveView.getDismissTimer() != null)
			taCountDownWaveView.getDismissTimer().cancel();

		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.layout_voice_record);

		// Stored in a static field because the static music helpers need it.
		am = (AudioManager) (TAContext.getAppContext().getSystemService(Context.AUDIO_SERVICE));

		mStartRecording = true;

		mSendButton = (Button) findViewById(R.id.btn_send);
		mSendButton.setEnabled(false); // disabled until the description has played
		mCancelButton = (Button) findViewById(R.id.btn_cancel);
		mCancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				ClickStreamV2.logEvent("Report Traffic - [Cancel Call To Report]");

				AlertsManager.getInstance().stopAndClearPlayer();
				onBackPressed();
			}
		});

		taCountDownWaveView = (TACountDownWaveView) findViewById(R.id.iv_count_down);

		secondsUserIsSpeaking = 0;

		mSendButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				ClickStreamV2.logEvent("Report Traffic - [Send Call To Report]");

				continueMusicIfPaused();

				if (mRecorder != null)
				{
					mRecorder.stop();
					mRecorder.release();
				}

				if (taCountDownWaveView.getDismissTimer() != null)
					taCountDownWaveView.getDismissTimer().cancel();

				taCountDownWaveView.setText(getString(R.string.TIME_REMAINING) + ": 30");

				// The recording counts as non-empty only if the user spoke at least the configured
				// minimum, by default 3 seconds; e.g. 2 seconds leaves isRecordingEmpty true.
				if (secondsUserIsSpeaking >= TAConfigurations.getConfigurations().getInt("VoiceRecordMinimumSecondsSpeaking", 3))
					isRecordingEmpty = false;

				mStartRecording = !mStartRecording;

				Logger.d("voicerecording", "secondsUserIsSpeaking = " + secondsUserIsSpeaking);
				Logger.d("voicerecording", "isRecordingEmpty = " + isRecordingEmpty);
				Logger.d("voicerecording", "isRecordingLongerThanFiveSeconds = " + isRecordingLongerThanFiveSeconds);
				Logger.d("voicerecording", "isRecordingEmpty = " + isRecordingEmpty);
				Logger.d("voicerecording", "isRecordingLongerThanFiveSeconds = " + isRecordingLongerThanFiveSeconds);

				// Captured before finish so the upload thread still has the path after the
				// activity ends.
				final File file = new File(mFileName);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The file is deleted only after postVoiceRecording returns on this
						// thread, so the upload can read it first.
						sendMp3ToServer();
						if (file != null)
							file.delete();
					}
				}).start();

				// Finishes right away without waiting for the upload thread.
				finish();

				Toast.makeText(getApplicationContext(), getString(R.string.Voice_message_sent), Toast.LENGTH_SHORT).show();
			}
		});

		pauseMusicIfPlaying();

		// Set before the thread starts, so a back press that comes first is not overwritten.
		continueThread = true;
		thread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// play description and beep
				synchronized (this)
				{
					// long description until it has been played often enough
					if (TAConfigurations.getConfigurations().getInt("PlayLongVoiceRecordDescriptionCount", 0) < TAConfigurations.getConfigurations().getInt("PlayLongVoiceRecordDescriptionCountMax", 1))
					{
						// Wait length tracks the prompt: 11 seconds for the long one, 4 for the
						// short one.
						waitTime = 11000;

						AlertsManager.getInstance().stopAndClearPlayer();
						AlertsManager.getInstance().processMp3(new Mp3(TAConfigurations.getConfigurations().getString("LongVoiceRecordDescriptionMp3", "leaveustraffictip_long.mp3")));
						TAConfigurations.setInt("PlayLongVoiceRecordDescriptionCount", TAConfigurations.getConfigurations().getInt("PlayLongVoiceRecordDescriptionCount", 0) + 1);
					}
					else
					{
						waitTime = 4000;

						AlertsManager.getInstance().stopAndClearPlayer();
						AlertsManager.getInstance().processMp3(new Mp3(TAConfigurations.getConfigurations().getString("ShortVoiceRecordDescriptionMp3", "leaveustraffictip_short.mp3")));
					}

					// Queued after the description so the beep marks the start of recording.
					AlertsManager.getInstance().processMp3(new Mp3(TAConfigurations.getConfigurations().getString("VoiceRecordBeepMp3", "beep-9.mp3")));

					// wait for the description to finish
					if (continueThread)
					{
						// An interrupt from back or destroy ends the wait early; the exception is
						// swallowed and the following continueThread checks decide what runs.
						try
						{
							wait(waitTime);
						}
						catch (InterruptedException e)
						{
						}
					}

					// enable send button for recording
					if (continueThread)
					{
						// Button state must change on the UI thread, not this worker thread.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mSendButton.setEnabled(true);
							}
						});
					}

					// start recording
					if (continueThread)
					{
						// Runs on this worker thread, so the recorder and the countdown timer
						// start from here.
						onRecord();
					}
				}

			}
		});
		thread.start();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		ClickStreamV2.onPauseSession(this);
		// Leaving the foreground releases the recorder and player and cancels the countdown, but
		// keeps the music pause in place.
		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
		}

		if (taCountDownWaveView.getDismissTimer() != null)
			taCountDownWaveView.getDismissTimer().cancel();

		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Leaving the screen any other way than back or send ends the setup thread, the recording and
	 * the music pause, as back does.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		continueThread = false;
		thread.interrupt();
		continueMusicIfPaused();
		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
		}
	}

	private static void continueMusicIfPaused()
	{
		if (isMusicPaused)
		{
			isMusicPaused = false;
			// A pause is undone with the music service's togglepause command; a mute is undone
			// directly on the music stream.
			Intent musicIntent = new Intent("com.android.music.musicservicecommand");
			musicIntent.putExtra("command", "togglepause");
			TAContext.getAppContext().sendBroadcast(musicIntent);

			Logger.d("musictag", "music unpaused");
		}
		else if (isMusicMuted)
		{
			isMusicMuted = false;
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);

			Logger.d("musictag", "music unmuted");
		}
	}

	private static void pauseMusicIfPlaying()
	{
		// Acts only when music is playing and not already handled, so repeated calls do not stack
		// pauses.
		if (am.isMusicActive() && !isMusicMuted && !isMusicPaused)
		{
			Intent musicIntent = new Intent("com.android.music.musicservicecommand");
			musicIntent.putExtra("command", "pause");
			TAContext.getAppContext().sendBroadcast(musicIntent);

			// music gets paused asynchronously, this sleep makes sure pause
			// worked
			try
			{
				// Blocks the calling thread, which is the UI thread in onCreate, for one second.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			// If music is still active the pause didn't take, so just mute it.
			if (am.isMusicActive())
			{
				isMusicMuted = true;
				am.setStreamMute(AudioManager.STREAM_MUSIC, false);
				am.setStreamMute(AudioManager.STREAM_MUSIC, true);

				Logger.d("musictag", "music muted");
			}
			else
			{
				isMusicPaused = true;

				Logger.d("musictag", "music paused");
			}
		}
	}
}

/*
 * Wraps MediaRecorder for microphone capture. Calls go in the order setOutputFile, prepare, start,
 * stop, release. Each step catches and logs its own failure instead of throwing, so after a failed
 * step the later calls only log too. getMaxAmplitude returns 0 whenever no recorder is held.
 */
package com.ixbenix.ta.android;

import android.media.MediaRecorder;

import com.ixbenix.ta.android.utilities.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone to a file: compressed, AAC in MPEG-4 (an .m4a file); else AMR in 3GP.
 * Release may be called more than once.
 */
public class ExtAudioRecorder {
	private static final String TAG = "ExtAudioRecorder";

	private final boolean compressed;
	private MediaRecorder recorder;
	private RandomAccessFile output;
	private String outputFile;

	private ExtAudioRecorder(boolean compressed) {
		this.compressed = compressed;
	}

	/**
	 * Each call returns a new wrapper; instances share no state.
	 */
	public static ExtAudioRecorder getInstanse(boolean recordingCompressed) {
		return new ExtAudioRecorder(recordingCompressed);
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * Must follow setOutputFile. A null path makes the RandomAccessFile constructor throw; that is
	 * caught and logged, and the recorder is left created but not prepared.
	 */
	public void prepare() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(compressed ? MediaRecorder.OutputFormat.MPEG_4 : MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(compressed ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.AMR_NB);
			// The recorder writes through the file's descriptor; the file exists from now on.
			output = new RandomAccessFile(outputFile, "rw");
			recorder.setOutputFile(output.getFD());
			recorder.prepare();
		} catch (IOException | RuntimeException e) {
			Logger.e(TAG, "Recorder not prepared: " + e);
		}
	}

	public void start() {
		try {
			// If prepare never ran, recorder is null; the resulting NullPointerException is a
			// RuntimeException, so it is logged here too.
			recorder.start();
		} catch (RuntimeException e) {
			Logger.e(TAG, "Recorder not started: " + e);
		}
	}

	public void stop() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			Logger.e(TAG, "Recorder not stopped: " + e);
		}
	}

	/** The loudest level since the last call, 0 to 32767. */
	public int getMaxAmplitude() {
		try {
			return recorder == null ? 0 : recorder.getMaxAmplitude();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Each field is set to null after it is freed, so a second call does nothing and
	 * getMaxAmplitude returns 0 from then on.
	 */
	public void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				Logger.e(TAG, "Recording not closed: " + e);
			}
			output = null;
		}
	}
}

/*
 * Mirrors every d, i and e message to logcat and appends it, with a timestamp and level, to a file
 * in the app's private files. LogManager copies that file when the log is sent. Writes are
 * serialized, and the file is reopened for each one.
 */
package com.ixbenix.ta.android.utilities;

import android.content.Context;
import android.util.Log;

import com.ixbenix.ta.android.setup.TAContext;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to the Android log and to a file kept for LogManager.emailLog().
 */
public class Logger {
	public static final String LOG_FILE = "ta_log.txt";

	public static void d(String tag, String message) {
		Log.d(tag, message);
		write("D", tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
		write("I", tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
		write("E", tag, message);
	}

	public static File getLogFile() {
		return new File(TAContext.getAppContext().getFilesDir(), LOG_FILE);
	}

	private static synchronized void write(String level, String tag, String message) {
		Context context = TAContext.getAppContext();
		// Before TAContext.init() there is no files directory to write to, so the message reaches
		// logcat only.
		if (context == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		try (FileWriter writer = new FileWriter(getLogFile(), true)) {
			// One line per message: the time, then level/tag and the message, for example
			// "E/LogManager: Log not attached: ..." after the time.
			writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
		} catch (Exception e) {
			// Reported through Log directly rather than Logger.e, which would try to write to the
			// same file again.
			Log.e("Logger", "Error writing the log file: " + e);
		}
	}
}

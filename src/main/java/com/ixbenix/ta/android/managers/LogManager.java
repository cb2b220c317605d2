/*
 * Builds a share intent carrying the app log and shows a chooser so the user can send it with any
 * mail app. The log is first copied out of the app's private files into the external cache. If
 * that copy fails, the chooser still opens and the mail is sent without an attachment.
 */
package com.ixbenix.ta.android.managers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Sends the app's log by e-mail.
 */
public class LogManager {
	public static void emailLog() {
		Context context = TAContext.getAppContext();
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/plain");
		email.putExtra(Intent.EXTRA_SUBJECT, TAConfigurations.getConfigurations().getString("BrandName", "") + " log");
		try {
			// A copy outside the app's private files, so that the mail app can read it.
			File copy = new File(context.getExternalCacheDir(), Logger.LOG_FILE);
			// REPLACE_EXISTING overwrites a copy left by an earlier send, so the attachment always
			// holds the current log.
			Files.copy(Logger.getLogFile().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copy));
		} catch (Exception e) {
			Logger.e("LogManager", "Log not attached: " + e);
		}
		Intent chooser = Intent.createChooser(email, "Send log");
		// Needed because the chooser is started from the application context, not from an
		// activity.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}

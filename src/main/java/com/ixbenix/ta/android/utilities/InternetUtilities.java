/*
 * Offers two static helpers. One checks connectivity. The other loads images and keeps each
 * downloaded image in the app's files under the last path segment of its name, so the network is
 * only asked when no copy exists. Download failures are logged and end in the fallback drawable.
 */
package com.ixbenix.ta.android.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.setup.TAContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The network state, and images fetched from the network once and then kept on the device.
 */
public class InternetUtilities {
	private static final String TAG = "InternetUtilities";

	public static boolean hasInternetConnectivity() {
		ConnectivityManager manager = (ConnectivityManager) TAContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * The image by that name (or URL): the copy kept in the app's files, else downloaded from the
	 * server's images (or the URL) and kept, else the fallback drawable.
	 */
	public static Bitmap getDownloadedImageIfNeeded(Context context, String imageName, int fallbackResId) {
		if (imageName != null && !imageName.isEmpty()) {
			// Only the part after the last '/' names the file. For example, "a/b/c.png" is kept as
			// c.png, so names that share a last segment share one copy.
			File file = new File(context.getFilesDir(), imageName.substring(imageName.lastIndexOf('/') + 1));
			if (!file.exists()) {
				// Names that start with "http" are used as full URLs; any other name is fetched
				// from ServerURL plus /images/.
				download(imageName.startsWith("http") ? imageName
						: TAConfigurations.getConfigurations().getString("ServerURL", "") + "/images/" + imageName, file);
			}
			// A kept file that fails to decode also leads to the fallback. The file is not
			// deleted, so it is decoded again on the next call.
			Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
			if (bitmap != null) {
				return bitmap;
			}
		}
		return BitmapFactory.decodeResource(context.getResources(), fallbackResId);
	}

	private static void download(String url, File file) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any status other than 200 leaves no file behind, so the fallback is used and the
			// next call tries the download again.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// The body is written to a .part file and renamed only after it is fully copied. A
				// broken transfer therefore never leaves a partial image under the real name,
				// which exists() would later treat as already kept.
				File part = new File(file.getPath() + ".part");
				try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				}
				part.renameTo(file);
			}
		} catch (Exception e) {
			Logger.e(TAG, "image not downloaded: " + url + ": " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

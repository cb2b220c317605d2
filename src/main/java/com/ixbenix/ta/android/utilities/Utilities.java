/*
 * Static helpers shared by the screens. They cover a cache of the POIs set by ServerDelegate,
 * geometry (distances and a box around a point), UI helpers that build dialogs, lists and marker
 * bitmaps, time formatting, and blocking lookups. The lookups call ServerDelegate.get() and read
 * the JSON answer, returning null when the server fails, so callers must run them off the UI
 * thread and check for null. The progress dialog lives in one static field, so only one spinner
 * exists at a time.
 */
package com.ixbenix.ta.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixbenix.ta.android.R;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.ResponsePlaceSearch;
import com.ixbenix.ta.android.json.ResponseRouteSelection;
import com.ixbenix.ta.android.setup.TAContext;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Helpers used across the app: places and addresses looked up on the server, distances, times.
 */
public class Utilities {
	/**
	 * volatile, so a value set on the loading thread is seen by readers on the UI thread without
	 * locking.
	 */
	private static volatile GetPoisInfoResponse poisInfoResponse;

	/** The POIs last loaded from the server, or null before they are. */
	public static GetPoisInfoResponse getPoisInfoResponse() {
		return poisInfoResponse;
	}

	static void setPoisInfoResponse(GetPoisInfoResponse response) {
		poisInfoResponse = response;
	}

	/** The distance in metres. */
	public static double getDistance(LatLng from, LatLng to) {
		float[] results = new float[1];
		// With a one-element array, distanceBetween writes only the distance, into results[0].
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		return results[0];
	}

	/**
	 * Guarded by the synchronized getTypeFace. A missing font is cached as DEFAULT too, so the
	 * failed asset lookup is not repeated.
	 */
	private static final java.util.Map<String, Typeface> typefaces = new java.util.HashMap<String, Typeface>();

	/** A font shipped in the assets, e.g. "fonts/Header.ttf"; the default font when there is none. */
	public static synchronized Typeface getTypeFace(Context context, String fontName) {
		Typeface typeface = typefaces.get(fontName);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), fontName);
			} catch (RuntimeException e) {
				Logger.e("Utilities", "No font " + fontName + ": " + e);
				typeface = Typeface.DEFAULT;
			}
			typefaces.put(fontName, typeface);
		}
		return typeface;
	}

	/** Opens the app's page in the store, or on the web without a store app. */
	public static void openMarket(Activity activity) {
		String packageName = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			// Used only when no app handles the market: scheme.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/** Opens an e-mail to the feedback address, with the app version and device to help. */
	public static void sendFeedback(Activity activity) {
		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + TAConfigurations.getConfigurations().getString("FeedbackEmail", "")));
		email.putExtra(Intent.EXTRA_SUBJECT, TAConfigurations.getConfigurations().getString("BrandName", "") + " feedback");
		email.putExtra(Intent.EXTRA_TEXT, "\n\nApp version " + TAContext.getAppVersion() + ", Android " + Build.VERSION.RELEASE + ", " + Build.MODEL);
		activity.startActivity(Intent.createChooser(email, activity.getString(R.string.FEEDBACK)));
	}

	/**
	 * The one spinner on screen: replaced by each show, cleared by hide.
	 */
	private static ProgressDialog progressDialog;

	/** A spinner over the screen until hideProgressDialog; cancelable lets back close it. */
	public static void showProgressDialog(Activity activity, boolean cancelable) {
		showProgressDialog(activity, cancelable, activity.getString(R.string.Please_wait));
	}

	public static void showProgressDialog(final Activity activity, final boolean cancelable, final String message) {
		// Posted to the UI thread, so it may be called from a background thread. Any spinner
		// already shown is dismissed first, so only one is ever on screen.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				hideProgressDialog();
				progressDialog = ProgressDialog.show(activity, null, message, true, cancelable);
			}
		});
	}

	public static void hideProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (RuntimeException e) {
				Logger.e("Utilities", "Progress dialog not dismissed: " + e);
			}
			progressDialog = null;
		}
	}

	public static void showInternetConnectionDialog(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setMessage(R.string.No_internet_connection).setPositiveButton(R.string.OK, null).show();
			}
		});
	}

	/** Whether a location provider is on; if none is, asks the user to turn one on in the settings. */
	public static boolean checkIfLocationServiceIsOn(final Activity activity) {
		android.location.LocationManager locationManager =
				(android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Either GPS or the network provider is enough. The dialog appears only when both are off,
		// and false is returned at once, before the user answers.
		if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
			return true;
		}
		new AlertDialog.Builder(activity).setMessage(R.string.Location_services_are_off)
				.setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.Cancel, null).show();
		return false;
	}

	public static boolean isInteger(String text) {
		try {
			// The text is trimmed first, so " 42 " counts as an integer; a value beyond int range,
			// such as "3000000000", gives false.
			Integer.parseInt(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The box around a point reaching radius metres each way. */
	public static LatLngBounds getBoundsWithRadius(LatLng centre, float radius) {
		// A degree of latitude is taken as 111320 m, and a degree of longitude shrinks with the
		// cosine of the latitude. For example, radius 1000 at latitude 60 gives dLat of about
		// 0.00898 and dLng of about 0.01797.
		double dLat = radius / 111320.0, dLng = radius / (111320.0 * Math.cos(Math.toRadians(centre.latitude)));
		return new LatLngBounds(new LatLng(centre.latitude - dLat, centre.longitude - dLng),
				new LatLng(centre.latitude + dLat, centre.longitude + dLng));
	}

	/**
	 * Fills the list with a row a leg: its instruction (a transit leg's "##lat,lng" left out) and
	 * length. The row of highlight, when given, is marked and scrolled to.
	 */
	public static void updateDetailsOfTrip(FragmentActivity activity, final ScrollView scrollView, LinearLayout list,
			ArrayList<String> instructions, ArrayList<Double> lengthsKm, String highlight) {
		list.removeAllViews();
		boolean metric = TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled", true);
		// A null instructions list leaves the view empty. lengthsKm may be null or shorter than
		// instructions, and a missing or non-positive entry shows no length.
		for (int i = 0; instructions != null && i < instructions.size(); i++) {
			final TextView row = new TextView(activity);
			double km = lengthsKm != null && i < lengthsKm.size() ? lengthsKm.get(i) : 0;
			// For example, 12.34 km shows as "12.3 km", or, with metric off, 12.34 / 1.609344 =
			// 7.67 shows as "7.7 mi".
			String length = km <= 0 ? "" : "  " + String.format(java.util.Locale.US, "%.1f", metric ? km : km / 1.609344) + (metric ? " km" : " mi");
			// split("##")[0] keeps the text before the first ##, so "Walk to stop##1.5,2.5" shows
			// as "Walk to stop". Rows are numbered from 1.
			row.setText((i + 1) + ". " + instructions.get(i).split("##")[0] + length);
			row.setPadding(16, 12, 16, 12);
			row.setTextColor(Color.WHITE);
			list.addView(row);
			// Matched against the full instruction, ## part included. Every row equal to highlight
			// is marked and scrolled to in turn, so the scroll ends on the last such row.
			if (instructions.get(i).equals(highlight)) {
				row.setBackgroundColor(Color.DKGRAY);
				// Posted so it runs after layout, when row.getTop() holds the row's real position
				// instead of 0.
				scrollView.post(new Runnable() {
					public void run() {
						scrollView.smoothScrollTo(0, row.getTop());
					}
				});
			}
		}
	}

	/** Fills the list with the places found near a point, a row each, or says there are none. */
	public static void updateNearbyPlaces(FragmentActivity activity, LinearLayout list, ResponsePlaceSearch places) {
		list.removeAllViews();
		if (places == null || places.getResults() == null || places.getResults().isEmpty()) {
			TextView none = new TextView(activity);
			// A null answer, which is what a failed search gives, shows the connection error; an
			// answer with no results says nothing is nearby.
			none.setText(places == null ? R.string.Error_connecting_to_servers : R.string.No_places_nearby);
			none.setTextColor(Color.WHITE);
			list.addView(none);
			return;
		}
		for (Poi place : places.getResults()) {
			TextView row = new TextView(activity);
			row.setText(place.getName() + "\n" + place.getAddress());
			row.setPadding(16, 12, 16, 12);
			row.setTextColor(Color.WHITE);
			list.addView(row);
		}
	}

	public static void keepScreenOn(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static float convertPxToDp(Resources resources, float px) {
		// For example, 300 px on a screen of density 2.0 gives 150 dp.
		return px / resources.getDisplayMetrics().density;
	}

	/** The drawable of that name (a file name such as "accident_icon.png" may be given), else 0. */
	public static int drawableId(Context context, String imageName) {
		// Only a trailing .png is removed, so "x.png" looks up the drawable x. getIdentifier
		// returns 0 when there is no such drawable, and a null or empty name also gives 0.
		String name = imageName == null ? "" : imageName.replaceFirst("\\.png$", "");
		return name.isEmpty() ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/** The app's image by that name, else the one kept or downloaded, else the fallback. */
	private static Bitmap image(Context context, String imageName, int fallbackResId) {
		int id = drawableId(context, imageName);
		// Bundled drawables take precedence over server images; only a name with no drawable goes
		// to the kept file or the download.
		return id != 0 ? BitmapFactory.decodeResource(context.getResources(), id)
				: InternetUtilities.getDownloadedImageIfNeeded(context, imageName, fallbackResId);
	}

	/** An incident's marker icon, by the icon name the server gives. */
	public static Drawable getIconImage(Context context, String icon, int markerType) {
		// Falls back to incident_icon when the icon is neither bundled nor downloadable.
		return new BitmapDrawable(context.getResources(), image(context, icon, R.drawable.incident_icon));
	}

	/** A marker image with a label written on its upper part, e.g. a destination's name. */
	public static Bitmap drawTextToBitmap(Context context, String imageName, int fallbackResId, String text, int markerType) {
		// copy makes a mutable ARGB_8888 bitmap, because Canvas can only draw on a mutable one and
		// a decoded image may not be.
		Bitmap bitmap = image(context, imageName, fallbackResId).copy(Bitmap.Config.ARGB_8888, true);
		if (text != null && !text.isEmpty()) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			// The text size is a quarter of the image height, centred horizontally, with its
			// baseline at 45% of the height. For example, a marker 100 px tall gets 25 px text
			// with its baseline at y 45.
			paint.setTextSize(bitmap.getHeight() / 4f);
			paint.setFakeBoldText(true);
			new Canvas(bitmap).drawText(text, bitmap.getWidth() / 2f, bitmap.getHeight() * 0.45f, paint);
		}
		return bitmap;
	}

	/** A 24-hour "HH:mm" as the device shows times, e.g. "18:30" as "6:30 PM". */
	public static String convertArmyTime(String armyTime) {
		try {
			java.util.Date time = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).parse(armyTime);
			// The device's short time style decides between the 12- and 24-hour form; text that
			// doesn't parse is returned unchanged.
			return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(time);
		} catch (Exception e) {
			return armyTime;
		}
	}

	/** The time for a number of minutes, e.g. "25 min" or "1 h 05 min". */
	public static String getRemainingTime(int minutes) {
		// For example, 125 gives "2 h 05 min" and 59 gives "59 min"; negative values fall into the
		// first branch.
		return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + String.format("%02d", minutes % 60) + " min";
	}

	/** A blocking GET on the app's server; the JSON object answered, or null. */
	private static JsonObject lookUp(String path) {
		// A new Gson per call; a null answer from a failed request parses to null.
		return new Gson().fromJson(ServerDelegate.get(path), JsonObject.class);
	}

	private static LatLng latLng(JsonObject place) {
		// The answer must hold numeric lat and lng fields; a null object gives null.
		return place == null ? null : new LatLng(place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A place the app knows by this exact name (a stadium, an airport), or null. */
	public static LatLng getCustomPlace(String address) {
		return latLng(lookUp("/customplace?name=" + encode(address)));
	}

	/** The point of an address, or null. Blocking. */
	public static LatLng getLatLongFromGeocode(String address) {
		return latLng(lookUp("/geocode?address=" + encode(address)));
	}

	/** The point of a place picked from the suggestions, or null. Blocking. */
	public static LatLng getLatLongFromPlaceId(String placeId) {
		return latLng(lookUp("/place?place_id=" + encode(placeId)));
	}

	/** The address at a point, or null. Blocking. */
	public static String getAddressFromLatLong(LatLng latLng) {
		JsonObject place = lookUp("/reversegeocode?lat=" + latLng.latitude + "&lng=" + latLng.longitude);
		// A null answer gives null; otherwise the answer must hold an address field.
		return place == null ? null : place.get("address").getAsString();
	}

	/** A transit trip between two points as a route, or null. Blocking. */
	public static ResponseRouteSelection getTransitDirectionsDecoded(LatLng from, LatLng to) {
		JsonObject directions = lookUp("/transit?from_lat=" + from.latitude + "&from_lng=" + from.longitude + "&to_lat="
				+ to.latitude + "&to_lng=" + to.longitude);
		// The JSON object is mapped onto ResponseRouteSelection with Gson, which skips fields the
		// class does not declare.
		return directions == null ? null : new Gson().fromJson(directions, ResponseRouteSelection.class);
	}
}

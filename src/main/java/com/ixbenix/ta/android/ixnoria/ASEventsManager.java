/*
 * Listens for potential stays and stay updates from the SDK. Each one is logged and recorded as an
 * app event through EventManager. On each stay update the departure flag is stored in the
 * settings. init must run before getInstance, which returns null until then, and a second init
 * replaces the instance.
 */
package com.ixbenix.ta.android.ixnoria;

import android.content.Context;

import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.api.AcxUserStayManager;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;
import com.ixnoria.context.core.Constants;
import com.ixnoria.context.internal.AppEvent;
import com.ixnoria.context.internal.EventManager;
import com.ixnoria.context.internal.EventType;
import com.ixnoria.sdk.api.datatype.Place;
import com.ixnoria.sdk.api.datatype.UserStay;

import org.json.JSONException;

import java.util.Locale;

/**
 * Receives the SDK's potential stays and stays for the app: "IxnoriaIsDeparture" is true while
 * the user is away and false while staying, and each is recorded as an app event.
 */
public class ASEventsManager implements AcxLocationManager.PotentialUserStayListener,
		AcxUserStayManager.UserStayListener {
	private static final String TAG = "ASEventsManager";

	/**
	 * Event names are the lower-case constant names, e.g. "potential_stay".
	 */
	private enum StayEventType implements EventType {
		POTENTIAL_STAY, STAY_STARTED, STAY_ENDED;

		@Override
		public String getName() {
			return name().toLowerCase(Locale.US);
		}
	}

	private static ASEventsManager instance;

	private final Context context;

	private ASEventsManager(Context context) {
		// The application context is kept, so no activity is held by the singleton.
		this.context = context.getApplicationContext();
	}

	public static synchronized void init(Context context) {
		instance = new ASEventsManager(context);
	}

	public static synchronized ASEventsManager getInstance() {
		return instance;
	}

	@Override
	public void onPotentialUserStay(AcxUserStay potentialStay) {
		// The position is "lat,lon" in the SDK's E6 units; a potential stay has no place name.
		record(StayEventType.POTENTIAL_STAY, potentialStay.getLatE6() + "," + potentialStay.getLonE6(), null);
	}

	@Override
	public void onUserStayUpdate(AcxUserStayInternal userStay) {
		UserStay stay = UserStay.fromUserStay(userStay);
		// Only the ended state counts as departed; every other state is treated as a stay.
		boolean departed = userStay.getStayState() == AcxUserStayManager.STAY_STATE_ENDED;
		TAConfigurations.setBoolean("IxnoriaIsDeparture", departed);
		// The primary place may be absent, and then no name is recorded.
		Place place = stay.getPrimaryPlace();
		record(departed ? StayEventType.STAY_ENDED : StayEventType.STAY_STARTED, stay.getLatE6() + "," + stay.getLonE6(),
				place == null ? null : place.getName());
	}

	private void record(StayEventType type, String position, String placeName) {
		Logger.i(TAG, type.getName() + " at " + position + (placeName == null ? "" : " (" + placeName + ")"));
		try {
			// The event content is JSON with "position", plus "place" when a name is known.
			AppEvent.JsonContent.Builder content = new AppEvent.JsonContent.Builder().put("position", position);
			if (placeName != null) {
				content.put("place", placeName);
			}
			EventManager.getInstance(context, Constants.EVENTS).record(AppEvent.create(type, content.build()));
		} catch (JSONException e) {
			Logger.e(TAG, "Event not recorded: " + e.getMessage());
		}
	}
}

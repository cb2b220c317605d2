package com.ixbenix.ta.android.ixnoria;

import android.content.Context;

import com.ixbenix.ta.android.utilities.Logger;
import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.api.AcxUserStayManager;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;
import com.ixnoria.sdk.api.datatype.UserStay;

/**
 * Receives the SDK's potential stays and stays for the app.
 */
public class ASEventsManager implements AcxLocationManager.PotentialUserStayListener,
		AcxUserStayManager.UserStayListener {
	private static final String TAG = "ASEventsManager";

	private static ASEventsManager instance;

	private final Context context;

	private ASEventsManager(Context context) {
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
		Logger.i(TAG, "Potential stay at (" + potentialStay.getLatE6() + "," + potentialStay.getLonE6() + ")");
	}

	@Override
	public void onUserStayUpdate(AcxUserStayInternal userStay) {
		Logger.i(TAG, "Stay: " + UserStay.fromUserStay(userStay).getStayId());
	}
}

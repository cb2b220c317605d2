/*
 * Shows the server's regions as a multiple-choice list, checks the ones saved in RegionSelections,
 * and stores the checked codes on Save. codes and names are parallel lists filled together in
 * server order, so a list position indexes both, and the checked positions map straight to codes.
 * loadRegions is also used by RegionSelectionNY511Activity.
 */
package com.ixbenix.ta.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixbenix.ta.android.json.RegionSelection;
import com.ixbenix.ta.android.managers.GcmManager;
import com.ixbenix.ta.android.utilities.ServerDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the regions whose traffic alerts the user gets: the regions the server offers, each with
 * a check box. Saving writes their codes to RegionSelections (comma separated), sends them with
 * the push registration and turns EnableRegionSelection off.
 */
public class RegionSelectionActivity extends FragmentActivity {
	/** Told on the main thread with the regions, one each. */
	interface RegionsListener {
		/**
		 * Called on the UI thread of the activity passed to loadRegions.
		 */
		void regionsLoaded(List<RegionSelection> regions);
	}

	/** The server's regions, from the alerts of all regions, one entry a region. */
	static void loadRegions(final Activity activity, final RegionsListener listener) {
		new Thread(new Runnable() {
			public void run() {
				ArrayList<RegionSelection> alerts = ServerDelegate.getRegions("");
				final Map<String, RegionSelection> regions = new LinkedHashMap<String, RegionSelection>();
				if (alerts != null) {
					for (RegionSelection alert : alerts) {
						if (!regions.containsKey(alert.getCode())) {
							regions.put(alert.getCode(), alert);
						}
					}
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						listener.regionsLoaded(new ArrayList<RegionSelection>(regions.values()));
					}
				});
			}
		}).start();
	}

	/**
	 * Parallel to names: position i in the list is codes at i and names at i.
	 */
	private final List<String> codes = new ArrayList<String>();
	private final List<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_region_selection);
		final ListView list = (ListView) findViewById(R.id.lv_regions);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names);
		list.setAdapter(adapter);
		loadRegions(this, new RegionsListener() {
			@Override
			public void regionsLoaded(List<RegionSelection> regions) {
				// The saved setting is split on commas and compared as whole codes; for example, a
				// saved "A,C" checks the rows whose codes are A and C.
				List<String> saved = Arrays.asList(TAConfigurations.getConfigurations().getString("RegionSelections", "").split(","));
				for (RegionSelection region : regions) {
					codes.add(region.getCode());
					names.add(region.getName());
				}
				adapter.notifyDataSetChanged();
				// Rows are checked after notifyDataSetChanged, so the positions exist in the list.
				for (int i = 0; i < codes.size(); i++) {
					list.setItemChecked(i, saved.contains(codes.get(i)));
				}
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> chosen = new ArrayList<String>();
				// Positions are read only up to codes.size(), so each checked position maps to one
				// code.
				SparseBooleanArray checked = list.getCheckedItemPositions();
				for (int i = 0; i < codes.size(); i++) {
					if (checked.get(i)) {
						chosen.add(codes.get(i));
					}
				}
				// Both settings are written before the send thread starts, and finish follows
				// without waiting for the send.
				TAConfigurations.setString("RegionSelections", TextUtils.join(",", chosen));
				TAConfigurations.setBoolean("EnableRegionSelection", false);
				// The server gets the new regions with the push registration; that posts, so off the main thread.
				new Thread(new Runnable() {
					public void run() {
						GcmManager.getInstance(getApplicationContext()).sendRegionSelections();
					}
				}).start();
				finish();
			}
		});
	}
}

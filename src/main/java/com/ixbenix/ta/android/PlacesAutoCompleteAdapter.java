/*
 * An ArrayAdapter whose items come from its own suggestions list rather than the superclass
 * storage, so getCount and getItem both read that list. The filter gathers matches on the filter's
 * worker thread, and publishResults swaps them into suggestions on the UI thread. When the feature
 * flag is on, venue matches come before the server's places.
 */
package com.ixbenix.ta.android;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.ixbenix.ta.android.json.Address;
import com.ixbenix.ta.android.json.GetPoisInfoResponse;
import com.ixbenix.ta.android.json.Poi;
import com.ixbenix.ta.android.json.PoiType;
import com.ixbenix.ta.android.utilities.ServerDelegate;
import com.ixbenix.ta.android.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions while the user types an address: the server's place autocomplete, and with the Pan
 * Am feature the venues whose name or venue code match (place id "VENUE").
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<Address> implements Filterable {
	/**
	 * Written only in publishResults, on the UI thread, and read by getCount and getItem.
	 */
	private final List<Address> suggestions = new ArrayList<Address>();

	public PlacesAutoCompleteAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
	}

	@Override
	public int getCount() {
		return suggestions.size();
	}

	@Override
	public Address getItem(int position) {
		return suggestions.get(position);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Null or empty input leaves the count at 0, which clears the suggestions.
				if (constraint != null && constraint.length() > 0) {
					List<Address> found = new ArrayList<Address>();
					if (TAConfigurations.getConfigurations().getBoolean("EnableFeaturePanAM", false)) {
						found.addAll(venues(constraint.toString()));
					}
					ArrayList<Address> places = ServerDelegate.getPlaceAutocomplete(constraint.toString());
					if (places != null) {
						found.addAll(places);
					}
					results.values = found;
					results.count = found.size();
				}
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				suggestions.clear();
				if (results != null && results.count > 0) {
					suggestions.addAll((List<Address>) results.values);
					notifyDataSetChanged();
				} else {
					// With no matches the data set is invalidated instead of changed, so the
					// dropdown is cleared.
					notifyDataSetInvalidated();
				}
			}
		};
	}

	/**
	 * Searches only the venues already held by Utilities, with no server call. A venue matches
	 * when its name contains the text, ignoring case, or when its "1000101" attribute equals the
	 * text, ignoring case; for example, "port" matches the name "Airport". Each match is wrapped
	 * as an Address with place id "VENUE" and type 10001.
	 */
	private static List<Address> venues(String text) {
		List<Address> venues = new ArrayList<Address>();
		String wanted = text.toLowerCase(Locale.US);
		GetPoisInfoResponse pois = Utilities.getPoisInfoResponse();
		if (pois != null) {
			for (PoiType type : pois.getPOITypes()) {
				// Only POI type 10001 is searched; other types iterate an empty list.
				for (Poi poi : type.getCode() == 10001 ? type.getPois() : new ArrayList<Poi>()) {
					String code = poi.getExtraPOIAttrsHashMap().get("1000101");
					if (poi.getName().toLowerCase(Locale.US).contains(wanted) || (code != null && code.equalsIgnoreCase(text))) {
						venues.add(new Address(poi.getName(), "VENUE", 10001, poi));
					}
				}
			}
		}
		return venues;
	}
}

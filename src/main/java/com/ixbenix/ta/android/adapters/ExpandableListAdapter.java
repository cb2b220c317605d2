/*
 * Shows saved destinations, saved routes, community favourites, venues and recent searches as
 * groups of an expandable list. Each group is a header string, and the group's children come from
 * the matching list in the CurrentFavouriteLists singleton. The match is a case-insensitive
 * comparison against the MainActivity constants. getChildrenCount, getChild and getChildView each
 * repeat the same dispatch, so a new group type must be added to all three or the counts and rows
 * will disagree. The lists are read from the singleton on every call, so the adapter shows their
 * state at the time each row is bound.
 */
package com.ixbenix.ta.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbenix.ta.android.MainActivity;
import com.ixbenix.ta.android.R;
import com.ixbenix.ta.android.TAConfigurations;
import com.ixbenix.ta.android.cache.CurrentFavouriteLists;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.Profile;
import com.ixbenix.ta.android.json.RouteProfile;
import com.ixbenix.ta.android.utilities.Utilities;

import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Typed as Context but always set from an Activity, so getChildView can cast it back to
	 * Activity to reach its layout inflater.
	 */
	private Context activity;
	/**
	 * Each title is the group label and also picks the child source; a title matching no constant
	 * gets zero children.
	 */
	private ArrayList<String> listDataHeader; // header titles

	public ExpandableListAdapter(Activity activity, ArrayList<String> listDataHeader) {
		this.activity = activity;
		this.listDataHeader = listDataHeader;
	}

	/**
	 * Returns the live element at childPosition from the selected list, or null for an
	 * unrecognised header; positions are valid only below getChildrenCount.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_SAVED_DESTINATIONS)) {
			return CurrentFavouriteLists.getInstance().getFavouriteDestinations()
					.get(childPosition);
		} else if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_SAVED_ROUTES)) {
			return CurrentFavouriteLists.getInstance().getFavouriteRoutes()
					.get(childPosition);
		} else if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_COMMUNITY_FAVOURITES)
				|| listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_VENUES)) {
			return CurrentFavouriteLists.getInstance().getCommunityFavourites()
					.get(childPosition);
		} else if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.RECENT)) {
			return CurrentFavouriteLists.getInstance().getRecentSearches()
					.get(childPosition);
		} else {
			return null;
		}
	}

	/**
	 * Child ids are plain positions, so the same id names a different item once a list shifts,
	 * which is why hasStableIds reports false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ProfileHolder holder;

		View row = convertView;

		// Inflates only when there is no recycled row, and stores the holder as the row's tag so
		// later binds skip findViewById.
		if (null == row) {
			row = ((Activity) activity).getLayoutInflater()
					.inflate(R.layout.listview_item, parent, false);

			holder = new ProfileHolder();

			holder.name = (TextView) row.findViewById(R.id.tv_name);
			row.setTag(holder);
		} else {
			holder = (ProfileHolder) row.getTag();
		}

		// Venues and community favourites both read the community favourites list, so both groups
		// render the same entries.
		if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_SAVED_DESTINATIONS)) {
			DestinationProfile destinationProfile = CurrentFavouriteLists.getInstance()
					.getFavouriteDestinations().get(childPosition);
			holder.name.setText(destinationProfile.toString());
		} else if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_SAVED_ROUTES)) {
			RouteProfile routeProfile = CurrentFavouriteLists.getInstance()
					.getFavouriteRoutes().get(childPosition);
			holder.name.setText(routeProfile.toString());
		} else if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_COMMUNITY_FAVOURITES)) {
			DestinationProfile destinationProfile = CurrentFavouriteLists.getInstance().getCommunityFavourites().get(childPosition);
			holder.name.setText(destinationProfile.toString());
		} else if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_VENUES)) {
			DestinationProfile destinationProfile = CurrentFavouriteLists.getInstance().getCommunityFavourites().get(childPosition);
			holder.name.setText(destinationProfile.toString());
		} else if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.RECENT)) {
			Profile profile = CurrentFavouriteLists.getInstance().getRecentSearches().get(childPosition);
			// Recent searches mix destinations and routes; another Profile subtype sets no text
			// here.
			if (profile instanceof DestinationProfile) {
				DestinationProfile destinationProfile = (DestinationProfile) profile;
				holder.name.setText(destinationProfile.toString());
			} else if (profile instanceof RouteProfile) {
				RouteProfile routeProfile = (RouteProfile) profile;
				holder.name.setText(routeProfile.toString());
			}
		}
		return row;
	}

	public int getChildrenCount(int groupPosition) {
		if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_SAVED_DESTINATIONS)) {
			return CurrentFavouriteLists.getInstance().getFavouriteDestinations().size();
		} else if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_SAVED_ROUTES)) {
			return CurrentFavouriteLists.getInstance().getFavouriteRoutes().size();
		} else if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_COMMUNITY_FAVOURITES)
				|| listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.MENU_MAPPING_VENUES)) {
			return CurrentFavouriteLists.getInstance().getCommunityFavourites().size();
		} else if (listDataHeader.get(groupPosition).equalsIgnoreCase(MainActivity.RECENT)) {
			// Recent searches are capped at ten rows: 14 stored searches give 10 children, 6 give
			// 6, so items past index 9 are never bound.
			return CurrentFavouriteLists.getInstance().getRecentSearches().size() > 10 ? 
						10 : CurrentFavouriteLists.getInstance().getRecentSearches().size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the header layout's root layout parameters are not
			// applied from a parent.
			convertView = inflater.inflate(R.layout.listview_header, null);
		}

		TextView headerText = (TextView) convertView.findViewById(R.id.tv_header);
		// A non-empty CustomHeaderFont setting replaces the header typeface; when the setting is
		// missing or empty, the layout's typeface is kept.
		if (!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty()) {
			headerText.setTypeface(Utilities.getTypeFace(activity, 
					TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
		}
		
		ImageView headerImage = (ImageView) convertView.findViewById(R.id.iv_header);
		// The Recent group gets the recent icon; every other header, including unrecognised ones,
		// gets the saved icon.
		if (headerTitle.equalsIgnoreCase(MainActivity.RECENT)) {
			headerImage.setImageResource(R.drawable.ic_recent);
		} else {
			headerImage.setImageResource(R.drawable.ic_saved);
		}
		
		headerText.setText(headerTitle);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// False because group and child ids are positions rather than identities of the items.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Caches the row's name TextView so recycled rows need no new lookup.
	 */
	class ProfileHolder {
		TextView name;
	}
}

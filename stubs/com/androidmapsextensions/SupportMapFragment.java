/*
 * Stand-in for android-maps-extensions' SupportMapFragment (com.androidmapsextensions): a support
 * Fragment with a plain view in place of the drawn map, holding the stand-in GoogleMap. It can be
 * put in a layout with <fragment class="com.androidmapsextensions.SupportMapFragment">.
 */
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFE8E4D8);
		return view;
	}

	public GoogleMap getExtendedMap() {
		return map;
	}
}

/*
 * Reuses the region layout and RegionSelectionActivity.loadRegions as a single-choice list: a
 * fixed first row for all regions, then the server's regions, appended when they arrive. codes and
 * names stay parallel, so the tapped position gives both values to save.
 */
package com.ixbenix.ta.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixbenix.ta.android.json.RegionSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the 511NY region whose alerts the hub lists: "All Regions" or one of the server's
 * regions. A tap saves SelectedRegionCode and SelectedRegionName and closes.
 */
public class RegionSelectionNY511Activity extends FragmentActivity {
	private final List<String> codes = new ArrayList<String>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_region_selection);
		// Row 0 stands for all regions and has an empty code. It is added before loading starts,
		// so it always stays first.
		codes.add("");
		names.add(getString(R.string.All_Regions));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		ListView list = (ListView) findViewById(R.id.lv_regions);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TAConfigurations.setString("SelectedRegionCode", codes.get(position));
				TAConfigurations.setString("SelectedRegionName", names.get(position));
				finish();
			}
		});
		// The Save button is hidden because a tap saves and closes at once.
		findViewById(R.id.btn_save).setVisibility(View.GONE);
		RegionSelectionActivity.loadRegions(this, new RegionSelectionActivity.RegionsListener() {
			@Override
			public void regionsLoaded(List<RegionSelection> regions) {
				for (RegionSelection region : regions) {
					codes.add(region.getCode());
					names.add(region.getName());
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
}

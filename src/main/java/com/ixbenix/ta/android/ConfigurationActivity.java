/*
 * Lists every stored configuration entry as "key = value", sorted by key, and edits one on tap.
 * rows and keys are parallel lists that refresh rebuilds together, so a tapped position indexes
 * both. Every edit path ends in refresh, so the list always shows what was stored.
 */
package com.ixbenix.ta.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The advanced settings: every configuration key with its value. A tap turns a flag over, or
 * asks for a new value of the key's type; the screens read it when they next resume.
 */
public class ConfigurationActivity extends FragmentActivity {
	/**
	 * Display text for the adapter; the entry at index i belongs to keys at index i.
	 */
	private final List<String> rows = new ArrayList<String>();
	private final List<String> keys = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		ListView list = (ListView) findViewById(R.id.lv_configurations);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				edit(keys.get(position));
			}
		});
		refresh();
	}

	private void refresh() {
		rows.clear();
		keys.clear();
		// getAll gives no order, so the entries are copied into a TreeMap to sort them by key; for
		// example, stored "b" and "a" show as "a" then "b".
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(TAConfigurations.getConfigurations().getAll()).entrySet()) {
			keys.add(entry.getKey());
			rows.add(entry.getKey() + " = " + entry.getValue());
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Picks the editor from the runtime type of the stored value. A Boolean is flipped at once
	 * with no dialog. Integer and Float values are parsed from the dialog text. Anything else,
	 * including a key with no value (shown as "null"), is stored as the trimmed text.
	 */
	private void edit(final String key) {
		final Object value = TAConfigurations.getConfigurations().getAll().get(key);
		if (value instanceof Boolean) {
			TAConfigurations.setBoolean(key, !(Boolean) value);
			refresh();
			return;
		}
		final EditText input = new EditText(this);
		input.setText(String.valueOf(value));
		new AlertDialog.Builder(this).setTitle(key).setView(input)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						try {
							if (value instanceof Integer) {
								TAConfigurations.setInt(key, Integer.parseInt(text));
							} else if (value instanceof Float) {
								TAConfigurations.setFloat(key, Float.parseFloat(text));
							} else {
								TAConfigurations.setString(key, text);
							}
						} catch (NumberFormatException e) {
							input.setError(text);
						}
						refresh();
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.show();
	}
}

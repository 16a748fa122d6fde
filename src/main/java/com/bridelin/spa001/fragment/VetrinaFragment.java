/*
 * Shows showcase items grouped under titles in an expandable list, with every group expanded, from
 * a JSON array cached under "vetrina" in "mypref". It uses the same flags as the news screen under
 * the names "aggiornaVetrina" and "waitVetrina". A fetch also needs
 * Utilities.networkStatus(activity) to return true. TaskVetrina fetches vetrina.php from the
 * "urlgenerico" base stored in the "news" preferences, checks that the body is a JSON array,
 * caches it and calls popola. popola builds the adapter from hashMap and keys, which
 * createChildList must fill first.
 */
package com.bridelin.spa001.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.bridelin.spa001.ItemVetrina;
import com.bridelin.spa001.R;
import com.bridelin.spa001.Utilities;
import com.bridelin.spa001.adapter.ExpandibleListAdapter;
import com.bridelin.spa001.web.WebServices;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VetrinaFragment extends Fragment {
	private ProgressBar spinner;
	private ExpandibleListAdapter adapter;
	private ExpandableListView expandableListView;
	private HashMap<String, ArrayList<ItemVetrina>> hashMap;
	private ArrayList<String> keys;
	private Activity activity;
	private SharedPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_vetrina_fragment,
				container, false);
		activity = this.getActivity();
		expandableListView = (ExpandableListView) rootView.findViewById(R.id.list);
		expandableListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		preferences = this.getActivity().getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		spinner = (ProgressBar) rootView.findViewById(R.id.spinner);
		// If the network check fails, "aggiornaVetrina" stays set, so a later view creation tries
		// again. Meanwhile the cache is shown only if "waitVetrina" is set.
		if (preferences.getBoolean("aggiornaVetrina", true)
				&& Utilities.networkStatus(activity)) {
			preferences.edit().putBoolean("aggiornaVetrina", false).commit();
			new TaskVetrina().execute();
		} else {
			if (preferences.getBoolean("waitVetrina", false)) {
				popola();
			}
		}
		return rootView;
	}

	/**
	 * Expects an array of single-key objects, each key a group title mapped to an array of items.
	 * For example, [{"A":[..]},{"B":[..]}] gives keys ["A","B"]. Also rebuilds the keys field,
	 * whose order comes from the array because the map keeps none. On a parse error, the groups
	 * read whole so far are returned, and keys names just those.
	 */
	private HashMap<String, ArrayList<ItemVetrina>> createChildList(
			String vetrina) {

		HashMap<String, ArrayList<ItemVetrina>> child = new HashMap<String, ArrayList<ItemVetrina>>();
		// keys is replaced at the start of every parse, so it never holds titles from a previous
		// cache.
		keys = new ArrayList<String>();
		try {
			JSONArray menuItemArray = new JSONArray(vetrina);
			int len = menuItemArray.length();
			JSONObject json;
			String key;
			JSONArray itemArray;
			JSONObject itemJSON;
			ArrayList<ItemVetrina> items;
			for (int i = 0; i < len; i++) {
				json = (JSONObject) menuItemArray.get(i);
				Log.i("" + i, json.toString());
				// Only the first key of each object is read, and any further keys are ignored.
				key = json.keys().next();
				itemArray = json.getJSONArray(key);
				items = new ArrayList<ItemVetrina>();
				for (int j = 0; j < itemArray.length(); j++) {
					itemJSON = (JSONObject) itemArray.get(j);
					items.add(new ItemVetrina(itemJSON.getString("immaginepiccola"),
							itemJSON.getString("titolo"), itemJSON.getString("contenuto"),
							itemJSON.getString("id"),"0", false));
				}
				// A repeated title overwrites the earlier group in the map but is added to keys
				// again. For example, [{"A":[x]},{"A":[y]}] gives A mapped to [y] and keys
				// ["A","A"].
				child.put(key, items);
				keys.add(key);
			}
			return child;
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return child;
	}

	/**
	 * The added 0.5 rounds positive results to the nearest pixel. For example, 10 at density 1.5
	 * gives 15.5, truncated to 15.
	 */
	public int GetPixelFromDips(float pixels) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);
	}

	/**
	 * Does nothing when the cache is absent or "". Otherwise it shows whatever groups
	 * createChildList managed to read.
	 */
	private void popola() {
		String vetrina = preferences.getString("vetrina", "");
		if (!vetrina.equals("")) {
			hashMap = createChildList(vetrina);
			if (spinner.getVisibility() == View.VISIBLE)
				spinner.setVisibility(View.GONE);
			// This local adapter is the one attached. The adapter field is never assigned here.
			ExpandibleListAdapter adapter = new ExpandibleListAdapter(activity, keys, hashMap);
			expandableListView.setAdapter(adapter);
			int count = adapter.getGroupCount();
			// Expands each group so every item is visible without a tap. The count comes from the
			// adapter just built.
			for (int position = 0; position < count; position++)
				expandableListView.expandGroup(position);
			expandableListView.setVisibility(View.VISIBLE);
			// Unlike news, "waitVetrina" is set even when the array yields no groups, as long as
			// the cached string is non-empty.
			if (!preferences.getBoolean("waitVetrina", false)) {
				preferences.edit().putBoolean("waitVetrina", true).commit();
			}
		}
	}

	public class TaskVetrina extends AsyncTask<Void, Void, Void> {

		String response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing "waitVetrina" keeps a view recreated during the fetch from showing the old
			// cache.
			preferences.edit().putBoolean("waitVetrina", false).commit();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Log.i("home", "taskcontatti");
			// The base URL is read from the "news" preferences, not "mypref". The full URL is that
			// base followed by "vetrina.php".
			InputStream inputStream = WebServices
					.WebServicesRequest(activity.getSharedPreferences("news",
							Context.MODE_PRIVATE).getString("urlgenerico", "")
							+ "vetrina.php");
			response = WebServices.getAllString(inputStream);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (response == null)
				response = "";
			// A body that is not a JSON array counts as empty.
			try {
				new JSONArray(response);
			} catch (JSONException e) {
				response = "";
			}
			// A null or empty response keeps the old cache, shows it and restores
			// "aggiornaVetrina" for a retry.
			if (!response.equals("")) {
				Editor editor = preferences.edit();
				editor.putString("vetrina", response);
				editor.commit();
				popola();
			} else {
				preferences.edit().putBoolean("aggiornaVetrina", true).commit();
				// No cache check is needed, because popola returns at once when "vetrina" is empty
				// or absent.
				popola();
			}
		}
	}

}

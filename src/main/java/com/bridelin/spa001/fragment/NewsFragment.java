/*
 * Shows a list of news items parsed from a JSON feed cached under "news" in the "mypref"
 * preferences, and flags as new each item whose id is not in the "letti" set of the "news"
 * preferences. On view creation, if "aggiornaNews" is set or absent it is cleared and TaskNews
 * fetches news.php from the "urlgenerico" base, caches a valid body and calls popola. Otherwise
 * the cached feed is shown only when "waitNews" records an earlier fill. "waitNews" is cleared
 * when a fetch starts and set once popola shows a non-empty list.
 */
package com.bridelin.spa001.fragment;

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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bridelin.spa001.ItemVetrina;
import com.bridelin.spa001.R;
import com.bridelin.spa001.adapter.NewsListAdapter;
import com.bridelin.spa001.web.WebServices;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
	private ListView listView;
	private SharedPreferences preferences;
	private ProgressBar spinner;
	private SharedPreferences preferencesNews;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_news_fragment,
				container, false);
		preferences = this.getActivity().getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		preferencesNews = this.getActivity().getSharedPreferences("news",
				Context.MODE_PRIVATE);
		listView = (ListView) rootView.findViewById(R.id.newsList);
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		spinner = (ProgressBar) rootView.findViewById(R.id.spinner);
		// The default of true makes the first run fetch. The flag is cleared before the task
		// starts, so a view recreated during the fetch does not start a second request.
		if (preferences.getBoolean("aggiornaNews", true)) {
			preferences.edit().putBoolean("aggiornaNews", false).commit();
			new TaskNews().execute();
		} else {
			// "waitNews" is false while a fetch is running, or if no non-empty list has been shown
			// yet. In that case nothing is filled here.
			if (preferences.getBoolean("waitNews", false)) {
				popola();
			}
		}
		return rootView;
	}

	/**
	 * A missing "news" cache parses as "" and throws. A missing "News" key or an item without one
	 * of the five fields also throws. Any of these is only logged, the spinner stays, and nothing
	 * is shown.
	 */
	private void popola() {
		ArrayList<ItemVetrina> arrayList = new ArrayList<ItemVetrina>();
		try {
			JSONObject myJSON = new JSONObject(preferences.getString("news",
					""));
			JSONArray children = (JSONArray) myJSON.get("News");
			int count = children.length();
			boolean nuovo;
			Set<String> letti = new HashSet<String>();
			// When "letti" is absent, getStringSet returns the empty set passed in, so every item
			// counts as new.
			letti = preferencesNews.getStringSet("letti", letti);
			Log.i("letti", letti.toString());
			for (int k = 0; k < count; k++) {
				JSONObject json = (JSONObject) children.get(k);
				// For example, if letti is {"3"}, the item with id "3" gets nuovo false and every
				// other id gets true.
				if (letti.contains(json.getString("id"))) {
					nuovo = false;
				} else {
					nuovo = true;
				}
				arrayList.add(new ItemVetrina(json.getString("immaginepiccola"),
						json.getString("titolo"), json.getString("contenuto"),
						json.getString("id"), json.getString("speciale"), nuovo));
			}
			if (spinner.getVisibility() == View.VISIBLE)
				spinner.setVisibility(View.GONE);
			// With an empty "News" array the spinner is hidden, but the list stays hidden and
			// "waitNews" is left unset.
			if (arrayList.size() > 0) {
				listView.setAdapter(new NewsListAdapter(listView.getContext(),
						arrayList));
				listView.setVisibility(View.VISIBLE);
				if (!preferences.getBoolean("waitNews", false)) {
					preferences.edit().putBoolean("waitNews", true).commit();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public class TaskNews extends AsyncTask<Void, Void, Void> {

		String response;
		InputStream inputStream;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing "waitNews" stops a view recreated before this fetch ends from showing the
			// stale cache.
			preferences.edit().putBoolean("waitNews", false).commit();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// The URL is the stored base followed by "news.php". If "urlgenerico" is unset, the
			// base is "".
			inputStream = WebServices.WebServicesRequest(preferencesNews
					.getString("urlgenerico", "")
					+ "news.php");
			response = WebServices.getAllString(inputStream);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (response == null)
				response = "";
			// A body that is not news JSON counts as empty.
			try {
				new JSONObject(response).getJSONArray("News");
			} catch (JSONException e) {
				response = "";
			}
			// A null or empty response keeps the previous cached JSON, shows it and restores
			// "aggiornaNews", so the next view creation retries.
			if (!response.equals("")) {
				Editor editor = preferences.edit();
				editor.putString("news", response);
				editor.commit();
				popola();
			} else {
				preferences.edit().putBoolean("aggiornaNews", true).commit();
				// The call is skipped without a cache, because popola would only fail to parse the
				// empty default.
				if (preferences.contains("news"))
					popola();
			}
		}
	}

}

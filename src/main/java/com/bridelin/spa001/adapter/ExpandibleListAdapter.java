/*
 * Feeds an ExpandableListView from a list of category names and a map from each name to its rows.
 * Groups follow the order of keys. Each child is looked up in the map by its group's key and drawn
 * from the item_vetrina layout with its image loaded asynchronously. The adapter only reads the
 * list and map it is given and never copies them. A click listener set on every bind sends the
 * row's id to VetrinaId.
 */
package com.bridelin.spa001.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridelin.spa001.ImageDisplay;
import com.bridelin.spa001.ItemVetrina;
import com.bridelin.spa001.R;
import com.bridelin.spa001.VetrinaId;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shop list: one group per category, in the order of keys, with its items drawn like the news rows.
 * Tapping an item opens VetrinaId for it.
 */
public class ExpandibleListAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	/**
	 * The group order, and the keys into items.
	 */
	private ArrayList<String> keys;
	/**
	 * Every key must map to a list here, because getChildrenCount and getChild dereference the
	 * lookup directly and a missing key throws NullPointerException.
	 */
	private HashMap<String, ArrayList<ItemVetrina>> items;
	/**
	 * One options object is shared by all rows; each image is cached both on disk and in memory,
	 * so a scrolled-back row doesn't download it again.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisc(true)
			.cacheInMemory(true)
			.build();

	public ExpandibleListAdapter(Activity activity, ArrayList<String> keys,
			HashMap<String, ArrayList<ItemVetrina>> items) {
		this.activity = activity;
		this.keys = keys;
		this.items = items;
	}

	@Override
	public int getGroupCount() {
		return keys.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return items.get(keys.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return keys.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(keys.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they change whenever the lists change; hasStableIds returns
		// false for that reason.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups, for example child 0 of every group is 0, so they only
		// identify a row together with its group position.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, and inflating happens only when the list has none to
		// give.
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(
					android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(keys.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		final ItemVetrina item = (ItemVetrina) getChild(groupPosition, childPosition);
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.item_vetrina, parent, false);
		// Background, texts and visibility are all set again on every bind, because a recycled row
		// still carries whatever the previous item set.
		convertView.setBackgroundResource(R.drawable.shape2);
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitolo());
		((TextView) convertView.findViewById(R.id.description)).setText(Html.fromHtml(item.getDescr()));
		// Shop rows always hide the speciale label, whatever getSpeciale holds.
		convertView.findViewById(R.id.speciale).setVisibility(View.GONE);
		ImageView image = (ImageView) convertView.findViewById(R.id.immagine_vetrina);
		ProgressBar spinner = (ProgressBar) convertView.findViewById(R.id.bar);
		// The ImageView and its ProgressBar are both handed to ImageDisplay as the loading
		// listener for this url.
		ImageLoader.getInstance().displayImage(item.getUrl(), image, options, new ImageDisplay(image, spinner));
		// apro l'articolo della vetrina
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, VetrinaId.class);
				intent.putExtra("id", item.getId());
				activity.startActivity(intent);
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, which lets the row's click reach the listener set in
		// getChildView.
		return true;
	}
}

/*
 * Adapter for the drawer's list, backed by the caller's list of entries and section headers. Each
 * row type has its own layout and view type, so recycled views never cross between headers and
 * entries. Only entries count as enabled, and only they get the selection highlight.
 */
package com.solreno.android.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solreno.android.app.R;
import com.solreno.android.app.view.DrawerItem;
import com.solreno.android.app.view.DrawerSectionItem;

import java.util.ArrayList;

/**
 * The navigation drawer's rows: entries and section headers. Headers are not enabled, so they
 * take no clicks; the entry at selectedPosition is highlighted (-1 highlights none).
 */
public class MenuAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<DrawerItem> items;
	/**
	 * Public so the host can move the highlight; a new value shows on the next getView.
	 */
	public int selectedPosition = -1;

	public MenuAdapter(Context context, ArrayList<DrawerItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DrawerItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, so the list recycles header rows and entry rows separately and getView can
		// trust a convertView's layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// 1 marks a section header, 0 an entry.
		return items.get(position) instanceof DrawerSectionItem ? 1 : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only entries (type 0) are clickable, which is what keeps headers from taking taps.
		return getItemViewType(position) == 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled view already has the right layout because of the view types, so the
			// layout is chosen only on first inflation.
			convertView = LayoutInflater.from(context).inflate(isEnabled(position)
					? R.layout.drawer_list_item : R.layout.drawer_section_item, parent, false);
		}
		((TextView) convertView).setText(items.get(position).title);
		// The background is set on every pass, because a recycled entry row may still carry the
		// highlight of another position.
		if (isEnabled(position)) {
			convertView.setBackgroundColor(position == selectedPosition
					? context.getResources().getColor(R.color.drawer_selected) : Color.TRANSPARENT);
		}
		return convertView;
	}
}

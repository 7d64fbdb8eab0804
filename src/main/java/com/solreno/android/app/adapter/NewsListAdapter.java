/*
 * Binds NewsListItem objects to list rows, inflating either an image or a no-image row layout
 * according to the `prefShowImages` preference. Each row view is tagged with the preference value
 * it was built for and with its ViewHolder. A recycled view is reused only when its tag matches
 * the current value, so changing the preference rebuilds the rows. Row ids come from each item's
 * id, which lets the list keep track of items across data changes.
 */
package com.solreno.android.app.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solreno.android.app.SolrenoAndroid;
import com.solreno.android.app.R;
import com.solreno.android.app.view.NewsListItem;

import java.util.ArrayList;

public class NewsListAdapter extends ArrayAdapter<NewsListItem> {
	private Context context;
	/**
	 * This is the same list passed to the superclass, so getCount and getItem read it directly.
	 */
	private ArrayList<NewsListItem> items;

	public NewsListAdapter(Context context, ArrayList<NewsListItem> items) {
		super(context, 0, items);
		
		this.context = context;
		this.items = items;
	}
	
    @Override
    public boolean hasStableIds() {
        // Items uses id as item id, so this should return true to enable stable ids.
        return true;
    }
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public NewsListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
	    // Converts the item's own id to a long; hasStableIds depends on this value staying fixed
	    // for a given item.
	    final NewsListItem item = items.get(position);
	    
		// Return item id of the item at the position
	    return Long.valueOf(item.id);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Read on every call, so a changed preference takes effect the next time rows are drawn.
		Boolean showImages = SolrenoAndroid.sharedPrefs.getBoolean("prefShowImages", true);

		// Check if an existing view is being reused, otherwise inflate the view
		ViewHolder holder;
		// A recycled row built for the other layout is dropped and a new one inflated, since its
		// holder lacks or has an extra thumbnail view.
		if ((convertView == null) || !convertView.getTag(R.string.key_show_images).equals(showImages)) {
			
			if (showImages)
				convertView = LayoutInflater.from(context).inflate(R.layout.newslist_item, parent, false);
			else
				convertView = LayoutInflater.from(context).inflate(R.layout.newslist_item_noimage, parent, false);

			holder = new ViewHolder();

			holder.title = (TextView)convertView.findViewById(R.id.newslist_item_title);
			holder.subtitle = (TextView)convertView.findViewById(R.id.newslist_item_time);

			// In the no-image layout `thumb` is left null.
			if (showImages)
				holder.thumb = (ImageView)convertView.findViewById(R.id.newslist_item_thumbnail);
			
			holder.star = (ImageView)convertView.findViewById(R.id.newslist_item_star);
			
			// discard ellipsize attribute for Gingerbread
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				holder.title.setEllipsize(null);
			}
			
			// Both tags are keyed by string resource ids, so they cannot clash with other tags on
			// the row.
			convertView.setTag(R.string.key_show_images, showImages);
			convertView.setTag(R.string.key_holder, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.string.key_holder);
		}
		
		// Fill the views with the item data
		final NewsListItem item = getItem(position);
		
		holder.title.setText(item.title);
		holder.subtitle.setText(item.time);

		// Any exception from loading the thumbnail is printed, and the row is still returned.
		try {
			SolrenoAndroid.getImageLoader().displayImage(item.thumbnail, holder.thumb);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// INVISIBLE rather than GONE keeps the row's layout the same whether or not the item is a
		// favourite.
		holder.star.setVisibility((SolrenoAndroid.favsList.contains(item.id) ? View.VISIBLE : View.INVISIBLE));
		
		return convertView;
	}

	// View holder pattern implementation
	private static class ViewHolder {
		TextView title;
		TextView subtitle;
		ImageView thumb;
		ImageView star;
	}
}

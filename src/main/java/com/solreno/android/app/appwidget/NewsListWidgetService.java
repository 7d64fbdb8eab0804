/*
 * Feeds a home-screen widget's collection from the "latest" JSON list in the cache. Each factory
 * starts empty and fills only when the widget host calls onDataSetChanged. getViewAt then turns
 * one array element into a row whose click carries that article's id.
 */
package com.solreno.android.app.appwidget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solreno.android.app.R;
import com.solreno.android.app.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the widget's list: one row per article of the cached "latest" list.
 */
public class NewsListWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new NewsListViewsFactory(getApplicationContext());
	}

	static class NewsListViewsFactory implements RemoteViewsFactory {
		private final Context context;
		/**
		 * Starts empty, so getCount is 0 until the first onDataSetChanged.
		 */
		private JSONArray rows = new JSONArray();

		NewsListViewsFactory(Context context) {
			this.context = context;
		}

		@Override
		public void onCreate() {
		}

		/**
		 * Reads the cache again; without a readable cache the list is empty.
		 */
		@Override
		public void onDataSetChanged() {
			// Reads the file that Utils.saveStringToCache wrote under the name "latest".
			String data = Utils.loadStringFromCache(context, "latest");
			try {
				// A missing file or malformed JSON both leave an empty list rather than the
				// previous rows.
				rows = data == null ? new JSONArray() : new JSONArray(data);
			} catch (JSONException e) {
				rows = new JSONArray();
			}
		}

		@Override
		public void onDestroy() {
		}

		@Override
		public int getCount() {
			return rows.length();
		}

		/**
		 * The row's fill-in intent carries news_id into the provider's template, which opens the
		 * article.
		 */
		@Override
		public RemoteViews getViewAt(int position) {
			JSONObject row = rows.optJSONObject(position);
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
			remoteViews.setTextViewText(R.id.widget_item_title, row.optString("title"));
			remoteViews.setTextViewText(R.id.widget_item_time, row.optString("time"));

			Intent fillInIntent = new Intent();
			// optString turns a numeric id such as 1 into "1", so the extra is always a string.
			fillInIntent.putExtra("news_id", row.optString("id"));
			remoteViews.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
			return remoteViews;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Null lets the widget host show its default loading row.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			// Every row uses widget_list_item.
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which change when the list reloads, so they are not stable.
			return false;
		}
	}
}

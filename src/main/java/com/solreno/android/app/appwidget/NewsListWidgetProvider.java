package com.solreno.android.app.appwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solreno.android.app.MainActivity;
import com.solreno.android.app.NewsViewActivity;
import com.solreno.android.app.R;

/**
 * WIDGET_ACTION_REFRESH and DATA_FETCHED reach onReceive only if this receiver's intent filter
 * lists them.
 */
public class NewsListWidgetProvider extends AppWidgetProvider {
	public static String WIDGET_ACTION_REFRESH = "com.solreno.android.app.appwidget.WIDGET_ACTION_REFRESH";
	public static String DATA_FETCHED = "com.solreno.android.app.appwidget.DATA_FETCHED";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each widget id starts its own fetch, so several widgets mean several fetches.
		for (int appWidgetId : appWidgetIds) {
			final RemoteViews remoteViews = updateWidgetListView(context, appWidgetId);

			// update the widget
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

			// prepare the intent
			Intent serviceIntent = new Intent(context, NewsListFetchService.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

			// start service to fetch the data
			context.startService(serviceIntent);
		}
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
	    // go to the home activity
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		// set pending intent for refresh action
		PendingIntent refreshIntent = PendingIntent.getBroadcast(context, appWidgetId, new Intent(WIDGET_ACTION_REFRESH).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT);

		// get the layout for the app widget
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_main);

		// attach an on-click listener to go to the home activity
		remoteViews.setOnClickPendingIntent(R.id.action_home, pendingIntent);
		
		// refresh widget
		remoteViews.setOnClickPendingIntent(R.id.action_refresh, refreshIntent);

		// intent for widget list items
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Intent svcIntent = new Intent(context, NewsListWidgetService.class);
			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Intent equality ignores extras. Putting the intent's own URI in its data keeps each
			// widget's remote adapter intent distinct.
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

			remoteViews.setRemoteAdapter(R.id.newslist, svcIntent);
			// empty_view is shown while the list has no rows.
			remoteViews.setEmptyView(R.id.newslist, R.id.empty_view);
		} else {
			// the list view needs API 11 or higher
			remoteViews.setViewVisibility(R.id.newslist, View.GONE);
			remoteViews.setViewVisibility(R.id.empty_view, View.GONE);
			remoteViews.setViewVisibility(R.id.unsupported_view, View.VISIBLE);
			
			remoteViews.setViewVisibility(R.id.action_refresh, View.GONE);
			remoteViews.setViewVisibility(R.id.action_loading, View.GONE);
		}

		return remoteViews;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onReceive(Context context, Intent intent) {
		// Falls back to 0 when the extra is missing.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		 
		 AppWidgetManager manager = AppWidgetManager.getInstance(context);
		 
		 // get the update action
		 if (WIDGET_ACTION_REFRESH.equals(intent.getAction())) {
			 final RemoteViews remoteViews = updateWidgetListView(context, appWidgetId);

			 // update the widget
			 manager.updateAppWidget(appWidgetId, remoteViews);

			 // prepare the intent
			 Intent serviceIntent = new Intent(context, NewsListFetchService.class);
			 serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

			 // start service to fetch the data
			 context.startService(serviceIntent);
		 } else if (DATA_FETCHED.equals(intent.getAction())) {
			 // DATA_FETCHED is also sent after a failed fetch, so this toast shows either way.
			 Toast.makeText(context, "Data Fetched", Toast.LENGTH_LONG).show();
			 RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_main);
			 
			 // hide progress, show icon
			 remoteViews.setViewVisibility(R.id.action_loading, View.GONE);
			 remoteViews.setViewVisibility(R.id.action_refresh, View.VISIBLE);

			 // set template intent for the collection view (listview)
			 Intent viewIntent = new Intent(context, NewsViewActivity.class);

			 // Each list row's fill-in intent is merged into this template when tapped.
			 PendingIntent viewPendingIntent = PendingIntent.getActivity(context, appWidgetId, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			 remoteViews.setPendingIntentTemplate(R.id.newslist, viewPendingIntent);

			 ComponentName widgetCompName = new ComponentName(context, NewsListWidgetProvider.class);

			 // tell the widget manager to notify the views to update themselves
			 manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(widgetCompName), R.id.newslist);
			 
			 // update the component's widgets, keeping the list adapter and click handlers they hold
			 manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(widgetCompName), remoteViews);
		 }
		 
		// super dispatches the standard widget actions, such as update, to onUpdate. Custom
		// actions pass through unchanged.
		super.onReceive(context, intent);
	}
}

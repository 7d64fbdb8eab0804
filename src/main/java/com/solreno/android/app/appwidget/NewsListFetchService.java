package com.solreno.android.app.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solreno.android.app.SolrenoAndroid;
import com.solreno.android.app.R;
import com.solreno.android.app.util.Utils;

/**
 * Started by the widget provider. It shows the loading indicator, fetches and caches the page as
 * "latest", then broadcasts DATA_FETCHED and stops.
 */
public class NewsListFetchService extends Service {
	private AQuery aQuery;
	/**
	 * Stays 0 when no id extra is given, and keeps the last id across later starts of this
	 * instance.
	 */
	private int appWidgetId = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// get our widget id
			if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
				appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			
			// get remote views
			RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_main);
			
			// show progress
			remoteViews.setViewVisibility(R.id.action_loading, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.action_refresh, View.GONE);
			
			// We update the widget first
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			ComponentName widgetCompName = new ComponentName(getApplicationContext(), NewsListWidgetProvider.class);
			
			// Updating by component name changes every instance of this widget, not only
			// appWidgetId. The update is partial, so each keeps its list adapter and click handlers.
			appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widgetCompName), remoteViews);

			// initialize AQuery
			aQuery = new AQuery(getApplicationContext());

			// fetch data
			fetchDataFromWeb();
		} else {
			// A null intent comes from a restart after the process was killed, since super returns
			// START_STICKY.
			stopSelf(startId);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	// Fetch the data from the server
	private void fetchDataFromWeb() {
		 // 10000 ms is ten seconds. The setter is static, so it applies to every AQuery call made
		 // afterwards.
		 AjaxCallback.setTimeout(10000);

		 // fetch the content
		 aQuery.ajax(SolrenoAndroid.API_URL, String.class, new AjaxCallback<String>() {
			 
			 public void callback(String url, String html, AjaxStatus status) {
				 // The timestamp and cache change only on success; after a failure the old cache
				 // stays.
				 if (html != null) {
					 SolrenoAndroid.sharedPrefs.edit().putLong("lastUpdate_latest", System.currentTimeMillis()).commit();
					 Utils.saveStringToCache(NewsListFetchService.this.getApplicationContext(), html, "latest");
				 } else {
					 Toast.makeText(aQuery.getContext(), "Error: "+status.getCode(), Toast.LENGTH_LONG).show();
				 }
				 
				 // populate widget contents
				 populateWidget();
				 
				 super.callback(url, html, status);
			 }

			 // adding timeout handler
			 public AjaxCallback<String> timeout(int millis) {
				Toast.makeText(aQuery.getContext(), "Error: Connection timeout", Toast.LENGTH_LONG).show();
				
			 	return super.timeout(millis);
			 }
		 });
	 }
	
	// call the intent to populate the data
	private void populateWidget() {
		Intent widgetUpdateIntent = new Intent(NewsListWidgetProvider.DATA_FETCHED);
		widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		sendBroadcast(widgetUpdateIntent);

		this.stopSelf();
	}
}

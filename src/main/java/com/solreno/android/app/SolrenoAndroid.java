/*
 * Application class whose onCreate sets up process-wide static state: the app context, default
 * preferences, the favorites list, an AQuery instance and an image loader that downloads through a
 * pooled HttpClient. Static helpers build the feedback, font-size, exit and about dialogs and
 * clear every cache. The helpers read the static context and preferences, so they rely on onCreate
 * having run. The exit dialog stores the user's clear-cache choice in clearCache, which
 * MainActivity checks before leaving.
 */
package com.solreno.android.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.solreno.android.app.helper.HttpClientImageDownloader;
import com.solreno.android.app.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SolrenoAndroid extends Application {
	private static ImageLoader imageLoader;
	private static AQuery aQuery;

	public static SharedPreferences sharedPrefs;

	/**
	 * Loaded from the "favorites" preference in onCreate; MainActivity writes it back when it
	 * stops.
	 */
	public static List<String> favsList;
	/**
	 * Can be overridden through the "api.url" system property; otherwise the built-in default is
	 * used.
	 */
	public static final String API_URL = System.getProperty("api.url", "http://data.newsportal.example/");

	public static final String WEB_URL = "http://www.newsportal.example/";
	public static final String WEB_URL_ALT = "http://newsportal.example/";
	public static final String WEB_URL_M = "http://m.newsportal.example/";

	public static final String[] supportEmail = { "support@newsportal.example",
			"developer@newsportal.example" };

	/**
	 * Holds the application context, so it outlives any single activity.
	 */
	private static Context context;

	/**
	 * Overwritten from the exit dialog's checkbox on each positive press.
	 */
	public static boolean clearCache;
	
	@Override
	public void onCreate() {
		super.onCreate();
		SolrenoAndroid.context = getApplicationContext();
		// Must run before any helper reads sharedPrefs.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		favsList = Utils.getStringListPref(getApplicationContext(), "favorites");
		
		aQuery = new AQuery(getApplicationContext());
		HttpParams params = new BasicHttpParams();

		// Turn off stale checking.  Our connections break all the time anyway,
		/// and it's not worth it to pay the penalty of checking every time.
				HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Default connection and socket timeout of 10 seconds.  Tweak to taste.
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		// 10 * 1000 ms gives 10 seconds for both the connect and read timeouts; the socket buffer
		// is 8192 bytes.
		HttpConnectionParams.setSoTimeout(params, 10 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Every image request sends this fixed desktop-browser user agent.
		HttpProtocolParams.setUserAgent(params, "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.45 Safari/537.36");

		// Register standard protocols.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(
				new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe connection manager lets one HttpClient be shared across threads; the
		// image loader below runs a single download thread.
		ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		// While loading, images show the blank drawable. They are cached in memory and on disk and
		// decoded as RGB_565, which uses 2 bytes per pixel instead of 4.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder ()
        .showImageOnLoading(R.drawable.blank)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(defaultOptions)
			.threadPoolSize(1)
			.imageDownloader(new HttpClientImageDownloader(context, new DefaultHttpClient(clientConnectionManager, params)))
			.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		imageLoader.handleSlowNetwork(true);
	}
	
	/**
	 * Returns versionCode; a failed package lookup becomes a RuntimeException.
	 */
	public static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	@Override
	public void onLowMemory() {
		// Clears only AQuery's bitmap cache; the image loader's memory cache is not touched here.
		BitmapAjaxCallback.clearCache();
	}
	
	public static Context getAppContext() {
        return SolrenoAndroid.context;
    }
	
	public static ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	public static AQuery getAQuery() {
		return aQuery;
	}
	
	/**
	 * Type 0 builds a bug report; any other value builds a suggestion. The body ends with the app
	 * name and versionName, which falls back to "error" if the lookup fails.
	 */
	private static Intent setupFeedbackIntent(int type) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		
		String appVersion = "error";
		try {
			appVersion = SolrenoAndroid.getAppContext().getPackageManager().getPackageInfo(SolrenoAndroid.getAppContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The message/rfc822 type steers the chooser toward mail apps.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, supportEmail);
		 emailIntent.putExtra(Intent.EXTRA_SUBJECT, type == 0 ? "Bug Report" : "Suggestions");

		 String mailContent = type == 0 ? "Bug description:\n\n\n" +
		 		"How to reproduce the problem:\n\n\n\n" : "Your suggestions:\n\n\n\n\n\n\n";
		 mailContent += "-----------------------\n";
		 mailContent += "App name: " + SolrenoAndroid.getAppContext().getString(R.string.app_name) + "\n" +
				 		"App version: " + appVersion;
		 emailIntent.putExtra(Intent.EXTRA_TEXT, mailContent);
		 return emailIntent;
	}

	public static void showFeedbackDialog (final Context context) {
		new MaterialDialog.Builder(context)
		.title(R.string.send_feedback)
		.items(R.array.feedback_menus)
		.itemsCallback(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				// Items 0 and 1 become the bug and suggestion emails; any later item opens the
				// store page. This mapping depends on the order of R.array.feedback_menus.
				if (which < 2) {
					context.startActivity(Intent.createChooser(setupFeedbackIntent(which), context.getResources().getString(R.string.send_an_email)));
				} else {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solreno.android.app")));
				}
			}
		}).show();
	}
	
	/**
	 * The preference holds the absolute size, while the seek bar holds its offset from 12. For
	 * example, the default 18 maps to progress 6, and saving at progress 4 stores 16. The caller's
	 * callback runs after the value is saved.
	 */
	public static void showFontSizeDialog(final Context context, final MaterialDialog.ButtonCallback callback) {
		final MaterialDialog md = new MaterialDialog.Builder(context)
		.title(R.string.change_font_size)
		.customView(R.layout.dialog_fontsize, false)
		.positiveText(R.string.ok)
		.negativeText(R.string.cancel)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				SeekBar seekBar = (SeekBar) dialog.getCustomView().findViewById(R.id.fontsize_seek);
				// Seek bar progress is an offset from the smallest font size (12)
				sharedPrefs.edit().putInt("prefFontSize", seekBar.getProgress()+12).apply();
				if (callback != null) callback.onPositive(dialog);
			}
		}).show();
		
		// The custom view is looked up after show(), so the seek bar and label can be wired here.
		View view = md.getCustomView();
		final SeekBar seekBar = (SeekBar) view.findViewById(R.id.fontsize_seek);
		final TextView textView = (TextView) view.findViewById(R.id.fontsize_text);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
				
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				textView.setText("" + (progress+12));
			}
		});
		// Setting the progress after the listener lets the label update. If the stored size is 12,
		// the progress stays at 0 and the listener does not fire, so the next line sets the label
		// directly.
		seekBar.setProgress(sharedPrefs.getInt("prefFontSize", 18)-12);
		textView.setText("" + (seekBar.getProgress()+12));
	}
	
	public static void showExitConfirmDialog(Context context, final MaterialDialog.ButtonCallback callback) {
		new MaterialDialog.Builder(context)
		.title(R.string.exit_prompt)
		.customView(R.layout.dialog_exit, false)
		.positiveText(R.string.yes)
		.negativeText(R.string.no)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				CheckBox ckClrCache = (CheckBox) dialog.getCustomView().findViewById(R.id.dialog_check_clearcache);
				// The checkbox state is stored before the caller's callback runs.
				clearCache = ckClrCache.isChecked();
				if (callback != null) callback.onPositive(dialog);
			}
		}).show();
	}
	
	public static void showAboutDialog(Context context) {
		MaterialDialog md = new MaterialDialog.Builder(context)
		.customView(R.layout.dialog_about, true)
		.positiveText(R.string.ok)
		.show();
		
		View view = md.getCustomView();
		TextView viewAppVer = (TextView) view.findViewById(R.id.about_app_version);
		// If the lookup fails, the version label is left unset.
		String appVersion = "";
		try {
			appVersion = SolrenoAndroid.getAppContext().getPackageManager().getPackageInfo(SolrenoAndroid.getAppContext().getPackageName(), 0).versionName;
			viewAppVer.setText(SolrenoAndroid.getAppContext().getResources().getString(R.string.version)+ " " + appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView viewAboutInfo = (TextView) view.findViewById(R.id.about_info);
		// The about text is rendered from HTML.
		viewAboutInfo.setText(Html.fromHtml(context.getString(R.string.about_info)));
	}
	
	@SuppressWarnings("deprecation")
	public static void clearAllCache () {
		SolrenoAndroid.getImageLoader().clearDiskCache();
		WebView webView = new WebView(context);
		webView.clearCache(true);
		Utils.removeAllCachedFiles(context);
		AQUtility.cleanCacheAsync(context);
		Toast.makeText(context, "Cache cleared", Toast.LENGTH_SHORT).show();
	}
}

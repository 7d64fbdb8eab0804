/*
 * Keeps push registration state in the default shared preferences: the GCM id, the app version it
 * was made under, and whether the backend accepted it. register runs GCM registration and the
 * backend send on a new thread, storing the id first and the send result after. Readers use
 * getRegistrationId and isSentToBackend to decide whether register needs to run again.
 */
package com.solreno.android.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solreno.android.app.SolrenoAndroid;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Push registration: the GCM registration id is kept with the app version it was made for, and
 * whether the backend has it.
 */
public class PushUtils {
	/** The GCM project number that push messages come from. */
	public static final String SENDER_ID = "583914207716";

	/**
	 * Preference keys for the stored registration state.
	 */
	private static final String PROPERTY_PUSH_AVAILABLE = "pushAvailable";
	private static final String PROPERTY_REG_ID = "registrationId";
	private static final String PROPERTY_APP_VERSION = "registrationAppVersion";
	private static final String PROPERTY_SENT_TO_BACKEND = "registrationSentToBackend";

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setPushAvailable(Context context, boolean available) {
		// commit writes synchronously, so a read right after sees the value.
		getPrefs(context).edit().putBoolean(PROPERTY_PUSH_AVAILABLE, available).commit();
	}

	/**
	 * @return the stored id, or "" when none is stored or it was made for another app version.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// An id made under another app version counts as none, so an app update leads to a fresh
		// registration.
		if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != SolrenoAndroid.getAppVersion(context)) {
			return "";
		}
		return prefs.getString(PROPERTY_REG_ID, "");
	}

	public static boolean isSentToBackend(Context context) {
		return getPrefs(context).getBoolean(PROPERTY_SENT_TO_BACKEND, false);
	}

	/**
	 * Off the main thread: gets an id from GCM, stores it and sends it to the backend.
	 */
	public static void register(final Context context) {
		// GCM registration and the HTTP send both block on the network, so they run on their own
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					// The id is stored with the sent flag reset to false first, so a failed or
					// interrupted send leaves the state saying "not sent".
					getPrefs(context).edit()
							.putString(PROPERTY_REG_ID, regId)
							.putInt(PROPERTY_APP_VERSION, SolrenoAndroid.getAppVersion(context))
							.putBoolean(PROPERTY_SENT_TO_BACKEND, false)
							.commit();
					// The flag becomes true only when the backend answers 200.
					getPrefs(context).edit().putBoolean(PROPERTY_SENT_TO_BACKEND, sendToBackend(regId)).commit();
				} catch (IOException e) {
					// An IOException from register leaves the stored state unchanged; one from the
					// send leaves the flag false.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * @return whether the backend accepted the id.
	 */
	private static boolean sendToBackend(String regId) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(SolrenoAndroid.API_URL + "gcm/register").openConnection();
		try {
			// Writing output makes HttpURLConnection send a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			// The body is a single form field, regId, URL-encoded in UTF-8.
			out.write(("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8"));
			out.close();
			// Any status other than 200, even another 2xx such as 201, counts as not accepted.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} finally {
			connection.disconnect();
		}
	}
}

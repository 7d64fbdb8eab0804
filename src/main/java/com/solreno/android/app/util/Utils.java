/*
 * Small static helpers shared across screens: string lists kept as JSON in one preference, text
 * files in the app's cache dir, and launching FragmentHostActivity. saveStringToCache and
 * loadStringFromCache pair by file name, such as "latest", and removeAllCachedFiles empties the
 * cache dir.
 */
package com.solreno.android.app.util;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.solreno.android.app.FragmentHostActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {

	/**
	 * Reads a list of strings kept in one preference as a JSON array; the list returned is a new,
	 * growable one, empty when nothing was saved.
	 */
	public static List<String> getStringListPref(Context context, String key) {
		List<String> list = new ArrayList<String>();
		String json = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
		if (json != null) {
			try {
				JSONArray array = new JSONArray(json);
				// Malformed JSON makes the constructor throw, which leaves the list empty.
				for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public static void saveStringArrayPref(Context context, String key, List<String> values) {
		// Writes the JSON form that getStringListPref reads back, e.g. ["a","b"].
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(key, new JSONArray(values).toString()).commit();
	}

	/**
	 * Keeps data in the cache dir, one file per name.
	 */
	public static void saveStringToCache(Context context, String data, String name) {
		try {
			// An existing file of the same name is overwritten.
			OutputStream out = new FileOutputStream(new File(context.getCacheDir(), name));
			try {
				out.write(data.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return what was saved under name, or null when there is nothing.
	 */
	public static String loadStringFromCache(Context context, String name) {
		File file = new File(context.getCacheDir(), name);
		// A missing name, or one that is a directory, gives null.
		if (!file.isFile()) return null;
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads in 8 KB chunks until read returns -1.
				for (int n; (n = in.read(buffer)) != -1; ) data.write(buffer, 0, n);
				return data.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read error also gives null, so callers can't tell it from a missing file.
			return null;
		}
	}

	/**
	 * Deletes the files saved by saveStringToCache.
	 */
	public static void removeAllCachedFiles(Context context) {
		File[] files = context.getCacheDir().listFiles();
		// listFiles gives null if the dir can't be listed.
		if (files == null) return;
		for (File file : files) {
			// Every plain file in the cache dir is deleted, whoever wrote it; subdirectories stay.
			if (file.isFile()) file.delete();
		}
	}

	/**
	 * Opens a screen that shows the named support fragment under the given title.
	 */
	public static void startFragmentActivity(Context context, CharSequence title, String fragmentClassName) {
		Intent intent = new Intent(context, FragmentHostActivity.class);
		// These extra names are the ones FragmentHostActivity reads.
		intent.putExtra("title", title);
		intent.putExtra("fragment", fragmentClassName);
		// Callers pass an Activity context; from other contexts Android requires
		// FLAG_ACTIVITY_NEW_TASK, which is not set here.
		context.startActivity(intent);
	}
}

/*
 * STAND-IN for Google Cloud Messaging's client (com.google.android.gms.gcm), which no registry
 * here serves. It has only what the app calls: getInstance(Context) and register(String...), and
 * register issues a new registration id itself instead of asking Google's servers for one.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// Every call builds a new instance here, unlike Play services, whose getInstance returns
		// one shared singleton.
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * @return a new registration id for this app and these senders.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IllegalArgumentException("No sender id given");
		}
		return context.getPackageName() + ":" + TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
	}
}

/*
 * Plugs the app's shared HttpClient into the image loader for network images, while other URI
 * kinds keep BaseImageDownloader's handling. Each image is fetched with one GET and returned as an
 * in-memory stream.
 */
package com.solreno.android.app.helper;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

import java.io.IOException;
import java.io.InputStream;

/**
 * The image loader's downloader, fetching network images through the app's shared HttpClient.
 */
public class HttpClientImageDownloader extends BaseImageDownloader {
	private final HttpClient httpClient;

	public HttpClientImageDownloader(Context context, HttpClient httpClient) {
		super(context);
		this.httpClient = httpClient;
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		HttpResponse response = httpClient.execute(new HttpGet(imageUri));
		// BufferedHttpEntity reads the whole body into memory, so the returned stream no longer
		// depends on the open connection.
		return new BufferedHttpEntity(response.getEntity()).getContent();
	}
}

/*
 * Plain data for one news row as parsed from the API, passed between screens whole. The fixed
 * serialVersionUID keeps serialized copies readable by the same class.
 */
package com.solreno.android.app.view;

import java.io.Serializable;

/**
 * One row of a news list, as the API lists it. Serializable so it can travel as an intent extra.
 */
public class NewsListItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public String time;
	public String thumbnail;
	public String url;

	public NewsListItem(String id, String title, String time, String image, String url) {
		this.id = id;
		this.title = title;
		this.time = time;
		// The image argument is kept as thumbnail, which NewsViewFragment shows as the header
		// image.
		this.thumbnail = image;
		this.url = url;
	}
}

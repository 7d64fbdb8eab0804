/*
 * Drawer entry: a title plus the id of the list it opens.
 */
package com.solreno.android.app.view;

/**
 * A drawer entry; its id names the list it opens.
 */
public class DrawerListItem extends DrawerItem {
	public String id;

	public DrawerListItem(String title, String id) {
		this.title = title;
		this.id = id;
	}
}

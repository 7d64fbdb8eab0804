/*
 * Drawer header row: a title only.
 */
package com.solreno.android.app.view;

/**
 * A drawer section header; it takes no clicks.
 */
public class DrawerSectionItem extends DrawerItem {
	public DrawerSectionItem(String title) {
		this.title = title;
	}
}

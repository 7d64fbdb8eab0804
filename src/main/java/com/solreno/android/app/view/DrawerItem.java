/*
 * Common base for drawer rows, holding only the text shown.
 */
package com.solreno.android.app.view;

/**
 * A row of the navigation drawer: an entry or a section header.
 */
public abstract class DrawerItem {
	public String title;
}

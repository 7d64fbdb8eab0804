/*
 * Two calls a fragment can make on its host activity: set the toolbar title, ask about the drawer.
 */
package com.solreno.android.app.helper;

/**
 * What a fragment may ask of the activity that hosts it.
 */
public interface FragmentActivityStatus {
	void setToolbarTitle(String title);

	boolean isDrawerOpen();
}

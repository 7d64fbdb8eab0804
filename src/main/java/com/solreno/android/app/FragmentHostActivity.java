/*
 * Puts the fragment class named in the launching intent full-screen into android.R.id.content and
 * titles the screen from the same intent; both extras must be set by the caller.
 */
package com.solreno.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Shows one support fragment, named by the "fragment" extra, under the "title" extra; started by
 * Utils.startFragmentActivity.
 */
public class FragmentHostActivity extends BaseActvity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getCharSequenceExtra("title"));

		// On re-creation the fragment manager restores the existing fragment, so adding one again
		// would stack a second copy.
		if (savedInstanceState == null) {
			Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra("fragment"));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}

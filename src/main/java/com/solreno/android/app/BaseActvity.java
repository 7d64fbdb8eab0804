/*
 * Every screen that extends this gets an Up arrow that closes it, while other menu items fall
 * through to AppCompatActivity. onCreate must call super first, because the support action bar
 * only exists after AppCompatActivity's own setup.
 */
package com.solreno.android.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: shows the action bar's home/up button, and Up finishes the screen.
 * MainActivity's drawer toggle takes the home button before it reaches this class.
 */
public class BaseActvity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			// Returning true consumes the event, so no later handler also reacts to Up.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

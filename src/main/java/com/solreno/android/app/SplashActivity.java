/*
 * Shows the app version on a splash screen and checks whether Google Play Services can be used,
 * recording the outcome as push availability through PushUtils. When services are present, it also
 * starts push registration if needed. Each outcome ends in finishSplash, which opens MainActivity
 * after a one-second delay. The exception is an update prompt, which only ends when cancelled or
 * when the user returns from it. The `finishing` flag and the dialog reference stop onResume from
 * starting the check again once it has already ended or is still waiting.
 */
package com.solreno.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.solreno.android.app.util.PushUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SplashActivity extends Activity {
	/**
	 * Set once finishSplash has been called, so that later resumes do not schedule MainActivity a
	 * second time.
	 */
	private boolean finishing = false;
	/**
	 * The delay in milliseconds before MainActivity is started.
	 */
	private int SPLASH_TIME_OUT = 1000;
	/**
	 * Set only in the update-required case; it stays null otherwise.
	 */
	private Dialog dialog;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        TextView viewAppVer = (TextView) findViewById(R.id.about_app_version);

        // get app version
        String appVersion;
        try {
            appVersion = SolrenoAndroid.getAppContext().getPackageManager().getPackageInfo(SolrenoAndroid.getAppContext().getPackageName(), 0).versionName;
            // Shows the `version` string, a space and the versionName from the manifest.
            viewAppVer.setText(SolrenoAndroid.getAppContext().getResources().getString(R.string.version)+" "+appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, the version line is hidden rather than left
            // blank.
            viewAppVer.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // onResume follows straight after onCreate, but by then either `finishing` is set or the
        // update dialog is showing, so the check does not run twice.
        tryRegistering();
    }

    private void tryRegistering() {
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(SolrenoAndroid.getAppContext());
        if (resultCode == ConnectionResult.SUCCESS) {
        	PushUtils.setPushAvailable(SolrenoAndroid.getAppContext(), true);
            String regid = PushUtils.getRegistrationId(SolrenoAndroid.getAppContext());

            // Registers again when no registration id is stored, or when the stored id has not yet
            // been sent to the backend.
            if (regid.isEmpty() || !PushUtils.isSentToBackend(SolrenoAndroid.getAppContext())) {
                PushUtils.register(SolrenoAndroid.getAppContext());
            }

            finishSplash();
        } else if(resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            // Cancelling the update goes on without push, as when Play Services is not there.
            dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, SplashActivity.this, 9000, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    PushUtils.setPushAvailable(SolrenoAndroid.getAppContext(), false);
                    finishSplash();
                }
            });
            dialog.show();
        } else {
        	PushUtils.setPushAvailable(SolrenoAndroid.getAppContext(), false);
        	finishSplash();
        }
    }
    
    private void finishSplash() {
    	// Set before the delay starts, so a resume during that second does not call tryRegistering
    	// again.
    	finishing = true;
		/* Start the main activity and close this splash screen after a delay. */
        new Handler().postDelayed(new Runnable(){
            @Override 
            public void run() {
                /* Create an Intent that will start the main activity. */
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);

                // Finishing here removes the splash from the back stack, so Back from MainActivity
                // does not return to it.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// This covers returning from the Play Services update dialog; while it shows, it is not
    	// shown again.
    	if (!finishing && (dialog == null || !dialog.isShowing()))
    		tryRegistering();
    }
    
}

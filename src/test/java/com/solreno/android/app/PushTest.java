/*
 * Tests the push side of the app: the splash screen's Play Services check and its one-second
 * hand-off to MainActivity, the registration id that PushUtils keeps and sends to the stub server,
 * and the new-post broadcast that counts posts and notifies only while MainActivity is not in
 * front. Without a shadow the splash test expects push marked unavailable, and the UpdateRequired
 * shadow makes Play Services answer that an update is needed. Shared preferences carry
 * pushAvailable, new_post and the registration version between the app and the assertions.
 */
package com.solreno.android.app;

import static com.solreno.android.app.TestSupport.advance;
import static com.solreno.android.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solreno.android.app.util.PushUtils;

import newsapi.NewsApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashShowsTheVersionMarksPushUnavailableAndOpensMainAfterOneSecond() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.about_app_version)).getText().toString());
        // The default of true means a false result proves the splash wrote the flag.
        assertFalse(SolrenoAndroid.sharedPrefs.getBoolean("pushAvailable", true));
        // At 900 ms nothing has started yet; the extra 100 ms reaching one second starts
        // MainActivity and finishes the splash.
        advance(900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        advance(100);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Play Services as a device with an outdated copy answers. */
    @Implements(GooglePlayServicesUtil.class)
    public static class UpdateRequired {
        /**
         * Answers update-required for any context, whatever the device's real state.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        }
    }

    /**
     * instrumentedPackages makes Robolectric instrument the Play Services package, which the
     * shadow needs to replace its static method.
     */
    @Test
    @Config(shadows = UpdateRequired.class, instrumentedPackages = "com.google.android.gms.common")
    public void anUpdateRequiredShowsOneDialogAndCancellingItGoesOnWithoutPush() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The update-required answer shows exactly one dialog; cancelling it must still let the
        // splash go on to MainActivity after its second, with push left unavailable.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((Dialog) ShadowDialog.getLatestDialog()).cancel();
        advance(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SolrenoAndroid.sharedPrefs.getBoolean("pushAvailable", true));
    }

    @Test
    public void registerSendsANewIdToTheBackendAndKeepsItForThisVersion() throws Exception {
        NewsApiServer server = TestSupport.server();
        // No id is stored before the first registration, so the getter answers with an empty
        // string.
        assertEquals("", PushUtils.getRegistrationId(app));
        PushUtils.register(app);
        // register works off the main thread, so the test polls until the id has been sent to the
        // backend.
        waitFor(() -> PushUtils.isSentToBackend(app));
        String regId = PushUtils.getRegistrationId(app);
        assertTrue(regId.startsWith("com.solreno.android.app:" + PushUtils.SENDER_ID + ":"));
        // The server's most recent registration must be the id the app stored.
        assertEquals(regId, server.registrations().get(server.registrations().size() - 1));

        // A stored version of 0 no longer matches the app's version, so the kept id counts as
        // absent and getRegistrationId answers empty.
        SolrenoAndroid.sharedPrefs.edit().putInt("registrationAppVersion", 0).commit();
        assertEquals("", PushUtils.getRegistrationId(app));
    }

    @Test
    public void anIdTheBackendDidNotTakeStaysUnsent() throws Exception {
        // With the server stopped, sending the id to the backend fails.
        TestSupport.server().stop();
        PushUtils.register(app);
        // An id is still stored; the 300 ms sleep gives the failed send time to finish before the
        // test checks that it was not marked as sent.
        waitFor(() -> !PushUtils.getRegistrationId(app).isEmpty());
        Thread.sleep(300);
        assertFalse(PushUtils.isSentToBackend(app));
    }

    @Test
    public void newPostNotifiesOnlyWhileMainIsAwayAndMainClearsIt() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Scoping the RECEIVE broadcast to the app's package delivers it to the app's own
        // receiver.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());

        // While MainActivity is resumed the counter rises to 1 but no notification with id 111 is
        // posted.
        app.sendBroadcast(message);
        advance(0);
        assertEquals(1, SolrenoAndroid.sharedPrefs.getInt("new_post", 0));
        assertNull(notifications.getNotification(111));

        // Once MainActivity is stopped, the second message raises the counter to 2 and the
        // notification shows that count and opens MainActivity.
        main.pause().stop();
        app.sendBroadcast(message);
        advance(0);
        assertEquals(2, SolrenoAndroid.sharedPrefs.getInt("new_post", 0));
        Notification notification = notifications.getNotification(111);
        assertEquals("2 new posts", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Resuming MainActivity cancels the notification and resets the counter to 0.
        main.start().resume();
        assertNull(notifications.getNotification(111));
        assertEquals(0, SolrenoAndroid.sharedPrefs.getInt("new_post", -1));
    }
}

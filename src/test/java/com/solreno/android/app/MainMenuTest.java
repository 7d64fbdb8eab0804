/*
 * Drives MainActivity's menus and back handling in Robolectric with a one-row "latest" cache
 * seeded first. The tests cover settings (image toggle and font dialog), font size saving, the
 * three feedback choices, the About text, and the drawer-then-exit flow of the back button. Menu
 * items are fired through the shadow's options menu, and dialogs are read back as the latest
 * MaterialDialog.
 */
package com.solreno.android.app;

import static com.solreno.android.app.TestSupport.advance;
import static com.solreno.android.app.TestSupport.grid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solreno.android.app.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void startMain() {
        // Seeds one cached row, so the grid has something to show without the network.
        Utils.saveStringToCache(app, "[{\"id\":1,\"title\":\"Cached\",\"time\":\"t\",\"image\":\"i\",\"url\":\"u\"}]", "latest");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rebuilds the options menu so the shadow holds it and findItem can find the menu items.
        main.invalidateOptionsMenu();
        advance(0);
    }

    private void select(int menuId) {
        // Passes the real menu item, as a toolbar tap would.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(menuId));
        advance(0);
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsTurnImagesOffAndOpenTheFontSizeDialog() {
        select(R.id.menu_settings);
        // Settings opens as a FragmentHostActivity intent, and the screen is built from that
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        FragmentHostActivity settings = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        assertEquals("Settings", settings.getTitle().toString());

        CheckBox showImages = (CheckBox) settings.findViewById(R.id.settings_show_images);
        assertTrue(showImages.isChecked());
        // With images on, a freshly built row has a thumbnail view.
        assertNotNull(grid(main).getAdapter().getView(0, null, grid(main)).findViewById(R.id.newslist_item_thumbnail));
        showImages.performClick();
        assertFalse(SolrenoAndroid.sharedPrefs.getBoolean("prefShowImages", true));
        // After the toggle a new row has none, so the list adapter reads prefShowImages each time
        // it builds a row.
        assertNull(grid(main).getAdapter().getView(0, null, grid(main)).findViewById(R.id.newslist_item_thumbnail));

        settings.findViewById(R.id.settings_font_size).performClick();
        advance(0);
        assertNotNull(dialog().getCustomView().findViewById(R.id.fontsize_seek));
    }

    @Test
    public void fontSizeLabelFollowsTheBarOkSavesAndCancelDoesNot() {
        SolrenoAndroid.showFontSizeDialog(main, null);
        View view = dialog().getCustomView();
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.fontsize_seek);
        TextView label = (TextView) view.findViewById(R.id.fontsize_text);
        // Progress 6 shows 18 and progress 10 shows 22, so the label is progress plus 12.
        assertEquals(6, seekBar.getProgress());
        assertEquals("18", label.getText().toString());
        seekBar.setProgress(10);
        assertEquals("22", label.getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(22, SolrenoAndroid.sharedPrefs.getInt("prefFontSize", 18));

        SolrenoAndroid.showFontSizeDialog(main, null);
        seekBar = (SeekBar) dialog().getCustomView().findViewById(R.id.fontsize_seek);
        // Reopening starts at the saved 22, i.e. progress 10.
        assertEquals(10, seekBar.getProgress());
        seekBar.setProgress(0);
        // Cancel after moving to progress 0 (size 12) leaves 22 stored.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(22, SolrenoAndroid.sharedPrefs.getInt("prefFontSize", 18));
    }

    @Test
    public void feedbackMailsBothAddressesWithTheVersionOrOpensTheStore() {
        // Item 0 is a bug report, 1 is suggestions, and 2 opens the store page.
        for (int which = 0; which < 3; which++) {
            select(R.id.menu_feedback);
            ListView items = dialog().getListView();
            shadowOf(items).performItemClick(which);
            Intent started = shadowOf(main).getNextStartedActivity();
            if (which == 2) {
                assertEquals("market://details?id=com.solreno.android.app", started.getDataString());
            } else {
                // The mail intent arrives wrapped in the chooser's EXTRA_INTENT.
                Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertArrayEquals(SolrenoAndroid.supportEmail, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
                assertEquals(which == 0 ? "Bug Report" : "Suggestions", mail.getStringExtra(Intent.EXTRA_SUBJECT));
                // The mail body ends with the app name and version lines.
                assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("App name: Solreno\nApp version: 1.0"));
            }
        }
    }

    @Test
    public void aboutShowsTheVersionAndTheHtmlText() {
        select(R.id.menu_about);
        View view = dialog().getCustomView();
        assertEquals("Version 1.0", ((TextView) view.findViewById(R.id.about_app_version)).getText().toString());
        String about = ((TextView) view.findViewById(R.id.about_info)).getText().toString();
        assertTrue(about.startsWith("Solreno brings you the news"));
        // The about text is rendered from HTML, so no tags show literally.
        assertFalse(about.contains("<p>"));
    }

    @Test
    public void backClosesTheDrawerThenExitWithClearCacheClearsIt() {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.left_drawer), false);
        assertTrue(main.isDrawerOpen());
        // With the drawer open, back only closes it and shows no exit dialog.
        main.onBackPressed();
        TestSupport.slideDrawer(main);
        assertFalse(main.isDrawerOpen());
        assertFalse(dialog() != null && dialog().isShowing());

        // With the drawer closed, back brings up the exit prompt.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_prompt), dialog().getTitleView().getText().toString());
        ((CheckBox) dialog().getCustomView().findViewById(R.id.dialog_check_clearcache)).setChecked(true);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        assertNull(Utils.loadStringFromCache(app, "latest"));
        // Finishing waits for a delay: not yet finished at once, finished after advancing.
        assertFalse(main.isFinishing());
        advance(120);
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitWithoutClearCacheKeepsTheCache() {
        main.onBackPressed();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        advance(120);
        assertTrue(main.isFinishing());
        assertNotNull(Utils.loadStringFromCache(app, "latest"));
        // Without the clear-cache box, no toast appears and the cached list survives.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

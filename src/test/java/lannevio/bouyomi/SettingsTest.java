/*
 * Checks the Preferences page that MainActivity opens from the drawer. openSettings opens it and
 * keeps the PreferenceFragmentCompat shown in content_frame, which choose then uses to set list
 * values. add starts a new activity and adds a series through SearchTest.add; openSettings reuses
 * an activity that is already running, so a test that needs a series calls add first. The tests
 * cover default values, stored values reset at start, and how changes to source, reader settings
 * and download rules take effect while the app runs. They also cover the clear-data button, which
 * asks for confirmation first.
 */
package lannevio.bouyomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import lannevio.bouyomi.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: the Preferences page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The switch keys whose checked state must match the stored value CatalogManager reports.
     */
    private static final String[] SWITCHES = { "use_lossy_compression", "save_pages_while_reading", "updates_check_periodically",
            "updates_show_notification", "updates_wifi_only", "download_wifi_only", "fullscreen", "invert_page_color" };
    private MainActivity main;
    private PreferenceFragmentCompat settings;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    private void add(String source, String title) {
        // Each call starts a new activity and replaces main, so openSettings afterwards works on
        // the activity that holds the added series.
        main = Device.start().get();
        SearchTest.add(main, source, title);
    }

    private void openSettings() {
        // An activity is started only if add has not already started one.
        if (main == null) main = Device.start().get();
        StartTest.open(main, R.id.nav_preferences);
        // The fragment is looked up after the page opens, since content_frame holds a different
        // fragment before that.
        settings = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void choose(String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
        Device.waitFor(() -> true);
    }

    @Test
    public void listsEveryPreferenceWithTheAssumedDefaults() {
        openSettings();
        // The expected defaults are these three values plus, for each switch, the value
        // CatalogManager reports.
        assertEquals("Mangapanda", ((ListPreference) settings.findPreference("scraper")).getValue());
        assertEquals("Pager", ((ListPreference) settings.findPreference("reader_type")).getValue());
        assertEquals("Portrait", ((ListPreference) settings.findPreference("reader_orientation")).getValue());
        // getPreference returns a string, so the checked state is compared as "true" or "false".
        for (String key : SWITCHES)
            assertEquals(key, CatalogManager.getInstance().getPreference(key), Boolean.toString(((TwoStatePreference) settings.findPreference(key)).isChecked()));
    }

    @Test
    public void invalidStoredValuesAreResetAtStart() {
        // These three stored values do not survive the start: each comes back as its default, and
        // the current scraper follows the reset source.
        Device.setPreference("scraper", "MangaTown");
        Device.setPreference("reader_type", "Scroll");
        Device.setPreference("reader_orientation", "Landscape");
        openSettings();
        assertEquals("Mangapanda", ((ListPreference) settings.findPreference("scraper")).getValue());
        assertEquals("Pager", CatalogManager.getInstance().getPreference("reader_type"));
        assertEquals("Portrait", CatalogManager.getInstance().getPreference("reader_orientation"));
        assertEquals("Mangapanda", CatalogManager.getInstance().getCurrentScraper().url);
    }

    @Test
    public void sourceChangeSwitchesScraperAndRandomRow() {
        openSettings();
        // The drawer's Random row follows the chosen source while the app runs: one source shows
        // it and the other hides it, with no restart.
        choose("scraper", "Manga Eden");
        assertEquals("Manga Eden", CatalogManager.getInstance().getCurrentScraper().url);
        assertTrue(StartTest.drawerRows(main).contains("Random"));
        choose("scraper", "MangaBat");
        assertEquals("MangaBat", CatalogManager.getInstance().getCurrentScraper().url);
        assertFalse(StartTest.drawerRows(main).contains("Random"));
    }

    @Test
    public void stitcherInLandscapeIsAdvisedAgainst() {
        openSettings();
        // Earlier dialogs are cleared so only advice caused by the next choices counts.
        ShadowAlertDialog.reset();
        String advice = main.getString(R.string.stitcher_recommendation);
        // Landscape on its own brings no advice. Choosing Stitcher while in Landscape then does,
        // so the advice depends on the pair of values, not on one setting.
        choose("reader_orientation", "Landscape");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        choose("reader_type", "Stitcher");
        assertEquals(advice, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowAlertDialog.reset();
        // The pair is now set in the other order. Pager comes before Stitcher so that choosing
        // Stitcher is a real change while the orientation is Portrait.
        choose("reader_orientation", "Portrait");
        choose("reader_type", "Pager");
        choose("reader_type", "Stitcher");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Turning to Landscape while Stitcher is chosen brings the same advice.
        choose("reader_orientation", "Landscape");
        assertEquals(advice, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void changesReachTheDownloadRulesAtOnce() {
        // A series is needed so that download_all has chapters to queue.
        add("MangaBat", "iron");
        SearchTest.menu(main, R.id.library_download_all);
        // With the default settings the downloader does not run after download_all. Turning
        // download_wifi_only off starts it at once, and turning it back on stops it, with no
        // restart.
        assertFalse(CatalogManager.getInstance().downloader.isRunning());
        openSettings();
        ((TwoStatePreference) settings.findPreference("download_wifi_only")).setChecked(false);
        assertTrue(CatalogManager.getInstance().downloader.isRunning());
        ((TwoStatePreference) settings.findPreference("download_wifi_only")).setChecked(true);
        assertFalse(CatalogManager.getInstance().downloader.isRunning());
    }

    private androidx.appcompat.app.AlertDialog pressClearData() {
        RecyclerView list = settings.getListView();
        // The clear-data button sits in the last row, so the list is scrolled there and the wait
        // lasts until that row's view exists.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Device.waitFor(() -> list.findViewById(R.id.clear_data_button) != null);
        ((Button) list.findViewById(R.id.clear_data_button)).performClick();
        // This dialog is an androidx AlertDialog, so it is read through ShadowDialog rather than
        // ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Are you sure?", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void clearDataAsksFirst() {
        add("Mangapanda", "moon");
        openSettings();

        // Cancelling keeps the one added series and the app directory.
        pressClearData().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.waitFor(() -> true);
        assertEquals(1, CatalogManager.getInstance().mSeries.size());
        assertTrue(Device.appDir().exists());

        // Confirming empties the series list and the recent chapters, deletes the series folder,
        // and asks the system to clear the app's user data, as the ActivityManager shadow records.
        pressClearData().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> true);
        assertTrue(CatalogManager.getInstance().mSeries.isEmpty());
        assertTrue(CatalogManager.getInstance().recentChapters.isEmpty());
        assertFalse(new java.io.File(Device.appDir(), "Moon Garden (Mangapanda)").exists());
        assertTrue(shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }
}

/*
 * Covers the library screen and catalog.xml, the file it is saved to. Tests add series, act
 * through the library, series and updates menus, and then poll catalog.xml until it holds given
 * attribute text; some then start a new process to check that the library comes back from that
 * file. setUp turns off both Wi-Fi-only preferences before starting MainActivity, so downloads and
 * update checks run without simulated Wi-Fi. Update checks are provoked by raising a series'
 * chapter count with SiteStandIn.setChapters. Their results are read from chapter lists, the
 * updates page, posted notifications and scheduled alarms.
 */
package lannevio.bouyomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lannevio.bouyomi.activities.MainActivity;
import lannevio.bouyomi.stubs.SiteStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Issue 5: the library, its catalog, the series menu, updates and their notification. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Assigned in setUp, and again after each simulated restart.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        Device.setPreference("download_wifi_only", false);
        Device.setPreference("updates_wifi_only", false);
        main = Device.start().get();
    }

    private void openFromLibrary(int row) {
        ((ListView) main.findViewById(R.id.library_list)).performItemClick(null, row, row);
        Device.waitFor(() -> true);
    }

    /**
     * Reads catalog.xml as UTF-8. A missing file gives "", so polling callers keep waiting rather
     * than failing while the file is absent or being replaced.
     */
    private static String catalog() throws Exception {
        try {
            return new String(Files.readAllBytes(new File(Device.appDir(), "catalog.xml").toPath()), StandardCharsets.UTF_8);
        } catch (NoSuchFileException notYetOrBeingRewritten) {
            return "";
        }
    }

    /**
     * Polls until the catalog contains every fragment. Any other read error becomes an
     * AssertionError and ends the wait at once. With no fragments, allMatch on an empty stream is
     * true, so the first check passes.
     */
    static void awaitCatalog(String... parts) {
        Device.waitFor(() -> {
            try {
                String xml = catalog();
                return Arrays.stream(parts).allMatch(xml::contains);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Passes a null convertView, so the row is built fresh and carries no state from a recycled
     * view.
     */
    private View libraryRow(int row) {
        ListView list = main.findViewById(R.id.library_list);
        return list.getAdapter().getView(row, null, list);
    }

    @Test
    public void catalogBringsTheLibraryBack() {
        Series series = SearchTest.add(main, "Mangapanda", "moon");
        openFromLibrary(0);
        SearchTest.menu(main, R.id.series_mark_read);
        SearchTest.menu(main, R.id.series_download);
        Device.waitFor(() -> series.downloaded);
        // Waits for the read and local flags together plus at least one saved pager page, so the
        // restart below reads a catalog written after the download.
        awaitCatalog("read=\"yes\" local=\"yes\"", "<page_pager");
        assertTrue(new File(Device.appDir(), "Moon Garden (Mangapanda)/cover.png").exists());

        Device.newProcess();
        main = Device.start().get();
        // Assertions wait until the reload from catalog.xml has finished.
        Device.waitFor(() -> !CatalogManager.getInstance().mLoadingCatalog);
        assertEquals(Arrays.asList("Moon Garden"), SearchTest.items(main.findViewById(R.id.library_list)));
        View row = libraryRow(0);
        assertEquals("Mangapanda", ((TextView) row.findViewById(R.id.series_item_scraper)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.series_item_read_icon).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.series_item_local_icon).getVisibility());
        assertNotNull(((ImageView) row.findViewById(R.id.series_item_cover)).getDrawable());
        Series loaded = CatalogManager.getInstance().mSeries.get(0);
        assertEquals(3, loaded.getChapters().size());
        for (Book chapter : loaded.getChapters()) {
            // Every reloaded chapter keeps both flags and all PAGES page entries.
            assertTrue(chapter.finished && chapter.downloaded);
            assertEquals(SiteStandIn.PAGES, chapter.getPages().size());
        }
        // After reload the recent chapters hold only these two titles, the higher-numbered first.
        assertEquals(Arrays.asList("Ch. 3: Part 3", "Ch. 2: Part 2"), Arrays.asList(CatalogManager.getInstance().recentChapters.stream().map(Book::toString).toArray()));
    }

    @Test
    public void libraryMenuMarksAndDeletesAll() throws Exception {
        // A dialog is already showing when MainActivity starts, so it is accepted first; the same
        // dialog is expected again after the data is cleared below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Series series = SearchTest.add(main, "MangaBat", "iron");
        // A nonzero page shows that mark-all-read keeps index="2" while mark-all-unread resets it
        // to 0.
        series.getChapters().get(0).currentPage = 2;
        SearchTest.menu(main, R.id.library_mark_all_read);
        assertEquals(View.VISIBLE, libraryRow(0).findViewById(R.id.series_item_read_icon).getVisibility());
        awaitCatalog("read=\"yes\" index=\"2\"");
        // No chapter is left unread anywhere in the file.
        assertFalse(catalog().contains("read=\"no\""));

        SearchTest.menu(main, R.id.library_mark_all_unread);
        assertEquals(View.GONE, libraryRow(0).findViewById(R.id.series_item_read_icon).getVisibility());
        assertEquals(0, series.getChapters().get(0).currentPage);
        awaitCatalog("read=\"no\" index=\"0\"");
        assertFalse(catalog().contains("read=\"yes\""));

        // One queued chapter shows that delete_all empties the queue as well.
        CatalogManager.getInstance().queuedChapters.add(series.getChapters().get(0));
        // Chosen while the catalog write of the item before is still running.
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.library_mark_all_read, 0);
        SearchTest.menu(main, R.id.library_delete_all);
        // mCatalogWriteTask is read by reflection; the asserts run only after the pending catalog
        // write has finished.
        Device.waitFor(() -> ReflectionHelpers.getField(CatalogManager.getInstance(), "mCatalogWriteTask") == null);
        assertTrue(CatalogManager.getInstance().mSeries.isEmpty());
        assertTrue(CatalogManager.getInstance().recentChapters.isEmpty());
        assertTrue(CatalogManager.getInstance().queuedChapters.isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.library_empty_message).getVisibility());
        assertFalse(Device.appDir().exists());
        // Deleting everything removes the app directory and clears the user data through
        // ActivityManager.
        assertTrue(shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());

        // Reset so that getLatestAlertDialog below can only return a dialog shown by the new
        // start.
        ShadowAlertDialog.reset();
        Device.newProcess();
        main = Device.start().get();
        Device.waitFor(() -> !CatalogManager.getInstance().mLoadingCatalog);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.library_empty_message).getVisibility());
    }

    @Test
    public void seriesMenuMarksChecksAndDeletes() throws Exception {
        Series series = SearchTest.add(main, "Manga Eden", "paper");
        openFromLibrary(0);
        // All five actions are offered before anything is downloaded.
        assertEquals(Arrays.asList(R.id.series_download, R.id.series_mark_read, R.id.series_mark_unread, R.id.series_check_for_updates, R.id.series_delete),
                StartTest.menuIds(main));
        ListView chapters = main.findViewById(R.id.series_chapter_list);
        SearchTest.menu(main, R.id.series_mark_read);
        assertTrue(series.read);
        // Marking the series read shows the icon on row 1 as well, and marking it unread hides it
        // again.
        assertEquals(View.VISIBLE, chapters.getAdapter().getView(1, null, chapters).findViewById(R.id.chapter_item_read_icon).getVisibility());
        SearchTest.menu(main, R.id.series_mark_unread);
        assertEquals(View.GONE, chapters.getAdapter().getView(1, null, chapters).findViewById(R.id.chapter_item_read_icon).getVisibility());

        SiteStandIn.setChapters("Paper Tide", 4);
        SearchTest.menu(main, R.id.series_check_for_updates);
        Device.waitFor(() -> chapters.getAdapter().getCount() == 4);
        // The new chapter heads the list.
        assertEquals("Ch. 4: Part 4", chapters.getAdapter().getItem(0).toString());

        File folder = new File(Device.appDir(), "Paper Tide (Manga Eden)");
        // The folder must exist first, so its absence after delete shows the removal rather than a
        // folder never created.
        Device.waitFor(folder::exists);
        SearchTest.menu(main, R.id.series_delete);
        // Deleting the series returns to the Library page, now empty.
        assertEquals("Library", main.getSupportActionBar().getTitle().toString());
        assertEquals(0, ((ListView) main.findViewById(R.id.library_list)).getAdapter().getCount());
        assertFalse(folder.exists());
        awaitCatalog("<catalog>");
        assertFalse(catalog().contains("Paper Tide"));
    }

    @Test
    public void checkForUpdatesNotifiesAboutNewChapters() throws Exception {
        Series series = SearchTest.add(main, "MangaTown", "paper");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications off, the check adds chapter 4 but posts nothing.
        Device.setPreference("updates_show_notification", false);
        CatalogManager.getInstance().refreshPreferences();
        SiteStandIn.setChapters("Paper Tide", 4);
        SearchTest.menu(main, R.id.library_check_for_updates);
        Device.waitFor(() -> series.getChapters().size() == 4);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        Device.setPreference("updates_show_notification", true);
        CatalogManager.getInstance().refreshPreferences();
        SiteStandIn.setChapters("Paper Tide", 5);
        SearchTest.menu(main, R.id.library_check_for_updates);
        Device.waitFor(() -> series.getChapters().size() == 5);
        assertEquals("Ch. 5: Part 5", series.getChapters().get(0).title);
        awaitCatalog("Ch. 5: Part 5");
        // Only this second check can have posted, since the first one posted none.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New chapter(s)", shadowOf(notification).getContentTitle().toString());
        assertEquals("Paper Tide - Ch. 5: Part 5", shadowOf(notification).getContentText().toString());

        StartTest.open(main, R.id.nav_updates);
        ListView updates = main.findViewById(R.id.updates_list);
        assertEquals(Arrays.asList("Ch. 5: Part 5", "Ch. 4: Part 4"), SearchTest.items(updates).subList(0, 2));
        // A chapter from today is labelled with today's weekday name in the default locale.
        assertEquals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date()),
                ((TextView) updates.getAdapter().getView(0, null, updates).findViewById(R.id.update_item_date)).getText().toString());

        // The notification's content intent, when used to start MainActivity, opens the Updates
        // page.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertEquals("Updates", opened.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void updatesListTheChaptersOfOneDayHighestFirst() {
        // The sites' English dates are read on a device in another language.
        Locale.setDefault(Locale.JAPAN);
        Series moon = SearchTest.add(main, "Manga Eden", "moon");
        // Two of the three series come from Manga Eden.
        SearchTest.add(main, "MangaBat", "iron");
        // Chapters of two series of one site are told apart although their titles and numbers match.
        SearchTest.add(main, "Manga Eden", "paper");
        SiteStandIn.setChapters("Moon Garden", 4);
        SearchTest.menu(main, R.id.library_check_for_updates);
        Device.waitFor(() -> moon.getChapters().size() == 4);
        StartTest.open(main, R.id.nav_updates);
        // Moon Garden's new chapter 4 comes first, followed by one "Ch. 3: Part 3" row for each of
        // the three series, so the two Manga Eden series are not merged.
        assertEquals(Arrays.asList("Ch. 4: Part 4", "Ch. 3: Part 3", "Ch. 3: Part 3", "Ch. 3: Part 3"),
                SearchTest.items(main.findViewById(R.id.updates_list)).subList(0, 4));
    }

    @Test
    public void periodicUpdatesFollowTheRules() {
        Series series = SearchTest.add(main, "Mangareader", "moon");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        StartTest.open(main, R.id.nav_preferences);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((TwoStatePreference) settings.findPreference("updates_wifi_only")).setChecked(true);
        ((TwoStatePreference) settings.findPreference("updates_check_periodically")).setChecked(true);
        // With updates_wifi_only on and no Wi-Fi, turning periodic checks on schedules nothing.
        assertNull(alarms.peekNextScheduledAlarm());

        ((TwoStatePreference) settings.findPreference("updates_wifi_only")).setChecked(false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Once the Wi-Fi rule is off, a repeating alarm is scheduled every fifteen minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());

        Book old = new Book();
        old.series = series;
        old.title = "Old";
        Calendar eightDaysAgo = Calendar.getInstance();
        eightDaysAgo.add(Calendar.DAY_OF_MONTH, -8);
        // Backdates the entry by eight days so the periodic run has an old item to drop from
        // recentChapters.
        old.updated = eightDaysAgo.getTime();
        CatalogManager.getInstance().recentChapters.add(old);
        SiteStandIn.setChapters("Moon Garden", 4);
        // Broadcasting the intent saved in the alarm's PendingIntent stands in for the alarm
        // firing.
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        Device.waitFor(() -> series.getChapters().size() == 4);
        assertFalse(CatalogManager.getInstance().recentChapters.contains(old));

        ((TwoStatePreference) settings.findPreference("updates_check_periodically")).setChecked(false);
        // Turning periodic checks off cancels the alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}

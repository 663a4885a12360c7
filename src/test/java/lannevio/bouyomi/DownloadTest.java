/*
 * Drives the download feature under Robolectric. A series is added and opened through the shared
 * helpers, a download is requested from a menu, and each test then waits for page files under the
 * app directory, for CatalogManager's queue to drain, or for the queue page and its menu to
 * change. Each test begins from Device.prepare() and sets the preferences it needs before the
 * activity starts. The wifi helper simulates a network change by swapping the shadowed Wi-Fi info
 * and sending the connectivity broadcast, and the tests assert that the downloader starts and
 * stops in step with it.
 */
package lannevio.bouyomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import lannevio.bouyomi.activities.MainActivity;
import lannevio.bouyomi.activities.PagerReaderActivity;
import lannevio.bouyomi.stubs.SiteStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Issue 6: the download queue, the downloader and the Download queue page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Assigned by addAndOpen, and again after a simulated restart; every test finds views and
     * drives menus through it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    /**
     * Starts MainActivity, adds the series that a search of source for title finds, and clicks
     * library row 0, taken to be that series. The returned Series is the object the later waits
     * poll for downloaded or chapter counts.
     */
    private Series addAndOpen(String source, String title) {
        main = Device.start().get();
        Series series = SearchTest.add(main, source, title);
        ((ListView) main.findViewById(R.id.library_list)).performItemClick(null, 0, 0);
        // The condition holds at once, so this wait only gives the click's follow-up work the
        // chance waitFor allows before the next step.
        Device.waitFor(() -> true);
        return series;
    }

    /** The device moves to Wi-Fi, or off it onto mobile data, and says so. */
    private static void wifi(boolean connected) {
        // Builds a Wi-Fi NetworkInfo in CONNECTED or DISCONNECTED state; the arguments are
        // detailed state, type, subtype 0, available true, and state.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // On disconnect the active network is not replaced here, so the only change is the Wi-Fi
        // entry returned by getNetworkInfo(TYPE_WIFI).
        if (connected) shadowOf(manager).setActiveNetworkInfo(info);
        // Changing shadow state sends nothing by itself, so the CONNECTIVITY_ACTION broadcast is
        // what makes the app's receivers look at the network again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.waitFor(() -> true);
    }

    @Test
    public void downloadSavesEveryPage() {
        // With the Wi-Fi-only rule off, the chapters download at once.
        // queuePageShowsAndControlsTheQueue leaves it unset and finds the downloader stopped.
        Device.setPreference("download_wifi_only", false);
        Series series = addAndOpen("MangaBat", "moon");
        SearchTest.menu(main, R.id.series_download);
        Device.waitFor(() -> series.downloaded);
        // Each chapter needs files 0.png up to PAGES-1 under "<series title> (<source>)/<chapter
        // title>/"; if PAGES were 3, that is 0.png, 1.png and 2.png per chapter.
        for (Book chapter : series.getChapters())
            for (int page = 0; page < SiteStandIn.PAGES; page++)
                assertTrue(new File(Device.appDir(), "Moon Garden (MangaBat)/" + chapter.title + "/" + page + ".png").exists());
        // A finished download leaves nothing queued.
        assertTrue(CatalogManager.getInstance().queuedChapters.isEmpty());
        ListView chapters = main.findViewById(R.id.series_chapter_list);
        assertEquals(View.VISIBLE, chapters.getAdapter().getView(0, null, chapters).findViewById(R.id.chapter_item_local_icon).getVisibility());

        StartTest.open(main, R.id.nav_library);
        ListView library = main.findViewById(R.id.library_list);
        assertEquals(View.VISIBLE, library.getAdapter().getView(0, null, library).findViewById(R.id.series_item_local_icon).getVisibility());
        library.performItemClick(null, 0, 0);
        Device.waitFor(() -> true);
        // Once the series is downloaded, series_download is missing from its menu;
        // LibraryTest.seriesMenuMarksChecksAndDeletes lists the five items shown before a
        // download.
        assertEquals(Arrays.asList(R.id.series_mark_read, R.id.series_mark_unread, R.id.series_check_for_updates, R.id.series_delete), StartTest.menuIds(main));

        // Only a chapter the site has added since enters the queue.
        Device.setPreference("download_wifi_only", true);
        // refreshPreferences makes the running CatalogManager pick up the Wi-Fi-only value just
        // written.
        CatalogManager.getInstance().refreshPreferences();
        SiteStandIn.setChapters("Moon Garden", 4);
        SearchTest.menu(main, R.id.series_check_for_updates);
        Device.waitFor(() -> series.getChapters().size() == 4);
        StartTest.open(main, R.id.nav_library);
        library.performItemClick(null, 0, 0);
        Device.waitFor(() -> true);
        SearchTest.menu(main, R.id.series_download);
        // With Wi-Fi-only on and no Wi-Fi the queue does not drain, so it can be compared. It
        // holds just the newest chapter, which the update placed first; chapters already saved are
        // not queued again.
        assertEquals(Arrays.asList(series.getChapters().get(0)), CatalogManager.getInstance().queuedChapters);
    }

    @Test
    public void lossyCompressionSavesWebp() {
        Device.setPreference("download_wifi_only", false);
        Device.setPreference("use_lossy_compression", true);
        Series series = addAndOpen("Manga Eden", "iron");
        StartTest.open(main, R.id.nav_library);
        // Uses the library-wide download_all action rather than the series menu.
        SearchTest.menu(main, R.id.library_download_all);
        Device.waitFor(() -> series.downloaded);
        // With lossy compression on, a page must exist only as .webp, never also as .png.
        assertTrue(new File(Device.appDir(), "Iron Lantern (Manga Eden)/Ch. 2: Part 2/3.webp").exists());
        assertFalse(new File(Device.appDir(), "Iron Lantern (Manga Eden)/Ch. 2: Part 2/3.png").exists());
    }

    @Test
    public void queuePageShowsAndControlsTheQueue() {
        Series series = addAndOpen("Mangapanda", "paper");
        SearchTest.menu(main, R.id.series_download);
        // Three chapters are queued, but with download_wifi_only left unset here the downloader
        // does not start.
        assertEquals(3, CatalogManager.getInstance().queuedChapters.size());
        assertFalse(CatalogManager.getInstance().downloader.isRunning());

        StartTest.open(main, R.id.nav_download_queue);
        ListView queue = main.findViewById(R.id.download_queue_list);
        assertEquals(3, queue.getAdapter().getCount());
        // The row is first shown for a chapter whose series has no cover, then reused.
        Book uncovered = new Book();
        // The coverless Book is appended at index 3 only long enough to render a row for it.
        CatalogManager.getInstance().queuedChapters.add(uncovered);
        // getView(3) builds a row for the chapter without a cover, and that row is then reused as
        // convertView for position 0. The asserts check that reuse restores the title, the cover
        // drawable and its visibility.
        View row = queue.getAdapter().getView(0, queue.getAdapter().getView(3, null, queue), queue);
        CatalogManager.getInstance().queuedChapters.remove(uncovered);
        assertEquals("Paper Tide", ((TextView) row.findViewById(R.id.chapter_item_series_title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.chapter_item_cover)).getDrawable());
        assertEquals(View.VISIBLE, row.findViewById(R.id.chapter_item_cover).getVisibility());
        assertEquals(Arrays.asList(R.id.download_queue_download_now, R.id.download_queue_remove_all), StartTest.menuIds(main));

        // download_now starts the downloader despite the Wi-Fi rule, and the menu swaps it for
        // pause.
        SearchTest.menu(main, R.id.download_queue_download_now);
        assertTrue(CatalogManager.getInstance().downloader.isRunning());
        assertEquals(Arrays.asList(R.id.download_queue_pause, R.id.download_queue_remove_all), StartTest.menuIds(main));
        SearchTest.menu(main, R.id.download_queue_pause);
        assertFalse(CatalogManager.getInstance().downloader.isRunning());
        // Pausing stops the downloader but keeps all three entries.
        assertEquals(3, queue.getAdapter().getCount());
        assertEquals(Arrays.asList(R.id.download_queue_download_now, R.id.download_queue_remove_all), StartTest.menuIds(main));

        SearchTest.menu(main, R.id.download_queue_remove_all);
        assertEquals(0, queue.getAdapter().getCount());
        // Removing every entry empties the page without the series ever becoming downloaded.
        assertFalse(series.downloaded);
    }

    @Test
    public void failingItemShowsTheError() {
        Device.setPreference("download_wifi_only", false);
        SiteStandIn.setBroken("Moon Garden", true);
        addAndOpen("Mangareader", "moon");
        StartTest.open(main, R.id.nav_download_queue);
        // The error text stays hidden before anything has failed.
        assertEquals(View.GONE, main.findViewById(R.id.download_queue_error_message).getVisibility());
        StartTest.open(main, R.id.nav_library);
        SearchTest.menu(main, R.id.library_download_all);
        StartTest.open(main, R.id.nav_download_queue);
        // Uses the waitFor overload that takes 40; the message must turn visible once the broken
        // series fails to download.
        Device.waitFor(40, () -> main.findViewById(R.id.download_queue_error_message).getVisibility() == View.VISIBLE);
    }

    @Test
    public void queueSurvivesARestartAndFollowsConnectivity() {
        Series series = addAndOpen("MangaTown", "iron");
        SearchTest.menu(main, R.id.series_download);
        File catalog = new File(Device.appDir(), "catalog.xml");
        Device.waitFor(() -> {
            try {
                // Splitting on the attribute gives one more piece than it has matches, so 4 pieces
                // means three queued chapters are written, e.g. "a X b X c X d" → a, b, c, d.
                return new String(java.nio.file.Files.readAllBytes(catalog.toPath())).split("queued=\"yes\"").length == 4;
            } catch (java.io.IOException e) {
                return false;
            }
        });

        // After the process is replaced, the queue comes back from catalog.xml, but without Wi-Fi
        // the downloader stays stopped.
        Device.newProcess();
        main = Device.start().get();
        Device.waitFor(() -> CatalogManager.getInstance().queuedChapters.size() == 3);
        assertFalse(CatalogManager.getInstance().downloader.isRunning());

        wifi(true);
        // The Wi-Fi broadcast alone starts the downloader, and losing Wi-Fi stops it with the
        // queue intact.
        assertTrue(CatalogManager.getInstance().downloader.isRunning());
        wifi(false);
        assertFalse(CatalogManager.getInstance().downloader.isRunning());
        assertEquals(3, CatalogManager.getInstance().queuedChapters.size());

        wifi(true);
        Device.waitFor(() -> CatalogManager.getInstance().queuedChapters.isEmpty());
        // Reconnecting lets the queue drain, and the reloaded series is marked downloaded.
        assertTrue(CatalogManager.getInstance().mSeries.get(0).downloaded);
    }

    @Test
    public void pagesViewedWhileReadingAreSaved() {
        Device.setPreference("save_pages_while_reading", true);
        Device.setPreference("reader_type", "Pager");
        addAndOpen("Mangapanda", "moon");
        PagerReaderActivity reader = ReaderTest.tap(main, R.id.series_chapter_list, 0, PagerReaderActivity.class).get();
        ReaderTest.shownPage(reader.findViewById(R.id.reader_pager));
        // Row 0 is the newest chapter. Merely showing its first page in the pager must save 0.png,
        // with no download action taken.
        Device.waitFor(() -> new File(Device.appDir(), "Moon Garden (Mangapanda)/Ch. 3: Part 3/0.png").exists());
    }
}

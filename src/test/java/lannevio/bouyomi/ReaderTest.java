/*
 * Opens chapters in the two reader activities and checks what they show. tap clicks a list row,
 * asserts which reader was started and builds it from the captured intent; shownPage waits until
 * the pager's current PageView has a drawable. A page is identified by its centre pixel colour,
 * compared with SiteStandIn.colour for the image path it came from. Other tests cover reading
 * progress, a chapter stored on disk, load failure, display preferences, state kept across
 * recreation and process loss, and double-tap zoom driven by synthetic touch events.
 */
package lannevio.bouyomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lannevio.bouyomi.activities.MainActivity;
import lannevio.bouyomi.activities.PagerReaderActivity;
import lannevio.bouyomi.activities.StitcherReaderActivity;
import lannevio.bouyomi.adapter.PageAdapter;
import lannevio.bouyomi.stubs.SiteStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: the pager and stitcher readers. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    /**
     * The reader type is written before MainActivity starts, and the row tap later picks
     * PagerReaderActivity or StitcherReaderActivity accordingly.
     */
    private void start(String readerType) {
        Device.setPreference("reader_type", readerType);
        main = Device.start().get();
    }

    /** Taps a row of the list and builds the reader activity that the tap started. */
    static <T extends Activity> ActivityController<T> tap(MainActivity main, int listId, int row, Class<T> reader) {
        ((ListView) main.findViewById(listId)).performItemClick(null, row, row);
        // The click's startActivity is only recorded by the shadow; the intent is taken here and
        // checked for the expected reader class.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(reader.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the captured intent.
        return Robolectric.buildActivity(reader, intent).setup();
    }

    /**
     * Samples the centre pixel, e.g. (50, 50) of a 100×100 bitmap, and masks off the alpha byte so
     * 0xFF336699 compares as 0x336699; the drawable must be a BitmapDrawable.
     */
    static int colour(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    /**
     * Waits for both a current PageView and its drawable, since the adapter can report a view
     * before its image has loaded.
     */
    static PageView shownPage(ReaderViewPager pager) {
        Device.waitFor(() -> ((PageAdapter) pager.getAdapter()).currentPageView() != null
                && ((PageAdapter) pager.getAdapter()).currentPageView().getDrawable() != null);
        return ((PageAdapter) pager.getAdapter()).currentPageView();
    }

    @Test
    public void pagerReadsAChapterToTheEnd() {
        start("Pager");
        Series series = SearchTest.openSeries(main, "Mangapanda", "moon");
        PagerReaderActivity reader = tap(main, R.id.series_chapter_list, 2, PagerReaderActivity.class).get();
        Book chapter = series.getChapters().get(2);
        // Tapping row 2 makes that same Book object the current chapter.
        assertSame(chapter, CatalogManager.getInstance().mCurrentChapter);
        ReaderViewPager pager = reader.findViewById(R.id.reader_pager);
        Device.waitFor(() -> pager.getAdapter().getCount() == SiteStandIn.PAGES);

        for (int page = 0; page < SiteStandIn.PAGES; page++) {
            // Page 0 is already current when the reader opens.
            if (page > 0) pager.setCurrentItem(page);
            final int shown = page;
            Device.waitFor(() -> pager.getCurrentItem() == shown);
            assertEquals(SiteStandIn.colour("/img/moon-garden/1/" + (page + 1) + ".png"), colour(shownPage(pager)));
            assertEquals(page, chapter.currentPage);
            // currentPage follows each page shown, and finished turns true only on the last; if
            // PAGES were 3, that happens only at page 2.
            assertEquals(page == SiteStandIn.PAGES - 1, chapter.finished);
        }
        reader.finish();
        Device.waitFor(() -> true);
        ListView rows = main.findViewById(R.id.series_chapter_list);
        // getChildAt counts only visible children, so the list position is offset by the first
        // visible one.
        View row = rows.getChildAt(2 - rows.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, row.findViewById(R.id.chapter_item_read_icon).getVisibility());
    }

    @Test
    public void stitcherShowsAllPagesInOneList() {
        start("Stitcher");
        Series series = SearchTest.openSeries(main, "MangaTown", "iron");
        StitcherReaderActivity reader = tap(main, R.id.series_chapter_list, 0, StitcherReaderActivity.class).get();
        ListView list = reader.findViewById(R.id.reader_list);
        Device.waitFor(() -> list.getAdapter().getCount() == SiteStandIn.PAGES);
        ImageView first = list.getAdapter().getView(0, null, list).findViewById(R.id.page_image);
        Device.waitFor(() -> first.getDrawable() != null);
        assertEquals(SiteStandIn.colour("/img/iron-lantern/3/1.png"), colour(first));

        // A row taken back while it loads one page, for a page already loaded, shows only that page.
        Page loading = series.getChapters().get(0).getPages().get(1);
        // Clearing the bitmap makes page 1 load again while its row exists.
        loading.setBitmap(null);
        View row = list.getAdapter().getView(1, null, list);
        // The row built for page 1 is reused for page 0 while page 1 is still loading.
        ImageView reused = list.getAdapter().getView(0, row, list).findViewById(R.id.page_image);
        Device.waitFor(() -> loading.getCachedBitmap() != null);
        // After page 1's load completes, the reused row must still show page 0's image and stay
        // visible.
        Device.awaitTasks();
        assertEquals(View.VISIBLE, reused.getVisibility());
        assertEquals(SiteStandIn.colour("/img/iron-lantern/3/1.png"), colour(reused));

        // Scrolling to the last page is enough to mark the chapter finished.
        list.setSelection(SiteStandIn.PAGES - 1);
        Device.waitFor(() -> series.getChapters().get(0).finished);
    }

    @Test
    public void updatesRowOpensTheReader() {
        start("Pager");
        SearchTest.add(main, "MangaBat", "paper");
        StartTest.open(main, R.id.nav_updates);
        Book newest = (Book) ((ListView) main.findViewById(R.id.updates_list)).getAdapter().getItem(0);
        PagerReaderActivity reader = tap(main, R.id.updates_list, 0, PagerReaderActivity.class).get();
        // Opening from the updates list sets the same Book that row 0 holds.
        assertSame(newest, CatalogManager.getInstance().mCurrentChapter);
        Device.waitFor(() -> ((ReaderViewPager) reader.findViewById(R.id.reader_pager)).getAdapter().getCount() == SiteStandIn.PAGES);
    }

    @Test
    public void savedChapterOpensFromItsFiles() throws Exception {
        File chapterDir = new File(Device.appDir(), "Moon Garden (Mangapanda)/Ch. 1: Part 1");
        assertTrue(chapterDir.mkdirs());
        StringBuilder pages = new StringBuilder();
        for (int page = 0; page < 2; page++) {
            File file = new File(chapterDir, page + ".png");
            Files.write(file.toPath(), SiteStandIn.image("/img/saved/" + page + ".png"));
            // Each page entry points at an absolute file path and is flagged local, so the reader
            // can load it without the site.
            pages.append("<page_pager source=\"").append(file.getAbsolutePath()).append("\" local=\"yes\" index=\"").append(page).append("\" />");
        }
        Files.write(new File(Device.appDir(), "catalog.xml").toPath(), ("<catalog><series title=\"Moon Garden\" summary=\"s\" source=\"https://www.mangapanda.com/moon-garden\" host=\"Mangapanda\" read=\"no\" local=\"yes\">"
                + "<chapter title=\"Ch. 1: Part 1\" number=\"1.0\" source=\"https://www.mangapanda.com/moon-garden/1\" date=\"0\" numlocal=\"2\" local=\"yes\" read=\"no\" index=\"0\" queued=\"no\">"
                + pages + "</chapter></series></catalog>").getBytes(StandardCharsets.UTF_8));
        start("Pager");
        Device.waitFor(() -> !CatalogManager.getInstance().mLoadingCatalog);
        // The site request count is taken after the catalog has loaded, so the count afterwards
        // reflects only the chapter's opening.
        int requests = SiteStandIn.requests();

        ((ListView) main.findViewById(R.id.library_list)).performItemClick(null, 0, 0);
        Device.waitFor(() -> true);
        PagerReaderActivity reader = tap(main, R.id.series_chapter_list, 0, PagerReaderActivity.class).get();
        ReaderViewPager pager = reader.findViewById(R.id.reader_pager);
        // Two pages come from the catalog rather than the site's PAGES, and an unchanged request
        // count shows the image was read from disk.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(SiteStandIn.colour("/img/saved/0.png"), colour(shownPage(pager)));
        assertEquals(requests, SiteStandIn.requests());
    }

    @Test
    public void unloadablePageGivesAMessage() {
        SiteStandIn.setBroken("Moon Garden", true);
        start("Pager");
        SearchTest.openSeries(main, "Mangareader", "moon");
        PagerReaderActivity reader = tap(main, R.id.series_chapter_list, 0, PagerReaderActivity.class).get();
        // The reader sets pageLoadFailed once the broken page fails, and the latest toast carries
        // the page_load_failed string.
        Device.waitFor(() -> reader.pageLoadFailed);
        assertEquals(main.getString(R.string.page_load_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readerFollowsOrientationFullscreenAndInvert() {
        Device.setPreference("reader_orientation", "Landscape");
        Device.setPreference("fullscreen", true);
        Device.setPreference("invert_page_color", true);
        start("Pager");
        SearchTest.openSeries(main, "Mangapanda", "paper");
        PagerReaderActivity reader = tap(main, R.id.series_chapter_list, 0, PagerReaderActivity.class).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // With invert_page_color on, the shown page has a colour filter.
        assertNotNull(shownPage(reader.findViewById(R.id.reader_pager)).getColorFilter());
    }

    @Test
    public void pagerComesBackToItsPlace() {
        Device.setPreference("reader_orientation", "Landscape");
        Device.setPreference("fullscreen", true);
        start("Pager");
        Series series = SearchTest.add(main, "Mangapanda", "iron");
        ((ListView) main.findViewById(R.id.library_list)).performItemClick(null, 0, 0);
        Device.waitFor(() -> true);
        ActivityController<PagerReaderActivity> controller = tap(main, R.id.series_chapter_list, 1, PagerReaderActivity.class);
        ReaderViewPager pager = controller.get().findViewById(R.id.reader_pager);
        Device.waitFor(() -> pager.getAdapter().getCount() == SiteStandIn.PAGES);
        pager.setCurrentItem(2);

        // Rotation: the same chapter at the same page.
        controller.recreate();
        ReaderViewPager rotated = controller.get().findViewById(R.id.reader_pager);
        Device.waitFor(() -> rotated.getAdapter().getCount() == SiteStandIn.PAGES);
        assertEquals(2, rotated.getCurrentItem());

        // The process gone: the saved state and the catalog bring the chapter back.
        Bundle state = new Bundle();
        // The saved Bundle is the only state carried into the new process.
        controller.pause().saveInstanceState(state).stop().destroy();
        File catalog = new File(Device.appDir(), "catalog.xml");
        // Waits until catalog.xml exists and the chapter holds all its pages, since after
        // newProcess the restored reader has only the Bundle and whatever loads from the catalog.
        Device.waitFor(() -> catalog.exists() && CatalogManager.getInstance().mSeries.get(0).getChapters().get(1).getPages().size() == SiteStandIn.PAGES);
        Device.newProcess();
        // Built with no intent, so the chapter and page can come only from the saved state.
        PagerReaderActivity restored = Robolectric.buildActivity(PagerReaderActivity.class).setup(state).get();
        ReaderViewPager restoredPager = restored.findViewById(R.id.reader_pager);
        Device.waitFor(() -> restoredPager.getAdapter() != null && restoredPager.getAdapter().getCount() == SiteStandIn.PAGES);
        assertEquals(2, restoredPager.getCurrentItem());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, restored.getRequestedOrientation());
        assertTrue((restored.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // After the new process the Book objects differ, so the chapter is matched by title.
        assertEquals(series.getChapters().get(1).title, CatalogManager.getInstance().mCurrentChapter.title);
    }

    private static MotionEvent event(long time, int action, float x, float y) {
        // Down time 0 and meta state 0; only the event time, action and position vary.
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    private static void doubleTap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down at 0 and 150 ms, each released 50 ms later, forms two quick taps at one point.
        for (Object[] step : new Object[][] { { 0, MotionEvent.ACTION_DOWN }, { 50, MotionEvent.ACTION_UP }, { 150, MotionEvent.ACTION_DOWN }, { 200, MotionEvent.ACTION_UP } })
            view.dispatchTouchEvent(event(now + (Integer) step[0], (Integer) step[1], x, y));
    }

    @Test
    public void doubleTapZoomsAndHoldsThePage() {
        start("Pager");
        SearchTest.openSeries(main, "Mangapanda", "moon");
        PagerReaderActivity reader = tap(main, R.id.series_chapter_list, 0, PagerReaderActivity.class).get();
        ReaderViewPager pager = reader.findViewById(R.id.reader_pager);
        PageView page = shownPage(pager);
        Matrix fit = new Matrix(page.getImageMatrix());
        // At fit size the page still lets the pager scroll.
        assertTrue(page.canScrollPage());

        doubleTap(page, page.getWidth() / 4f, page.getHeight() / 2f);
        // After a double tap the page is zoomed past the fit scale and holds the gesture, so the
        // pager refuses to intercept or handle a move.
        assertFalse(page.canScrollPage());
        float[] fitValues = new float[9], zoomValues = new float[9];
        fit.getValues(fitValues);
        page.getImageMatrix().getValues(zoomValues);
        assertTrue(zoomValues[Matrix.MSCALE_X] > fitValues[Matrix.MSCALE_X]);
        long now = SystemClock.uptimeMillis();
        assertFalse(pager.onInterceptTouchEvent(event(now, MotionEvent.ACTION_MOVE, 10, 10)));
        assertFalse(pager.onTouchEvent(event(now, MotionEvent.ACTION_MOVE, 10, 10)));

        doubleTap(page, page.getWidth() / 2f, page.getHeight() / 2f);
        assertTrue(page.canScrollPage());
        // A second double tap restores exactly the fit matrix and hands scrolling back to the
        // pager.
        assertEquals(fit, page.getImageMatrix());
        assertNotEquals(0, pager.getAdapter().getCount());
    }
}

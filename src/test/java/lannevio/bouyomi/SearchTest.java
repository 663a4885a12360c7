/*
 * Drives MainActivity through the search page under Robolectric. It checks the results list, the
 * series page a result opens, adding a series to the Library, the random-series page, and series
 * the sites report as licensed. The static helpers here are also used by SettingsTest and
 * StartTest, and each builds on the one before: search picks a source in the spinner and submits a
 * query, openSeries clicks the first result and waits for the series to load, and add does that
 * and then presses the toolbar's add action. Expected titles, summaries and chapter labels match
 * what SiteStandIn.SERIES holds.
 */
package lannevio.bouyomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lannevio.bouyomi.activities.MainActivity;
import lannevio.bouyomi.stubs.SiteStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3: search each source, open a result, add it, random series, licensed series. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * search selects the spinner row by this list's index, so the order has to match the spinner's
     * entries; the fourth name, for instance, selects row 3.
     */
    static final List<String> SOURCES = Arrays.asList("Manga Eden", "Mangapanda", "Mangareader", "MangaTown", "MangaBat");
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        activity = Device.start().get();
    }

    /**
     * Each row is turned into text with toString, so for a list of Series the assertions compare
     * whatever Series.toString gives against the expected titles.
     */
    static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    static void search(MainActivity activity, String source, String query) {
        // Opening the page from the drawer first means search works from whatever page the
        // activity is on.
        StartTest.open(activity, R.id.nav_search);
        ((Spinner) activity.findViewById(R.id.search_scraper_spinner)).setSelection(SOURCES.indexOf(source));
        // The condition is already true, so this only runs whatever waitFor does before checking,
        // letting the spinner's new source apply before the query is submitted.
        Device.waitFor(() -> true);
        ((SearchView) activity.findViewById(R.id.search)).setQuery(query, true);
        // The search counts as finished only once its progress bar is gone, so the results list
        // read after this is the one for this query.
        Device.waitFor(() -> activity.findViewById(R.id.search_progress_bar).getVisibility() == View.GONE);
    }

    /** Searches the source for the title and opens the first result's series page. */
    static Series openSeries(MainActivity activity, String source, String title) {
        search(activity, source, title);
        ListView results = activity.findViewById(R.id.search_list);
        // Clicks position 0 with no row view. The opened series is then taken from
        // CatalogManager's currentSeries rather than from the list row.
        results.performItemClick(null, 0, 0);
        Series series = CatalogManager.getInstance().currentSeries;
        // Returns only once the summary, at least one chapter and the cover are all in, so callers
        // can check the whole series page straight away.
        Device.waitFor(() -> series.summary != null && series.getChapters().size() > 0 && series.getCover() != null);
        return series;
    }

    /** Adds the series found by title at the source to the Library, as search_add does. */
    static Series add(MainActivity activity, String source, String title) {
        Series series = openSeries(activity, source, title);
        // search_add is the only toolbar item on a series page opened from search, as
        // aResultOpensItsSeriesPage checks.
        menu(activity, R.id.search_add);
        return series;
    }

    /**
     * Fires a toolbar item of the current page by id, as a tap would, then lets the resulting work
     * run.
     */
    static void menu(MainActivity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        Device.waitFor(() -> true);
    }

    @Test
    public void eachSourceSearchesItsOwnSite() {
        // The lower-case query "moon garden" still finds "Moon Garden", so matching ignores case
        // for every source.
        for (String source : SOURCES) {
            search(activity, source, "moon garden");
            ListView results = activity.findViewById(R.id.search_list);
            assertEquals(source, Arrays.asList("Moon Garden"), items(results));
            // The result's source url is the source's own name, which ties each result to the
            // source chosen in the spinner.
            assertEquals(source, ((Series) results.getAdapter().getItem(0)).source.url);

            // "o" is in two of the three titles but not in "Paper Tide", so exactly two results
            // are expected, in that order.
            search(activity, source, "o");
            assertEquals(source, Arrays.asList("Moon Garden", "Iron Lantern"), items(results));
        }
        // This comes right after a query that listed two results, so an empty adapter shows that a
        // search with no match clears the old results.
        search(activity, "MangaTown", "nothing like it");
        assertEquals(0, ((ListView) activity.findViewById(R.id.search_list)).getAdapter().getCount());
    }

    @Test
    public void aResultOpensItsSeriesPage() {
        for (String source : SOURCES) {
            Series series = openSeries(activity, source, "paper tide");
            // The title stays "Search" while a series page opened from search is shown, and its
            // toolbar offers only the add action.
            assertEquals("Search", activity.getSupportActionBar().getTitle().toString());
            assertEquals(Arrays.asList(R.id.search_add), StartTest.menuIds(activity));
            assertEquals(source, "Paper Tide", ((TextView) activity.findViewById(R.id.series_title)).getText().toString());
            // SERIES[2][1] is the summary of "Paper Tide", the third series.
            assertEquals(source, SiteStandIn.SERIES[2][1], ((TextView) activity.findViewById(R.id.series_summary)).getText().toString());
            assertNotNull(source, ((ImageView) activity.findViewById(R.id.series_cover)).getDrawable());
            // Chapters are listed newest first, each shown as "Ch. n: Part n".
            assertEquals(source, Arrays.asList("Ch. 3: Part 3", "Ch. 2: Part 2", "Ch. 1: Part 1"), items(activity.findViewById(R.id.series_chapter_list)));
            // series_unavailable stays hidden for a series that is not licensed.
            assertEquals(View.GONE, activity.findViewById(R.id.series_unavailable).getVisibility());
            // The round ends on the Library page so the next source's search opens the search page
            // from elsewhere.
            StartTest.open(activity, R.id.nav_library);
        }
    }

    @Test
    public void addPutsTheSeriesInTheLibraryAndCatalog() {
        // "iron" matches only "Iron Lantern".
        Series series = openSeries(activity, "Mangapanda", "iron");
        menu(activity, R.id.search_add);

        // After adding, the app moves to the Library page, which lists the new series.
        assertEquals("Library", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Iron Lantern"), items(activity.findViewById(R.id.library_list)));
        // The catalog is written whole, after the covers.
        LibraryTest.awaitCatalog("title=\"Iron Lantern\"", "host=\"Mangapanda\"", "title=\"Ch. 3: Part 3\"");
        // The series' files go in a folder named "title (source)" under the app directory, with
        // the cover saved as cover.png.
        assertTrue(new File(Device.appDir(), "Iron Lantern (Mangapanda)/cover.png").exists());
        // The object that was opened is the one now held in the catalog's series list.
        assertTrue(CatalogManager.getInstance().mSeries.contains(series));
    }

    @Test
    public void randomSeriesRerollAndAdd() {
        // The source is stored before a new process starts, so the app begins with a source whose
        // drawer offers Random.
        Device.setPreference("scraper", "Manga Eden");
        Device.newProcess();
        activity = Device.start().get();
        // A random series still loading when the page is left does not replace the page shown next.
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_random, 0);
        drawer.performIdentifierAction(R.id.nav_search, 0);
        Device.awaitTasks();
        // Once the tasks have run, the current series still has no summary, so the random series
        // abandoned at 135 was not filled in and shown.
        assertNull(CatalogManager.getInstance().currentSeries.summary);

        StartTest.open(activity, R.id.nav_random);
        assertEquals("Random", activity.getSupportActionBar().getTitle().toString());
        // A series has three chapters unless a test changes that, so three chapters means the
        // random series has fully loaded.
        Device.waitFor(() -> CatalogManager.getInstance().currentSeries.getChapters().size() == 3);
        Series first = CatalogManager.getInstance().currentSeries;
        assertNotNull(first.summary);
        assertEquals(Arrays.asList(R.id.random_reroll, R.id.random_add), StartTest.menuIds(activity));

        menu(activity, R.id.random_reroll);
        // The wait is on a different object, not a different title, because a reroll may pick the
        // same series again; 150 only requires one of the three known summaries.
        Device.waitFor(() -> CatalogManager.getInstance().currentSeries != first && CatalogManager.getInstance().currentSeries.getChapters().size() == 3);
        Series second = CatalogManager.getInstance().currentSeries;
        assertNotSame(first, second);
        assertTrue(Arrays.asList(SiteStandIn.SERIES[0][1], SiteStandIn.SERIES[1][1], SiteStandIn.SERIES[2][1]).contains(second.summary));

        // Adding from the random page leaves the Library holding exactly that series and moves to
        // the Library page.
        menu(activity, R.id.random_add);
        assertEquals(Arrays.asList(second), CatalogManager.getInstance().mSeries);
        assertEquals("Library", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void licensedSeriesIsUnavailable() {
        // With "Moon Garden" marked licensed, its page shows the site's notice.
        SiteStandIn.setLicensed("Moon Garden", true);
        openSeries(activity, "Manga Eden", "moon");
        Device.waitFor(() -> activity.findViewById(R.id.series_unavailable).getVisibility() == View.VISIBLE);
        // An unavailable series page has no toolbar items, so it cannot be added.
        assertEquals(Arrays.asList(), StartTest.menuIds(activity));
        ListView chapters = activity.findViewById(R.id.series_chapter_list);
        // Clicking a row of the chapter list starts no reader activity.
        chapters.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        StartTest.open(activity, R.id.nav_library);
        // A second source, a different site, must also show the series as unavailable, and then it
        // lists no chapters at all.
        search(activity, "MangaTown", "moon");
        ((ListView) activity.findViewById(R.id.search_list)).performItemClick(null, 0, 0);
        Device.waitFor(() -> activity.findViewById(R.id.series_unavailable).getVisibility() == View.VISIBLE);
        assertTrue(CatalogManager.getInstance().currentSeries.getChapters().isEmpty());
    }

    @Test
    public void withheldRandomSeriesOffersNoAdd() {
        // Every series is licensed, so whichever one the random page picks is unavailable.
        for (String[] series : SiteStandIn.SERIES) SiteStandIn.setLicensed(series[0], true);
        Device.setPreference("scraper", "Manga Eden");
        Device.newProcess();
        activity = Device.start().get();
        StartTest.open(activity, R.id.nav_random);
        Device.waitFor(() -> activity.findViewById(R.id.series_unavailable).getVisibility() == View.VISIBLE);
        // The random page keeps reroll but drops add when its series is unavailable.
        assertEquals(Arrays.asList(R.id.random_reroll), StartTest.menuIds(activity));
    }
}

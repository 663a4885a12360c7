/*
 * Checks what the user meets at launch and when moving around. It covers the Library as first
 * page, the disclaimer that is shown until accepted, the drawer rows and the page, title and
 * toolbar menu each one opens, the Random row that depends on the stored source, and the way back
 * steps through pages. Its static helpers are shared with SearchTest and SettingsTest: menuIds
 * lists the toolbar's item ids in order, drawerRows lists the titles of the visible drawer items,
 * and open fires a drawer item as a tap would.
 */
package lannevio.bouyomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lannevio.bouyomi.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 2: the app starts on the Library page, shows the disclaimer once, and its drawer rows open their pages. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    /**
     * Ids are listed in menu order, so assertions check the order of the toolbar actions as well
     * as which ones there are.
     */
    static List<Integer> menuIds(MainActivity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) ids.add(menu.getItem(i).getItemId());
        return ids;
    }

    static List<CharSequence> drawerRows(MainActivity activity) {
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<CharSequence> rows = new ArrayList<>();
        // Hidden items are skipped, so a Random row the source does not offer is absent from the
        // list.
        for (int i = 0; i < drawer.size(); i++) if (drawer.getItem(i).isVisible()) rows.add(drawer.getItem(i).getTitle());
        return rows;
    }

    static void open(MainActivity activity, int navId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        Device.waitFor(() -> true);
    }

    @Test
    public void startsOnTheEmptyLibrary() {
        MainActivity activity = Device.start().get();
        // The page is checked only after the catalog has finished loading, so the empty message,
        // not the loading one, is expected.
        Device.waitFor(() -> !CatalogManager.getInstance().mLoadingCatalog);

        assertEquals("Library", activity.getSupportActionBar().getTitle().toString());
        // With the default source the drawer has no Random row.
        assertEquals(Arrays.asList("Library", "Search", "Updates", "Download queue", "Preferences"), drawerRows(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.library_empty_message).getVisibility());
        // The loading message is INVISIBLE rather than GONE once loading ends.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.library_loading_message).getVisibility());
        assertEquals(Arrays.asList(R.id.library_download_all, R.id.library_check_for_updates, R.id.library_delete_all,
                R.id.library_mark_all_unread, R.id.library_mark_all_read), menuIds(activity));
    }

    @Test
    public void disclaimerShowsUntilAccepted() {
        // On a first start the disclaimer is showing. Accepting it writes a "disclaimer" file in
        // the app directory.
        Device.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> !dialog.isShowing());
        assertTrue(new File(Device.appDir(), "disclaimer").exists());

        // After a reset, a new process and a new start, no dialog appears, because the file from
        // the first start remains.
        ShadowAlertDialog.reset();
        Device.newProcess();
        Device.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void drawerRowsOpenTheirPages() {
        MainActivity activity = Device.start().get();
        // Each row holds a drawer id, the page title, a view that must be shown on that page, and
        // the toolbar ids expected there. The Library comes last, so its page is also reached
        // after leaving it.
        Object[][] pages = {
                { R.id.nav_search, "Search", R.id.search_scraper_spinner, Arrays.asList() },
                { R.id.nav_updates, "Updates", R.id.updates_list, Arrays.asList() },
                { R.id.nav_download_queue, "Download queue", R.id.download_queue_list,
                        Arrays.asList(R.id.download_queue_download_now, R.id.download_queue_remove_all) },
                { R.id.nav_preferences, "Preferences", R.id.recycler_view, Arrays.asList() },
                { R.id.nav_library, "Library", R.id.library_list, Arrays.asList(R.id.library_download_all, R.id.library_check_for_updates,
                        R.id.library_delete_all, R.id.library_mark_all_unread, R.id.library_mark_all_read) } };
        for (Object[] page : pages) {
            open(activity, (Integer) page[0]);
            assertEquals(page[1], activity.getSupportActionBar().getTitle().toString());
            assertTrue(page[1] + " shown", activity.findViewById((Integer) page[2]).isShown());
            assertEquals(page[1] + " menu", page[3], menuIds(activity));
            // The drawer marks the opened row as checked.
            assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem((Integer) page[0]).isChecked());
        }
    }

    @Test
    public void randomRowOnlyForASourceThatOffersIt() {
        Device.setPreference("scraper", "Manga Eden");
        MainActivity activity = Device.start().get();
        assertTrue(drawerRows(activity).contains("Random"));

        // The second source is stored after newProcess and before the next start, so that start
        // reads it.
        Device.newProcess();
        Device.setPreference("scraper", "MangaTown");
        activity = Device.start().get();
        assertFalse(drawerRows(activity).contains("Random"));
    }

    @Test
    public void backReturnsToThePageBefore() {
        MainActivity activity = Device.start().get();
        // Opens a series from search, so the back stack holds Library, Search and the series page.
        SearchTest.openSeries(activity, "Mangapanda", "moon");
        activity.onBackPressed();
        Device.waitFor(() -> true);
        assertTrue(activity.findViewById(R.id.search_scraper_spinner).isShown());
        // The second back returns to the Library without finishing the activity. Only a third
        // back, with the Library as the first page, finishes it.
        activity.onBackPressed();
        Device.waitFor(() -> true);
        assertEquals("Library", activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

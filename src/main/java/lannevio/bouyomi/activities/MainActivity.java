/*
 * Single screen that swaps six fragments, created once in onCreate, into content_frame. navigateTo
 * is the hub. It records the current and previous page ids, and from them it picks the fragment,
 * toolbar title, highlighted drawer position and options-menu resource. The chosen menu is stored
 * in menuResId so that onCreateOptionsMenu can inflate it if the Menu object does not exist yet.
 * Menu actions and the back key change state on the CatalogManager singleton (currentSeries,
 * downloader, scraper, saved catalog) and then call navigateTo or one of the refresh methods. The
 * refresh methods act only when their fragment is the page currently shown.
 */
package lannevio.bouyomi.activities;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import lannevio.bouyomi.Book;
import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.R;
import lannevio.bouyomi.Series;
import lannevio.bouyomi.fragments.DownloadQueueFragment;
import lannevio.bouyomi.fragments.LibraryFragment;
import lannevio.bouyomi.fragments.SearchFragment;
import lannevio.bouyomi.fragments.SeriesFragment;
import lannevio.bouyomi.fragments.SettingsFragment;
import lannevio.bouyomi.fragments.UpdatesFragment;

/**
 * Single activity that places fragments in content_frame. Drawer selections arrive through
 * onNavigationItemSelected(MenuItem) and go to navigateTo.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Null until onCreateOptionsMenu runs. Until then a chosen menu lives only in menuResId.
     */
    private Menu optionsMenu = null;
    /**
     * A value of -1 means the page has no options menu.
     */
    private int menuResId = R.menu.library;

    private LibraryFragment libraryFragment = null;
    private SearchFragment searchFragment = null;
    private UpdatesFragment updatesFragment = null;
    private DownloadQueueFragment downloadQueueFragment = null;
    private SettingsFragment preferencesFragment = null;
    private SeriesFragment seriesFragment = null;

    /**
     * A random page is stored as nav_series with previousNavId set to nav_random, so nav_random
     * never stays in currentNavId after navigateTo returns.
     */
    public int currentNavId = R.id.nav_library;
    public int previousNavId = R.id.nav_library;

    /**
     * Lets other code show or hide the Random drawer entry, for example after the scraper changes.
     */
    public void setRandomItemVisible(boolean v) {
        NavigationView navView = findViewById(R.id.nav_view);
        navView.getMenu().findItem(R.id.nav_random).setVisible(v);
    }

    /**
     * Returning true tells the NavigationView that the selection was handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        navigateTo(menuItem.getItemId());
        return true;
    }

    /**
     * Only the YES button clears data; both buttons dismiss the dialog.
     */
    public void clearApplicationData(View view) {
        androidx.appcompat.app.AlertDialog.Builder alert;
        alert = new androidx.appcompat.app.AlertDialog.Builder(this);
        alert.setTitle("Are you sure?");
        alert.setMessage("This will remove all data associated with this app including preferences, the library, and any downloaded chapters.");

        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                CatalogManager.getInstance().clearAllData();
                dialog.dismiss();
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    /**
     * Resolves a page id in several steps: side effects of leaving the old page, then recording
     * ids, then picking the fragment, title, drawer index and menu, then committing, refreshing,
     * setting the title and menu, and updating the drawer. If the id is unknown or its fragment is
     * still null, nothing is committed and the title, drawer index and menu fall back to the
     * library values.
     */
    public void navigateTo(int navId) {
        int menuResId = R.menu.library;
        this.menuResId = R.menu.library;

        NavigationView nav = findViewById(R.id.nav_view);
        Fragment fragment = null;
        int navItemIndex = 0;
        int titleResId = R.string.library_title;

        // Leaving the random page, shown as a series page opened from nav_random, cancels its
        // pending load. Leaving a series page sets seriesAvailable.
        if (currentNavId == R.id.nav_random || (currentNavId == R.id.nav_series && previousNavId == R.id.nav_random))
            CatalogManager.getInstance().getCurrentScraper().cancelAll();
        if (currentNavId == R.id.nav_series)
            CatalogManager.getInstance().seriesAvailable = true;

        // Remember which page the app was previously on for certain cases
        previousNavId = currentNavId;
        currentNavId = navId;

        // Each case fills in values only when its fragment exists. Otherwise the library defaults
        // set above remain.
        switch (currentNavId) {
            case R.id.nav_library:
                if (libraryFragment != null) {
                    fragment = libraryFragment;
                    navItemIndex = 0;
                    titleResId = R.string.library_title;
                    menuResId = R.menu.library;
                }
                break;
            case R.id.nav_search:
                if (searchFragment != null) {
                    fragment = searchFragment;
                    navItemIndex = 1;
                    titleResId = R.string.search_title;
                    menuResId = R.menu.search;

                    // Opening search starts with an empty Series as the current series.
                    CatalogManager.getInstance().currentSeries = new Series();
                }
                break;
            case R.id.nav_updates:
                if (updatesFragment != null) {
                    fragment = updatesFragment;
                    // navItemIndex is a position in the drawer menu, not an id: library 0, search
                    // 1, random 2, updates 3, download queue 4, preferences 5.
                    navItemIndex = 3;
                    titleResId = R.string.updates_title;
                    menuResId = -1;
                }
                break;
            case R.id.nav_download_queue:
                if (downloadQueueFragment != null) {
                    fragment = downloadQueueFragment;
                    navItemIndex = 4;
                    titleResId = R.string.download_queue_title;
                    // The queue menu depends on whether the downloader is running when the page
                    // opens. The pause and download-now handlers switch it afterwards.
                    if (CatalogManager.getInstance().downloader.isRunning())
                        menuResId = R.menu.download_queue_active;
                    else
                        menuResId = R.menu.download_queue_idle;
                }
                break;
            case R.id.nav_preferences:
                if (preferencesFragment != null) {
                    fragment = preferencesFragment;
                    navItemIndex = 5;
                    titleResId = R.string.preferences_title;
                    menuResId = -1;
                }
                break;
            case R.id.nav_series:
                if (seriesFragment != null) {
                    fragment = seriesFragment;
                    // A series opened from the library keeps the library title and highlight and
                    // picks its menu by whether the series is downloaded. A series reached from
                    // any other page is treated as a search result.
                    if (previousNavId == R.id.nav_library) {
                        navItemIndex = 0;
                        titleResId = R.string.library_title;
                        if (CatalogManager.getInstance().currentSeries.downloaded)
                            menuResId = R.menu.series_local;
                        else
                            menuResId = R.menu.series_remote;
                    } else {
                        navItemIndex = 1;
                        titleResId = R.string.search_title;
                        menuResId = R.menu.series_search;
                    }
                }
                break;
            case R.id.nav_random:
                if (seriesFragment != null) {
                    fragment = seriesFragment;
                    navItemIndex = 2;
                    titleResId = R.string.random_title;
                    menuResId = R.menu.series_random;

                    CatalogManager.getInstance().currentSeries = new Series();
                    // Clears the current series first, then asks the current scraper for a random
                    // series to fill the page.
                    CatalogManager.getInstance().getCurrentScraper().loadRandom();
                    // From here the page counts as nav_series with nav_random as previous.
                    // refreshSeriesView only refreshes on nav_series, and onBackPressed sends this
                    // page to the library.
                    previousNavId = currentNavId;
                    currentNavId = R.id.nav_series;

                }
                break;
        }
        // The field takes the final choice. It is -1 for the updates and preferences pages, so
        // onCreateOptionsMenu clears the menu there.
        this.menuResId = menuResId;

        // The refresh methods compare their page with currentNavId, so they must run after the id
        // has been updated. For example, navigateTo(nav_random) has already become nav_series
        // here, so the nav_series case calls refreshSeriesView and passes its check.
        if (fragment != null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.replace(R.id.content_frame, fragment);
            fm.commit();

            // Refresh views
            switch (currentNavId) {
                case R.id.nav_library:
                    refreshLibrary();
                    break;
                case R.id.nav_download_queue:
                    updateDownloadStatus();
                    break;
                case R.id.nav_search:
                    refreshSearch();
                    break;
                case R.id.nav_series:
                case R.id.nav_random:
                    refreshSeriesView();
                    break;
                case R.id.nav_updates:
                    refreshRecentChapters();
                    break;
            }
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(titleResId);

        // Clear old menus and inflate current menu
        clearMenu();
        // If the Menu does not exist yet, the stored menuResId is inflated later by
        // onCreateOptionsMenu.
        if (menuResId != -1 && optionsMenu != null)
            getMenuInflater().inflate(menuResId, optionsMenu);

        // Hide drawer menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // After the drawer closes, every drawer item is unchecked and only the item at
        // navItemIndex is checked. A series page therefore highlights Library, Search or Random.
        drawer.closeDrawer(Gravity.START);

        // Un-highlight all current selections
        for(int i = 0; i < nav.getMenu().size(); i++)
            nav.getMenu().getItem(i).setChecked(false);

        // Highlight current selected item
        nav.getMenu().getItem(navItemIndex).setChecked(true);
    }

    /**
     * Does nothing before the Menu exists, and ignores -1 so the current menu stays. Unlike
     * navigateTo, it stores the id only when it actually inflates.
     */
    public void setMenuResource(int menuResId) {
        if (optionsMenu == null) return;

        if (menuResId != -1) {
            optionsMenu.clear();
            this.menuResId = menuResId;
            getMenuInflater().inflate(this.menuResId, optionsMenu);
        }
    }

    public void clearMenu() {
        if (optionsMenu != null) optionsMenu.clear();
    }

    @Override
    public void onBackPressed() {
        // The random check comes first, so a random page always goes back to the library. A series
        // page goes back to the page it came from, the library leaves through the default back
        // behavior, and any other page returns to the library.
        if (previousNavId == R.id.nav_random)
            navigateTo(R.id.nav_library);
        else if (currentNavId == R.id.nav_library)
            super.onBackPressed();
        else if (currentNavId == R.id.nav_series)
            navigateTo(previousNavId);
        else
            navigateTo(R.id.nav_library);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare to start
        CatalogManager.getInstance().mainActivity = this;
        // mainActivity is set just before init and loadCatalog. Utils.notifyNewChapters returns
        // early while this field is null.
        CatalogManager.getInstance().init();
        CatalogManager.getInstance().loadCatalog();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragments must exist before the first navigateTo call below, because navigateTo
        // commits nothing while a fragment field is still null.
        libraryFragment = new LibraryFragment();
        searchFragment = new SearchFragment();
        updatesFragment = new UpdatesFragment();
        downloadQueueFragment = new DownloadQueueFragment();
        preferencesFragment = new SettingsFragment();
        seriesFragment = new SeriesFragment();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close
        );

        drawer.addDrawerListener(toggle);
        // Syncs the toolbar toggle icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The Random entry is shown only when the current scraper reports randomSupported.
        boolean randomEnabled = CatalogManager.getInstance().getCurrentScraper().randomSupported;
        navigationView.getMenu().findItem(R.id.nav_random).setVisible(randomEnabled);

        // The extra is added by the PendingIntent that Utils.notifyNewChapters attaches, so
        // opening from a notification lands on the updates page.
        if (getIntent().hasExtra("notification"))
            navigateTo(R.id.nav_updates);
        else
            navigateTo(R.id.nav_library);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cached so navigateTo and setMenuResource can replace the menu contents later.
        optionsMenu = menu;

        if(menuResId == -1)
            optionsMenu.clear();
        else
            getMenuInflater().inflate(menuResId, optionsMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Each handler changes CatalogManager state and refreshes the affected page. The item is
        // then always passed on to the superclass, and its result is returned.
        switch (itemId) {
            // Everything is queued and saved, but downloads start only when isDownloadAllowed
            // allows. The download-now item starts them unconditionally.
            case R.id.library_download_all:
                // Every series is queued and the catalog is saved, but downloads start only if
                // isDownloadAllowed permits. The download-now item in the queue menu starts them
                // without that check.
                for (Series series : CatalogManager.getInstance().mSeries) {
                    CatalogManager.getInstance().downloader.queueSeries(series);
                }
                CatalogManager.getInstance().save();
                if (CatalogManager.getInstance().isDownloadAllowed()) {
                    CatalogManager.getInstance().downloader.start();
                }
                updateDownloadStatus();
                break;
            case R.id.library_check_for_updates:
                CatalogManager.getInstance().refreshAll();
                break;
            case R.id.library_delete_all:
                CatalogManager.getInstance().clearAllData();
                break;
            case R.id.library_mark_all_unread:
                for (Series series : CatalogManager.getInstance().mSeries) {
                    series.read = false;
                    for (Book chapter : series.getChapters()) {
                        // Marking unread also resets each chapter to page 0; marking read below
                        // leaves currentPage untouched.
                        chapter.currentPage = 0;
                        chapter.finished = false;
                    }
                }
                refreshLibrary();
                CatalogManager.getInstance().save();
                break;
            case R.id.library_mark_all_read:
                for (Series series : CatalogManager.getInstance().mSeries) {
                    series.read = true;
                    for (Book book : series.getChapters()) {
                        book.finished = true;
                    }
                }
                refreshLibrary();
                CatalogManager.getInstance().save();
                break;
            case R.id.series_download:
                // Same queue, save and conditional start as download-all, but for the current
                // series only and without a queue status refresh.
                CatalogManager.getInstance().downloader.queueSeries(CatalogManager.getInstance().currentSeries);
                CatalogManager.getInstance().save();
                if (CatalogManager.getInstance().isDownloadAllowed()) {
                    CatalogManager.getInstance().downloader.start();
                }
                break;
            case R.id.series_mark_read:
                CatalogManager.getInstance().currentSeries.read = true;
                for (Book chapter : CatalogManager.getInstance().currentSeries.getChapters())
                    chapter.finished = true;
                refreshSeriesView();
                CatalogManager.getInstance().save();
                break;
            case R.id.series_mark_unread:
                CatalogManager.getInstance().currentSeries.read = false;
                for (Book chapter : CatalogManager.getInstance().currentSeries.getChapters())
                    chapter.finished = false;
                refreshSeriesView();
                CatalogManager.getInstance().save();
                break;
            case R.id.series_check_for_updates:
                CatalogManager.getInstance().currentSeries.source.checkForUpdates(CatalogManager.getInstance().currentSeries);
                break;
            case R.id.series_delete:
                // Removes the series, then leaves the now-stale series page for the library.
                CatalogManager.getInstance().removeSeries(CatalogManager.getInstance().currentSeries);
                navigateTo(R.id.nav_library);
                break;
            case R.id.search_add:
            case R.id.random_add:
                // Search and random results are added the same way and then the library is shown.
                CatalogManager.getInstance().addSeries(CatalogManager.getInstance().currentSeries);
                navigateTo(R.id.nav_library);
                break;
            case R.id.download_queue_download_now:
                // Starts the downloader regardless of isDownloadAllowed and switches the menu to
                // the active variant.
                CatalogManager.getInstance().downloader.start();
                setMenuResource(R.menu.download_queue_active);
                break;
            case R.id.download_queue_pause:
                CatalogManager.getInstance().downloader.stop();
                setMenuResource(R.menu.download_queue_idle);
                updateDownloadStatus();
                break;
            case R.id.download_queue_remove_all:
                // The downloader is stopped before its queue is cleared.
                CatalogManager.getInstance().downloader.stop();
                CatalogManager.getInstance().downloader.clearDownloads();
                setMenuResource(R.menu.download_queue_idle);
                updateDownloadStatus();
                break;
            case R.id.random_reroll:
                // The page is refreshed with an empty Series first, then the scraper is asked for
                // another random series.
                CatalogManager.getInstance().currentSeries = new Series();
                refreshSeriesView();
                CatalogManager.getInstance().getCurrentScraper().loadRandom();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only entries whose name contains the external-storage read or write permission are
        // considered. The first granted one reloads the catalog and returns, so the reload runs at
        // most once per result. For example, with read denied and write granted, the write entry
        // triggers the reload.
        for(int i = 0; i < permissions.length; i++) {
            if(!permissions[i].contains("WRITE_EXTERNAL_STORAGE") && !permissions[i].contains("READ_EXTERNAL_STORAGE")) continue;
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // reload catalog
                CatalogManager.getInstance().stopListening();
                CatalogManager.getInstance().init();
                CatalogManager.getInstance().loadCatalog();
                CatalogManager.getInstance().save();
                refreshLibrary();

                // update navigation view
                setRandomItemVisible(CatalogManager.getInstance().getCurrentScraper().randomSupported);
                return;
            }
        }
    }

    /**
     * Each refresh method below is a no-op unless its fragment exists and its page is the current
     * one, so other code can call them at any time.
     */
    public void updateDownloadStatus() {
        if (downloadQueueFragment != null && currentNavId == R.id.nav_download_queue)
            downloadQueueFragment.refreshState();
    }

    public void refreshLibrary() {
        if (libraryFragment != null && currentNavId == R.id.nav_library)
            libraryFragment.refreshState();
    }

    public void refreshSearch() {
        if (searchFragment != null && currentNavId == R.id.nav_search)
            searchFragment.refreshState();
    }

    /**
     * Checks only nav_series, which also covers random pages because navigateTo rewrites
     * nav_random to nav_series.
     */
    public void refreshSeriesView() {
        if (seriesFragment != null && currentNavId == R.id.nav_series)
            seriesFragment.refreshState();
    }

    public void refreshRecentChapters() {
        if (updatesFragment != null && currentNavId == R.id.nav_updates)
            updatesFragment.refreshState();
    }
}

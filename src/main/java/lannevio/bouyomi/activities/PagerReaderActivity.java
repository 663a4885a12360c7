/*
 * Shows the chapter CatalogManager holds as current in a ViewPager, one page per screen. It
 * registers itself with CatalogManager so scraper tasks can call refreshPages and onPageLoadFailed
 * on it. Each page change goes through the static pageShown, which stores the position as the
 * chapter's place and marks the chapter finished on its last page. saveReaderState writes the
 * Bundle keys that CatalogManager.restoreReaderState reads later. StitcherReaderActivity uses all
 * three static helpers as well.
 */
package lannevio.bouyomi.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import lannevio.bouyomi.Book;
import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.Page;
import lannevio.bouyomi.R;
import lannevio.bouyomi.ReaderViewPager;
import lannevio.bouyomi.Utils;
import lannevio.bouyomi.adapter.PageAdapter;

/**
 * Shows CatalogManager's current chapter one page at a time. The chapter's own page list backs
 * the adapter, so pages a scraper adds show after refreshPages.
 */
public class PagerReaderActivity extends AppCompatActivity {
    /**
     * Reset to false each time openChapter opens a chapter.
     */
    public boolean pageLoadFailed = false;

    private ReaderViewPager pager;
    private PageAdapter adapter = null;
    /**
     * Null until openChapter runs; pageShown and saveReaderState both return early on a null
     * chapter, so a page change or a state save before then records nothing.
     */
    private Book chapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first, so a scraper task that finishes later finds this activity; onDestroy
        // clears the field only while it still points here.
        CatalogManager.getInstance().pagerActivity = this;

        setContentView(R.layout.activity_pager_reader);
        pager = findViewById(R.id.reader_pager);
        // The listener reads the chapter field at call time, so it always follows the chapter that
        // openChapter set last.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageShown(chapter, position);
            }
        });

        // A chapter that is not in memory means the process was gone: the catalog reopens it.
        if (savedInstanceState != null && CatalogManager.getInstance().mCurrentChapter.series == null)
            CatalogManager.getInstance().restoreReaderState(savedInstanceState);
        else
            openChapter(CatalogManager.getInstance().mCurrentChapter);
        // After a restore, so the saved settings are the ones applied.
        applyPreferences(this);
    }

    /**
     * Builds a new adapter over the chapter's own page list. When that list is empty, the
     * chapter's source is asked for it, so the chapter must then have a series with a source;
     * MangapandaScraper's PageListTask calls refreshPages here once the pages are added. When
     * pages are already known, refreshPages moves straight to the saved place.
     */
    public void openChapter(Book chapter) {
        this.chapter = chapter;
        pageLoadFailed = false;
        adapter = new PageAdapter(chapter.getPages());
        pager.setAdapter(adapter);
        if (chapter.getPages().isEmpty())
            chapter.series.source.loadPageList(chapter);
        else
            refreshPages();
    }

    /**
     * Returns while no chapter is open. If chapter.currentPage is a loaded page other than the one
     * shown, setCurrentItem jumps there without animation, and onPageSelected then records it.
     * Otherwise pageShown is called directly for the current item, so reaching the last page is
     * still noticed. Example: 10 pages loaded, currentPage 4 and the pager on item 0 gives
     * setCurrentItem(4, false).
     */
    public void refreshPages() {
        if (adapter == null)
            return;
        adapter.notifyDataSetChanged();
        if (pager.getCurrentItem() != chapter.currentPage && chapter.currentPage < adapter.getCount())
            pager.setCurrentItem(chapter.currentPage, false);
        else
            pageShown(chapter, pager.getCurrentItem());
    }

    /**
     * Only shows a short message; the pager and the chapter stay as they are.
     */
    public void onPageLoadFailed() {
        Toast.makeText(this, R.string.page_load_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the place reached in the chapter.
        CatalogManager.getInstance().save();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes nothing when the chapter, its series or its source is missing, leaving only the
        // superclass's state in the Bundle.
        saveReaderState(chapter, outState);
    }

    @Override
    protected void onDestroy() {
        // Pending page loads are cancelled whatever the reason for destruction. Page bitmaps are
        // released only when the activity is finishing, so a configuration change keeps the pages
        // already loaded.
        if (adapter != null)
            adapter.cancelAll();
        if (isFinishing() && chapter != null)
            chapter.releasePageBitmaps();
        // Another reader instance may have registered itself meanwhile; that registration is left
        // in place.
        if (CatalogManager.getInstance().pagerActivity == this)
            CatalogManager.getInstance().pagerActivity = null;
        super.onDestroy();
    }

    /** Applies reader_orientation and fullscreen; both readers share this. */
    static void applyPreferences(AppCompatActivity activity) {
        // Any value other than "Landscape" gives portrait. getPreference must return a non-null
        // value for both keys, since equals is called on the result. The fullscreen flag is only
        // added here, never cleared.
        if (CatalogManager.getInstance().getPreference("reader_orientation").equals("Landscape"))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (CatalogManager.getInstance().getPreference("fullscreen").equals("true"))
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Keeps the chapter's place; the last page marks it, and maybe its series, read. */
    static void pageShown(Book chapter, int position) {
        // Nothing is recorded for a chapter that has no pages.
        if (chapter == null || chapter.getPages().isEmpty())
            return;
        chapter.currentPage = position;
        // Runs once per chapter: only the first arrival at the last index sets finished. Example:
        // with 12 pages, position 11 marks the chapter finished, sets series.read from
        // Utils.allRead and saves the catalog, while a later visit to page 11 only stores the
        // place.
        if (position == chapter.getPages().size() - 1 && !chapter.finished) {
            chapter.finished = true;
            if (chapter.series != null)
                chapter.series.read = Utils.allRead(chapter.series);
            CatalogManager.getInstance().save();
            // The series page beneath shows the read mark once the reader is left.
            if (CatalogManager.getInstance().mainActivity != null)
                CatalogManager.getInstance().mainActivity.refreshSeriesView();
        }
    }

    /** Writes the keys CatalogManager.restoreReaderState reads. */
    static void saveReaderState(Book chapter, Bundle outState) {
        if (chapter == null || chapter.series == null || chapter.series.source == null)
            return;
        // An index beyond the loaded pages, such as 0 before the page list arrives, falls back to
        // a new empty Page, so page_source and page_is_local then hold that Page's defaults.
        Page page = chapter.currentPage < chapter.getPages().size() ? chapter.getPages().get(chapter.currentPage) : new Page();
        outState.putString("page_source", page.source);
        outState.putInt("page_index", chapter.currentPage);
        outState.putBoolean("page_is_local", page.downloaded);
        // The series and the chapter are identified by the source's url field and by their
        // hashCode values.
        outState.putString("series_host", chapter.series.source.url);
        outState.putInt("series_hash", chapter.series.hashCode());
        outState.putInt("chapter_hash", chapter.hashCode());
        // The reader settings are copied as strings under their own preference keys.
        for (String key : new String[] { "fullscreen", "reader_orientation", "invert_page_color" })
            outState.putString(key, CatalogManager.getInstance().getPreference(key));
    }
}

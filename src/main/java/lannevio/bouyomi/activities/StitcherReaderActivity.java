/*
 * Shows CatalogManager's current chapter as a scrolling ListView of all its pages, and registers
 * itself with CatalogManager so scraper tasks can refresh it. It reuses the static helpers of
 * PagerReaderActivity: applyPreferences for orientation and fullscreen, pageShown to mark the
 * chapter finished, and saveReaderState for the Bundle. Scrolling stores the top visible page as
 * chapter.currentPage, and openChapter and refreshPages use that value to return to the same
 * place.
 */
package lannevio.bouyomi.activities;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import lannevio.bouyomi.Book;
import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.R;
import lannevio.bouyomi.adapter.PageStitcherAdapter;

/**
 * Shows CatalogManager's current chapter as one vertical list of pages.
 */
public class StitcherReaderActivity extends AppCompatActivity {
    public boolean pageLoadFailed = false;

    private ListView list;
    private PageStitcherAdapter adapter = null;
    private Book chapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CatalogManager.getInstance().stitcherActivity = this;

        setContentView(R.layout.activity_stitcher_reader);
        list = findViewById(R.id.reader_list);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                if (chapter == null || totalCount == 0)
                    return;
                // The last page counts as shown once it is on screen; the place is the top page.
                if (firstVisible + visibleCount >= totalCount)
                    PagerReaderActivity.pageShown(chapter, totalCount - 1);
                // pageShown also writes currentPage, so this line must come after it to keep the
                // top page, not the last page, as the place.
                chapter.currentPage = firstVisible;
            }
        });

        // Same choice as in the pager reader: a saved state whose current chapter has no series
        // goes to restoreReaderState, and anything else opens the current chapter.
        if (savedInstanceState != null && CatalogManager.getInstance().mCurrentChapter.series == null)
            CatalogManager.getInstance().restoreReaderState(savedInstanceState);
        else
            openChapter(CatalogManager.getInstance().mCurrentChapter);

        // After a restore, so the saved settings are the ones applied.
        PagerReaderActivity.applyPreferences(this);
        if (CatalogManager.getInstance().getPreference("invert_page_color").equals("true")) {
            // The same inversion PageAdapter gives each page, applied to the whole list.
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(new float[] {
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0 }));
            // A hardware layer with this paint recolours everything the list draws, including
            // pages added later.
            list.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
    }

    /**
     * The selection is set before any page-list request, so the later refreshPages can return to
     * the same place. Unlike the pager reader, pages already present need no refreshPages call,
     * because setSelection already scrolls to them.
     */
    public void openChapter(Book chapter) {
        this.chapter = chapter;
        pageLoadFailed = false;
        adapter = new PageStitcherAdapter(chapter.getPages());
        list.setAdapter(adapter);
        list.setSelection(chapter.currentPage);
        if (chapter.getPages().isEmpty())
            chapter.series.source.loadPageList(chapter);
    }

    public void refreshPages() {
        if (adapter == null)
            return;
        // The place is kept in a local before notifying, so setSelection uses the value from the
        // start of the refresh whatever onScroll writes meanwhile.
        int page = chapter.currentPage;
        adapter.notifyDataSetChanged();
        list.setSelection(page);
    }

    public void onPageLoadFailed() {
        Toast.makeText(this, R.string.page_load_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CatalogManager.getInstance().save();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PagerReaderActivity.saveReaderState(chapter, outState);
    }

    @Override
    protected void onDestroy() {
        // Same teardown as the pager reader; only its own stitcherActivity registration is
        // cleared.
        if (adapter != null)
            adapter.cancelAll();
        if (isFinishing() && chapter != null)
            chapter.releasePageBitmaps();
        if (CatalogManager.getInstance().stitcherActivity == this)
            CatalogManager.getInstance().stitcherActivity = null;
        super.onDestroy();
    }
}

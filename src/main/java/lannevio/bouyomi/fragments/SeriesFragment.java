/*
 * Shows the current series: cover, title, summary and chapter list, with progress bars for parts
 * not yet loaded and a notice when the series is unavailable. refreshState reads
 * CatalogManager.currentSeries and seriesAvailable each time and redraws. It keeps the last shown
 * series in a field, so the chapter adapter is rebuilt only when the series object changes or
 * chapters appear after an empty list. Tapping a chapter, when the series is available, records it
 * and its series as current and opens the reader named by the reader_type preference.
 */
package lannevio.bouyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lannevio.bouyomi.Book;
import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.R;
import lannevio.bouyomi.Series;
import lannevio.bouyomi.activities.PagerReaderActivity;
import lannevio.bouyomi.activities.StitcherReaderActivity;
import lannevio.bouyomi.adapter.ChapterAdapter;

public class SeriesFragment extends Fragment {

    private View rootView = null;
    private ChapterAdapter chapterAdapter = null;
    /**
     * Starts as a fresh Series that is never CatalogManager's current series, so the first refresh
     * with a current series counts as a change and builds the adapter.
     */
    private Series series = new Series();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_series, container, false);
            ListView list = rootView.findViewById(R.id.series_chapter_list);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks do nothing while the site withholds the series.
                    if (CatalogManager.getInstance().seriesAvailable) {
                        // chapterAdapter is set to null while the chapter list is empty, and the
                        // list is hidden in that case.
                        Book chapter = chapterAdapter.getItem(position);
                        if (chapter != null) {
                            CatalogManager.getInstance().currentSeries = chapter.series;
                            CatalogManager.getInstance().mCurrentChapter = chapter;
                            // If reader_type is neither "Pager" nor "Stitcher", no reader starts
                            // but the current series and chapter are still updated.
                            if (CatalogManager.getInstance().getPreference("reader_type").equals("Pager")) {
                                startActivity(new Intent(CatalogManager.getInstance().mainActivity.getApplicationContext(), PagerReaderActivity.class));
                            } else if (CatalogManager.getInstance().getPreference("reader_type").equals("Stitcher")) {
                                startActivity(new Intent(CatalogManager.getInstance().mainActivity.getApplicationContext(), StitcherReaderActivity.class));
                            }
                            // currentSeries now comes from the chapter's series, which can differ
                            // from the shown series and rebuild the adapter.
                            refreshState();
                        }
                    }
                }
            });
        }
        // Runs on every onCreateView, so a reused cached view picks up a newly chosen series.
        refreshState();

        return rootView;
    }

    public void refreshState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        // mainActivity is needed by the menu calls below; without a current series there is
        // nothing to show, so the old content stays.
        if (rootView == null || CatalogManager.getInstance().mainActivity == null || CatalogManager.getInstance().currentSeries == null) {
            return;
        }
        // A different series needs a fresh chapter adapter
        boolean seriesChanged = series != CatalogManager.getInstance().currentSeries;
        series = CatalogManager.getInstance().currentSeries;
        if (CatalogManager.getInstance().seriesAvailable) {
            rootView.findViewById(R.id.series_unavailable).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.series_unavailable).setVisibility(View.VISIBLE);
            // Coming from the random screen sets a menu without the add action, coming from search
            // clears the menu, and any other origin leaves the menu unchanged.
            if (CatalogManager.getInstance().mainActivity.previousNavId == R.id.nav_random) {
                CatalogManager.getInstance().mainActivity.setMenuResource(R.menu.series_random_without_add);
            } else if (CatalogManager.getInstance().mainActivity.previousNavId == R.id.nav_search) {
                CatalogManager.getInstance().mainActivity.clearMenu();
            }
        }

        if (series.getCover() != null) {
            ((ImageView)rootView.findViewById(R.id.series_cover)).setImageBitmap(series.getCover());
            rootView.findViewById(R.id.series_cover_space).setVisibility(View.VISIBLE);
        } else {
            ((ImageView)rootView.findViewById(R.id.series_cover)).setImageResource(0);
            rootView.findViewById(R.id.series_cover_space).setVisibility(View.GONE);
        }
        ((TextView)rootView.findViewById(R.id.series_title)).setText(series.title);
        // A null summary is treated as still loading and keeps the progress bar up; any non-null
        // text, even empty, counts as loaded.
        if (series.summary != null) {
            ((TextView)rootView.findViewById(R.id.series_summary)).setText(series.summary);
            rootView.findViewById(R.id.series_summary_progress_bar).setVisibility(View.GONE);
            rootView.findViewById(R.id.series_summary_scrollview).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.series_summary_progress_bar).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.series_summary_scrollview).setVisibility(View.GONE);
        }

        // An empty chapter list is treated as still loading; dropping the adapter makes the next
        // non-empty refresh build a new one even for the same series.
        if (series.getChapters().isEmpty()) {
            rootView.findViewById(R.id.series_chapter_list_progress_bar).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.series_chapter_list).setVisibility(View.GONE);
            chapterAdapter = null;
        } else {
            rootView.findViewById(R.id.series_chapter_list_progress_bar).setVisibility(View.GONE);
            rootView.findViewById(R.id.series_chapter_list).setVisibility(View.VISIBLE);
            // Example: the first refresh with chapters builds an adapter; a later refresh for the
            // same series object only notifies it, while switching to another series rebuilds it.
            if (chapterAdapter == null || seriesChanged) {
                chapterAdapter = new ChapterAdapter(series.getChapters(), false);
                ((ListView)rootView.findViewById(R.id.series_chapter_list)).setAdapter(chapterAdapter);
            } else {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Lists recent chapter updates and opens a tapped chapter in the reader chosen by the reader_type
 * preference. onCreateView inflates and binds the list once, then asks CatalogManager to sort its
 * recent chapters before refreshing. refreshState prunes that list before notifying the adapter,
 * and does both only on the main thread once the view exists. A tap sets currentSeries and
 * mCurrentChapter from the chapter before starting the reader.
 */
package lannevio.bouyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import lannevio.bouyomi.Book;
import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.R;
import lannevio.bouyomi.activities.PagerReaderActivity;
import lannevio.bouyomi.activities.StitcherReaderActivity;
import lannevio.bouyomi.adapter.UpdateAdapter;

public class UpdatesFragment extends Fragment {

    private View rootView = null;
    /**
     * Built once with the fragment and kept for every later view creation.
     */
    private UpdateAdapter updatesAdapter = new UpdateAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_updates, container, false);
            ListView updatesList = rootView.findViewById(R.id.updates_list);
            updatesList.setAdapter(updatesAdapter);
            updatesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Unlike the series view, clicks here are not gated on seriesAvailable.
                    Book chapter = updatesAdapter.getItem(position);
                    // A null item is ignored, so nothing is changed or started.
                    if (chapter != null) {
                        CatalogManager.getInstance().currentSeries = chapter.series;
                        CatalogManager.getInstance().mCurrentChapter = chapter;
                        // getPreference's result is compared with equals, so it must not be null;
                        // a value other than "Pager" or "Stitcher" updates the current chapter but
                        // starts no reader.
                        if (CatalogManager.getInstance().getPreference("reader_type").equals("Pager")) {
                            startActivity(new Intent(CatalogManager.getInstance().mainActivity.getApplicationContext(), PagerReaderActivity.class));
                        } else if (CatalogManager.getInstance().getPreference("reader_type").equals("Stitcher")) {
                            startActivity(new Intent(CatalogManager.getInstance().mainActivity.getApplicationContext(), StitcherReaderActivity.class));
                        }
                    }
                }
            });
        }
        // Sorting runs on every onCreateView, including when the cached view is reused, and before
        // refreshState so the redraw sees the sorted order.
        CatalogManager.getInstance().sortRecentChapters();
        refreshState();
        return rootView;
    }

    public void refreshState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if (rootView != null) {
            // Pruning comes before notifyDataSetChanged so the adapter redraws from the already
            // pruned list.
            CatalogManager.getInstance().pruneRecentChapters();
            updatesAdapter.notifyDataSetChanged();
        }
    }
}

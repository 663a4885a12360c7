/*
 * Lists the series in the library and opens one when it is tapped. The view is inflated and wired
 * once and cached in rootView. A tap stores the chosen series in CatalogManager.currentSeries and
 * then asks MainActivity to navigate to the series destination. refreshState chooses between a
 * loading message, an empty message or neither from CatalogManager's mLoadingCatalog flag and
 * mSeries list, then redraws the list; it returns at once off the main thread.
 */
package lannevio.bouyomi.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.R;
import lannevio.bouyomi.Series;
import lannevio.bouyomi.activities.MainActivity;
import lannevio.bouyomi.adapter.SeriesAdapter;

public class LibraryFragment extends Fragment {

    private View rootView = null;
    /**
     * Built once with the fragment and reused for every later view creation and refresh.
     */
    private SeriesAdapter libraryAdapter = new SeriesAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_library, container, false);
            ListView libraryList = rootView.findViewById(R.id.library_list);
            libraryList.setAdapter(libraryAdapter);
            libraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The bounds and null checks make a click on a position the adapter no longer
                    // covers do nothing.
                    if (position < libraryAdapter.getCount() && libraryAdapter.getItem(position) != null) {
                        CatalogManager.getInstance().currentSeries = libraryAdapter.getItem(position);
                        // getActivity() is null while the fragment is detached; the selection is
                        // then still stored but no navigation happens. The cast requires the host
                        // to be a MainActivity.
                        if (getActivity() != null) {
                            ((MainActivity)getActivity()).navigateTo(R.id.nav_series);
                        }
                    }
                }
            });
        }
        // Runs on every onCreateView, including when the cached view is returned, so messages
        // match the current catalog state.
        refreshState();
        return rootView;
    }

    public void refreshState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if (rootView != null) {
            // Loading wins over empty: while loading, the empty message stays hidden even if
            // mSeries is empty. INVISIBLE keeps each message's layout space.
            if (CatalogManager.getInstance().mLoadingCatalog) {
                rootView.findViewById(R.id.library_loading_message).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.library_empty_message).setVisibility(View.INVISIBLE);
            } else if (CatalogManager.getInstance().mSeries.isEmpty()) {
                rootView.findViewById(R.id.library_loading_message).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.library_empty_message).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.library_loading_message).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.library_empty_message).setVisibility(View.INVISIBLE);
            }
            // Runs after the message update in all three branches.
            libraryAdapter.notifyDataSetChanged();
        }
    }
}

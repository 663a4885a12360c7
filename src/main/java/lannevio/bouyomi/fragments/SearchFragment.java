/*
 * Lets the user run a search on a chosen scraper and open one of the results. On first creation it
 * clears CatalogManager's shared pendingSeries list and binds an ArrayAdapter straight to it, so
 * entries placed in that list appear once refreshState notifies the adapter. Submitting a query
 * clears the list, marks the search unfinished, cancels the scraper's pending work and starts a
 * new search. The spinner picks which scraper is used, starting from CatalogManager's current one.
 * Tapping a result stores it as currentSeries, navigates to the series screen and asks the scraper
 * to load that series' details.
 */
package lannevio.bouyomi.fragments;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.R;
import lannevio.bouyomi.Scraper;
import lannevio.bouyomi.Series;
import lannevio.bouyomi.activities.MainActivity;

public class SearchFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private View rootView = null;
    /**
     * Null until the view is first created; refreshState checks for this.
     */
    private ArrayAdapter<Series> resultAdapter = null;
    /**
     * Set from getCurrentScraper when the view is created and replaced in onItemSelected.
     */
    private Scraper scraper = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
            SearchView searchBar = rootView.findViewById(R.id.search);
            Spinner scraperSpinner = rootView.findViewById(R.id.search_scraper_spinner);
            ListView resultList = rootView.findViewById(R.id.search_list);

            // Clearing before binding makes the result list start empty instead of showing series
            // left from an earlier search.
            CatalogManager.getInstance().pendingSeries.clear();
            // Needs CatalogManager.mainActivity to be set when the view is first created, since
            // its application context is read here.
            resultAdapter = new ArrayAdapter<Series>(CatalogManager.getInstance().mainActivity.getApplicationContext(),
                    R.layout.list_item_text, CatalogManager.getInstance().pendingSeries);
            resultList.setAdapter(resultAdapter);
            resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A detached fragment ignores the click, so no series is stored.
                    if (getActivity() == null) {
                        return;
                    }
                    if (position < resultAdapter.getCount() && resultAdapter.getItem(position) != null) {
                        CatalogManager.getInstance().currentSeries = resultAdapter.getItem(position);
                        ((MainActivity)getActivity()).navigateTo(R.id.nav_series);
                        if (scraper != null) {
                            scraper.loadDetails(resultAdapter.getItem(position));
                        }
                    }
                }
            });

            searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Marking the search unfinished keeps refreshState showing the progress bar
                    // until searchFinished is set again.
                    CatalogManager.getInstance().pendingSeries.clear();
                    CatalogManager.getInstance().searchFinished = false;
                    rootView.findViewById(R.id.search_progress_bar).setVisibility(View.VISIBLE);
                    scraper.cancelAll();
                    scraper.search(query);
                    // Returning false lets the SearchView also carry out its default handling of
                    // the submit.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

            scraperSpinner.setOnItemSelectedListener(this);
            // Must be set before the loop below reads scraper.url.
            scraper = CatalogManager.getInstance().getCurrentScraper();
            // Preselect the spinner entry matching the current scraper
            TypedArray scrapers = CatalogManager.getInstance().mainActivity.getResources().obtainTypedArray(R.array.scraper_list);
            for (int i = 0; i < scrapers.length(); i++) {
                // Each scraper_list entry is compared with the current scraper's url; if none
                // match, the spinner keeps its default selection. With the listener already
                // attached, a selection change can replace scraper through onItemSelected.
                if (scrapers.getString(i).equals(scraper.url)) {
                    scraperSpinner.setSelection(i);
                    break;
                }
            }
            // Releases the TypedArray, so it must come after the last getString.
            scrapers.recycle();
        }
        // Unlike the other fragments, refreshState is not called here, so the progress bar keeps
        // its layout state until the first refresh.
        return rootView;
    }

    public void refreshState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if (rootView != null) {
            // Progress bar follows searchFinished on each refresh: GONE once finished, VISIBLE
            // while a search runs.
            if (CatalogManager.getInstance().searchFinished) {
                rootView.findViewById(R.id.search_progress_bar).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.search_progress_bar).setVisibility(View.VISIBLE);
            }
            if (resultAdapter != null) {
                resultAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner's entries are strings, the same ones matched against scraper.url above, and
        // the selected one is looked up with getScraper.
        scraper = CatalogManager.getInstance().getScraper((String)parent.getItemAtPosition(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

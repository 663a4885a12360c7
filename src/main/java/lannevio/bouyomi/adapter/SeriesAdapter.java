/*
 * Fills one list row per series, reading each series by position from CatalogManager's mSeries. A
 * row shows the cover when there is one, the title, the source URL, and the read and downloaded
 * icons.
 */
package lannevio.bouyomi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.R;
import lannevio.bouyomi.Series;

/**
 * Rows are backed directly by the shared mSeries, so its changes show once the adapter is
 * notified.
 */
public class SeriesAdapter extends ArrayAdapter<Series> {
    public SeriesAdapter() {
        // The context comes from CatalogManager's mainActivity, which must be set before this
        // adapter is created.
        super(CatalogManager.getInstance().mainActivity.getApplicationContext(),
                R.layout.list_item_series, CatalogManager.getInstance().mSeries);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(CatalogManager.getInstance().mainActivity
                    .getApplicationContext()).inflate(R.layout.list_item_series, parent, false);

        // A position past the end of mSeries returns the row unfilled instead of throwing.
        if (position >= CatalogManager.getInstance().mSeries.size())
            return view;

        Series series = CatalogManager.getInstance().mSeries.get(position);

        ImageView coverImage = view.findViewById(R.id.series_item_cover);
        ImageView readIcon = view.findViewById(R.id.series_item_read_icon);
        ImageView localIcon = view.findViewById(R.id.series_item_local_icon);
        TextView seriesTitle = view.findViewById(R.id.series_item_title);
        TextView scraper = view.findViewById(R.id.series_item_scraper);

        // Every widget is set on each call, so a recycled row shows nothing from its previous
        // series.
        if (series.getCover() == null) {
            coverImage.setVisibility(View.GONE);
        } else {
            coverImage.setVisibility(View.VISIBLE);
            coverImage.setImageBitmap(series.getCover());
        }

        seriesTitle.setText(series.title);
        // The second text line shows the source's URL rather than a name.
        scraper.setText(series.source.url);

        // The read icon marks read and the local icon marks downloaded.
        if (!series.read) {
            readIcon.setVisibility(View.GONE);
        } else {
            readIcon.setVisibility(View.VISIBLE);
        }

        if (!series.downloaded) {
            localIcon.setVisibility(View.GONE);
        } else {
            localIcon.setVisibility(View.VISIBLE);
        }

        return view;
    }
}

/*
 * Fills list rows for CatalogManager's recentChapters, showing each chapter's series cover and
 * title, the chapter title and the update day.
 */
package lannevio.bouyomi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import lannevio.bouyomi.Book;
import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.R;

public class UpdateAdapter extends ArrayAdapter<Book> {
    public UpdateAdapter() {
        // The same recentChapters list is the ArrayAdapter's data and the list getView reads, and
        // mainActivity must be set before construction.
        super(CatalogManager.getInstance().mainActivity.getApplicationContext(),
                R.layout.list_item_update, CatalogManager.getInstance().recentChapters);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(CatalogManager.getInstance().mainActivity
                    .getApplicationContext()).inflate(R.layout.list_item_update, parent, false);

        // A position past the end of the list returns the row unfilled.
        if (position >= CatalogManager.getInstance().recentChapters.size())
            return view;

        Book chapter = CatalogManager.getInstance().recentChapters.get(position);

        // Unlike in ChapterAdapter, chapter.series is used below without a null check; a null
        // cover just leaves the image blank.
        ImageView cover = view.findViewById(R.id.update_item_cover);
        TextView seriesTitle = view.findViewById(R.id.update_item_series_title);
        TextView chapterTitle = view.findViewById(R.id.update_item_chapter_title);
        // The EEEE pattern gives only the full weekday name in the default locale, so updates a
        // week apart read the same.
        TextView date = view.findViewById(R.id.update_item_date);

        //ITEM COVER
        cover.setImageBitmap(chapter.series.getCover());

        //SERIES TITLE
        seriesTitle.setText(chapter.series.title);

        //CHAPTER TITLE
        chapterTitle.setText(chapter.title);

        //DATE
        date.setText(new SimpleDateFormat("EEEE", Locale.getDefault()).format(chapter.updated));

        return view;
    }
}

/*
 * Fills list rows for a list of Book chapters. Each row shows the chapter's title with read and
 * downloaded icons. Only when showSeries is true does it also show the series cover, the series
 * title and a bar of downloaded pages. The list given to the constructor is both the
 * ArrayAdapter's data and the list getView reads, so both see the same changes. Every optional
 * widget is shown or hidden on each call, so a recycled row can be reused for any chapter.
 */
package lannevio.bouyomi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import lannevio.bouyomi.Book;
import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.R;

public class ChapterAdapter extends ArrayAdapter<Book> {
    private boolean showSeries;
    private List<Book> chapters;

    public ChapterAdapter(List<Book> chapters, boolean showSeries) {
        // The context comes from CatalogManager's mainActivity, so that activity must be set
        // before any ChapterAdapter is built.
        super(CatalogManager.getInstance().mainActivity.getApplicationContext(),
                R.layout.list_item_chapter, chapters);

        this.chapters = chapters;
        this.showSeries = showSeries;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled: a non-null view is reused as it is, and every widget below is
        // overwritten.
        if (view == null)
            view = LayoutInflater.from(CatalogManager.getInstance().mainActivity
                    .getApplicationContext()).inflate(R.layout.list_item_chapter, parent, false);

        // A position past the end of the list returns the row as inflated or as last recycled,
        // without filling it.
        if (chapters == null || position >= chapters.size())
            return view;

        Book chapter = chapters.get(position);

        ImageView coverImage = view.findViewById(R.id.chapter_item_cover);
        ImageView readIcon = view.findViewById(R.id.chapter_item_read_icon);
        ImageView localIcon = view.findViewById(R.id.chapter_item_local_icon);
        TextView seriesTitle = view.findViewById(R.id.chapter_item_series_title);
        TextView chapterTitle = view.findViewById(R.id.chapter_item_chapter_title);
        ProgressBar progressBar = view.findViewById(R.id.chapter_item_progress_bar);

        //ITEM COVER
        if (!showSeries || chapter.series == null || chapter.series.getCover() == null) {
            // A chapter whose series has no cover bitmap yet still gets its series title below,
            // just no image.
            coverImage.setVisibility(View.GONE);
        } else {
            coverImage.setImageBitmap(chapter.series.getCover());
            coverImage.setVisibility(View.VISIBLE);
        }

        //SERIES TITLE
        if (!showSeries || chapter.series == null) {
            seriesTitle.setVisibility(View.GONE);
        } else {
            seriesTitle.setText(chapter.series.title);
            seriesTitle.setVisibility(View.VISIBLE);
        }

        //CHAPTER TITLE
        chapterTitle.setText(chapter.title);

        //READ ICON
        if (!chapter.finished) {
            // The read icon follows finished and the local icon below follows downloaded. Both are
            // set either way so a recycled row carries nothing over.
            readIcon.setVisibility(View.GONE);
        } else {
            readIcon.setVisibility(View.VISIBLE);
        }

        //LOCAL ICON
        if (!chapter.downloaded) {
            localIcon.setVisibility(View.GONE);
        } else {
            localIcon.setVisibility(View.VISIBLE);
        }

        //PERCENT READ
        if (!showSeries || chapter.getPages().isEmpty() || chapter.downloadedPages == 0) {
            // The bar appears only for chapters with at least one listed page and at least one
            // downloaded page, so a bar stuck at zero is never shown.
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // Progress is downloadedPages as a percent of the getPages() size; 30 and 60 give 50. The
            // checks above keep the divisor and the numerator above zero.
            progressBar.setProgress((int) ((chapter.downloadedPages * 100f) / chapter.getPages().size()));
        }

        return view;
    }
}

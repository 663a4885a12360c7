package lannevio.bouyomi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import lannevio.bouyomi.Utils.Logger;

/**
 * A series with its chapter list and cover. Its identity comes from the scraper URL and the title.
 */
public class Series {
    private List<Book> chapters = new LinkedList<>();
    private Bitmap cover = null;

    public String title = "";
    public String summary = null;
    public String url = "";
    public Scraper source = null;

    public boolean read = false;

    public boolean downloaded = false;

    /*
    Purpose: Recycle the cached cover bitmap and drop the reference to it
    Receives: Nothing
    Returns: Nothing
     */
    void recycleCover () {
        if (cover != null) {
            cover.recycle();
            cover = null;
        }
    }

    /*
    Purpose: Assign the cached cover image to the Series
    Receives: A bitmap of the cover
    Returns: Nothing
     */
    public void setCover (Bitmap image) {
        cover = image;
    }

    /*
    Purpose: Add a chapter to the series chapter list
    Receives: The Book representing the chapter being added
    Returns: Nothing
     */
    public void addChapter (Book chapter) {
        // Return if the specified chapter is null or if it is already in the chapters list
        if (chapter == null || chapters.contains(chapter)) {
            return;
        }

        chapters.add(chapter);

        // Since a chapter has been added, the flag marking all chapters as downloaded should be cleared
        if (!chapter.downloaded) {
            downloaded = false;
        }

        // Since a chapter has been added, the flag marking all chapters as read should be cleared
        if (!chapter.finished) {
            read = false;
        }
    }

    public List<Book> getChapters () {
        return chapters;
    }

    /*
    Purpose: Attempt to load the cached cover image from disk
    Receives: Nothing
    Returns: A Bitmap object of the cover image, if this can be loaded
     */
    public Bitmap getCover () {
        String path;

        // If a cached Bitmap of the cover image is available, return it immediately
        if (cover != null) {
            return cover;
        }

        if (source == null) {
            return null;
        }

        // The cover is always read from the PNG path built by the downloader.
        path = CatalogManager.getInstance().downloader.seriesCoverPath(this);
        File file = new File(path);

        if (file.exists()) {
            try {
                cover = BitmapFactory.decodeFile(path);
                return cover;
            } catch (IllegalArgumentException err) {
                Logger.error("Series", "Could not load cover at \"" + path + "\"");
            }
        }

        // Return null as the cover image could not be loaded
        return null;
    }

    public void sortChapters () {
        // The sort uses Book's natural order, and the reversal leaves the chapters in descending
        // order.
        Collections.sort(chapters);

        // Reverse the sorted order
        Collections.reverse(chapters);
    }

    @Override
    public boolean equals (Object object) {
        if (!(object instanceof Series)) {
            return false;
        }

        // Two series are equal when their scraper URLs and titles match.
        Series other = (Series) object;
        return Objects.equals(source == null ? null : source.url, other.source == null ? null : other.source.url)
                && Objects.equals(title, other.title);
    }

    @Override
    public int hashCode () {
        // Any series without a scraper or title hashes to 0. The product may overflow, and it wraps
        // around within int.
        return source == null || title == null ? 0 : source.url.hashCode() * title.hashCode();
    }

    @Override
    public String toString () {
        return title;
    }
}

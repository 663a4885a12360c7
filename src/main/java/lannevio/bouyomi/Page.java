package lannevio.bouyomi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import lannevio.bouyomi.Utils.Logger;

/**
 * One page image. It is cached in memory, stored on disk once downloaded, and read back from disk
 * when needed.
 */
public class Page {
    private Bitmap bitmap = null;

    public Series series = null;
    public Book chapter = null;
    public String source = null;
    public int index = 0;

    public boolean downloaded = false;

    /*
    Purpose: Recycle the cached bitmap and drop the reference to it
    Receives: Nothing
    Returns: Nothing
     */
    void releaseBitmap () {
        if (bitmap != null) {
            // A recycled bitmap can no longer be drawn, so references obtained earlier from
            // getCachedBitmap must not be used afterwards.
            bitmap.recycle();
            bitmap = null;
        }
    }

    /*
    Purpose: Assign the cached page image to the page
    Receives: A bitmap of the page
    Returns: Nothing
     */
    public void setBitmap (Bitmap image) {
        bitmap = image;
    }

    /*
    Purpose: Attempt to load the cached page image from disk
    Receives: Nothing
    Returns: A Bitmap object of the page image, if this can be loaded
     */
    public Bitmap loadBitmap () {
        String path;

        // If a cached Bitmap of the page is available, return it immediately
        if (bitmap != null) {
            return bitmap;
        }

        if (downloaded) {
            try {
                bitmap = BitmapFactory.decodeFile(source);

                if (bitmap == null) {
                    Logger.warn("Page", "Failed to load page at source \"" + source + "\"");

                    // An undecodable file is deleted and the page reset to not downloaded, so the
                    // next attempt fetches it again.
                    if (!new File(source).delete()) {
                        Logger.error("Page", "Failed to delete erroneous page image \"" + source + "\"");
                    }

                    source = null;
                    downloaded = false;

                    return null;
                }

                return bitmap;
            } catch (Exception err) {
                Logger.error("Page", "Could not load local page at \"" + source + "\"", err);
            }
        }

        // Also reached when decoding source threw, in which case the expected path is tried.
        path = CatalogManager.getInstance().downloader.pageFilePath(this);
        File file = new File(path);

        if (file.exists()) {
            try {
                bitmap = BitmapFactory.decodeFile(path);

                if (bitmap == null) {
                    Logger.warn("Page", "Failed to load would-be source \"" + path + "\"");

                    if (!file.delete()) {
                        Logger.error("Page", "Failed to delete erroneous would-be page image \""
                                + path + "\" - this will likely cause an infinite loop");
                    }

                    return null;
                }

                // bitmap is set before this call, so savePage's own loadBitmap calls return it
                // without coming back here.
                CatalogManager.getInstance().downloader.savePage(this);

                return bitmap;
            } catch (Exception err) {
                Logger.warn("Page", "A file exists at the expected location for page index "
                        + index + "of chapter \"" + chapter.title + "\" but it could be not loaded", err);
            }
        }

        // Return null as no page image could be loaded
        return null;
    }

    /*
    Purpose: Return a non-null bitmap if the page is already loaded in memory
    Receives: Nothing
    Returns: The bitmap associated with this page if it is loaded
     */
    public Bitmap getCachedBitmap () {
        return bitmap;
    }

    @Override
    public boolean equals (Object object) {
        if (!(object instanceof Page)) {
            return false;
        }

        // Pages are equal when they share index and the very same chapter object. List.contains
        // and indexOf in the downloader rely on this.
        return index == ((Page)object).index && chapter == ((Page)object).chapter;
    }
}

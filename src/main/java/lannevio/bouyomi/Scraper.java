/*
 * Base class for site scrapers, with static helpers that fetch an image or a text page over HTTP
 * and a shared list of tasks that can be cancelled together. Both helpers catch every exception
 * and return an empty result instead, so callers only need to check for null or an empty list.
 * PageDownloader calls loadPageList before starting a chapter task and fetchPage before starting a
 * page task. Those tasks then poll the chapter or page for up to 7.5 seconds and call cancelAll
 * when they see they were cancelled.
 */
package lannevio.bouyomi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import lannevio.bouyomi.Utils.Logger;

public abstract class Scraper {
    /**
     * Static, so a single list is shared by every Scraper instance and subclass, and cancelAll on
     * any one of them empties it for all.
     */
    protected static List<AsyncTask> tasks = new LinkedList<>();
    public boolean randomSupported = false;
    public String url = "";

    /*
    Purpose: Download an image from the web as a bitmap, scaled down to the maximum image size
    Receives: The URL of the image to download
    Returns: The downloaded bitmap, if successful
     */
    public static Bitmap downloadImage (String URL) {
        InputStream input = null;
        Bitmap bitmap = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(URL);

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            // A non-200 status is thrown so the catch below handles it, and the method returns
            // null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Received HTTP response code " + connection.getResponseCode());
            }

            input = connection.getInputStream();
            // decodeStream gives null when the body is not a decodable image, and the scaling step
            // is then skipped.
            bitmap = BitmapFactory.decodeStream(input);

            if (bitmap != null) {
                int maximum = Utils.queryMaxTextureSize();

                // The longer side is set to maximum and the other keeps the aspect ratio: with a
                // maximum of 4096, 8000x2000 gives ratio 4.0 and 4096x1024, while 1000x5000 gives
                // ratio 0.2 and 819x4096.
                if (bitmap.getWidth() > maximum || bitmap.getHeight() > maximum) {
                    float ratio = (float)bitmap.getWidth() / bitmap.getHeight();

                    if (bitmap.getWidth() >= bitmap.getHeight()) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, maximum, (int) (maximum / ratio), true);
                    } else {
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (maximum * ratio), maximum, true);
                    }
                }
            }
        } catch (Exception err) {
            // Interrupted reads and malformed URLs return null without logging; any other failure
            // is logged.
            if (!(err instanceof InterruptedIOException) && !(err instanceof MalformedURLException)) {
                Logger.error("Scraper", "downloadImage exception", err);
            }
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException err) {
                Logger.error("Scraper", "Stream I/O error (downloadImage)", err);
            }
            // Also closes an error response's body and releases the socket.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return bitmap;
    }

    /*
    Purpose: Download the source of a web page represented by the URL argument
    Receives: The URL of the page to download
    Returns: The lines of the downloaded page, if successful
     */
    public static List<String> downloadPage (String URL) {
        List<String> results = new LinkedList<>();
        InputStream stream = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(URL);

            connection = (HttpURLConnection) url.openConnection();
            // Any exception from here on is caught below, and the method returns whatever lines
            // were already read, which is an empty list if none were.
            stream = new BufferedInputStream(connection.getInputStream());

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Received HTTP response code " + connection.getResponseCode());
            }

            // InputStreamReader decodes with the platform default charset.
            BufferedReader input = new BufferedReader(new InputStreamReader(stream));

            String temp;
            while ((temp = input.readLine()) != null) {
                results.add(temp);
            }
        } catch (Exception err) {
            if (!(err instanceof InterruptedIOException) && !(err instanceof UnknownHostException) &&
                    !(err instanceof MalformedURLException)) {
                Logger.error("Scraper", "downloadPage exception", err);
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException err) {
                Logger.error("Scraper", "Stream I/O error (downloadPage)", err);
            }
            // Also closes an error response's body and releases the socket.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return results;
    }

    /*
    Purpose: Cancel all tasks in the shared task list
    Receives: Nothing
    Returns: Nothing
     */
    public void cancelAll () {
        synchronized (this) {
            for (AsyncTask task : tasks) {
                // With true, a running task's thread may be interrupted as well as having its
                // result discarded.
                task.cancel(true);
            }

            tasks.clear();
        }
    }

    /**
     * PageDownloader's chapter task waits for the chapter's pages to appear after loadPageList,
     * and its page task waits for a loadable bitmap after fetchPage.
     */
    public abstract void checkForUpdates (Series series);
    public abstract void loadDetails (Series series);
    public abstract void loadPageList (Book chapter);
    public abstract void fetchPage (Page page);
    public abstract void loadRandom ();
    public abstract void search (String query);
}

package lannevio.bouyomi;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lannevio.bouyomi.Utils.Logger;

/**
 * Downloads chapters and pages through AsyncTasks, keeping at most 13 running. The failure counts
 * and task maps are static and shared by every instance. Task results always come back through
 * CatalogManager's downloader, so this instance should be that one.
 */
public class PageDownloader {
    private static Map<Book, Integer> chapterFailures = new HashMap<>();
    private static Map<Page, Integer> pageFailures = new HashMap<>();
    /**
     * Maps a running task back to its item when its result arrives. An entry removed by stop()
     * makes any later result for that task a no-op.
     */
    private static Map<AsyncTask, Book> chapterTasks = new HashMap<>();
    private static Map<AsyncTask, Page> pageTasks = new HashMap<>();

    private boolean running = false;
    private int activeTasks = 0;
    private Deque<Book> chapterQueue = new LinkedList<>();
    private Deque<Page> pageQueue = new LinkedList<>();

    public boolean failed = false;

    /*
    Purpose: Process results as delivered from asynchronous download tasks
    Receives: A page/chapter download task object; an event indicating whether the task succeeded or failed
    Returns: Nothing
     */
    private void handleTaskResult (AsyncTask task, TaskEvent event) {
        // Decremented before any early return, so every result that arrives is counted off.
        activeTasks--;

        // After stop(), results are dropped, because stop() has already requeued their items.
        if (task == null || !running) {
            return;
        }

        Book chapter = null;
        Page page = null;

        switch (event) {
            case CHAPTER_SUCCESS:
                chapter = chapterTasks.remove(task);
                if (chapter == null) {
                    break;
                }

                // Clear any failures for this chapter so that any future downloads of it are not given fewer attempts
                chapterFailures.remove(chapter);

                // Add pages from the newly-downloaded chapter to the page download queue
                pageQueue.addAll(chapter.getPages());

                // Refills to as many as 13 running tasks, since the check runs before each start.
                // With 12 active, one more starts and the loop ends at 13. Each processQueue call
                // starts at most one task.
                while (activeTasks <= 12 && (!chapterQueue.isEmpty() || !pageQueue.isEmpty())) {
                    processQueue();
                }

                // Do not process queue below
                return;

            case CHAPTER_FAILURE:
                chapter = chapterTasks.remove(task);
                if (chapter == null) {
                    break;
                }

                // Add or increment entry in the failures table
                if (!chapterFailures.containsKey(chapter)) {
                    chapterFailures.put(chapter, 0);
                }

                // The entry starts at 0, so the first failure records 1.
                chapterFailures.put(chapter, chapterFailures.get(chapter) + 1);

                Logger.warn("Downloader", "Download task for chapter \"" + chapter.title + "\" failed "
                        + chapterFailures.get(chapter) + " time(s)");

                // On the third failure the chapter is dropped and not requeued, while other items
                // keep downloading. On the first and second failures it goes to the front of the
                // chapter queue, but queued pages still run before it.
                if (chapterFailures.get(chapter) == 3) {
                    failed = true;

                    if (CatalogManager.getInstance().mainActivity != null) {
                        CatalogManager.getInstance().mainActivity.updateDownloadStatus();
                    }
                } else {
                    // Requeue failed chapter for another attempt
                    chapterQueue.addFirst(chapter);
                }
                break;

            case PAGE_SUCCESS:
                page = pageTasks.remove(task);
                if (page == null) {
                    break;
                }

                // Clear any failures for this page so that any future downloads of it are not given fewer attempts
                pageFailures.remove(page);

                // downloaded is set by savePage once every page of the chapter is saved. PageTask
                // calls savePage in the background, so the flag is already set before this result
                // arrives.
                if (page.chapter.downloaded) {
                    // Refresh the current series if it is also the page's series
                    if (CatalogManager.getInstance().currentSeries == page.series &&
                            CatalogManager.getInstance().mainActivity != null) {
                        CatalogManager.getInstance().mainActivity.refreshSeriesView();
                    }

                    // Remove the page's chapter from the queue, as it has all been downloaded
                    CatalogManager.getInstance().queuedChapters.remove(page.chapter);

                    // If the whole series has been downloaded, notify the activity
                    if (page.series.downloaded && CatalogManager.getInstance().mainActivity != null) {
                        CatalogManager.getInstance().mainActivity.refreshLibrary();
                    }
                }

                // running is cleared here only while an activity is attached. stop() then returns
                // early from processQueue below, so the catalog write that keeps the emptied queue
                // is requested here.
                if (CatalogManager.getInstance().mainActivity != null) {
                    if (chapterQueue.isEmpty() && pageQueue.isEmpty() && activeTasks == 0) {
                        running = false;
                        CatalogManager.getInstance().requestCatalogWrite();
                    }
                    CatalogManager.getInstance().mainActivity.updateDownloadStatus();
                }
                break;

            case PAGE_FAILURE:
                page = pageTasks.remove(task);
                if (page == null) {
                    break;
                }

                // Add or increment entry in the failures table
                if (!pageFailures.containsKey(page)) {
                    pageFailures.put(page, 0);
                }

                pageFailures.put(page, pageFailures.get(page) + 1);

                Logger.warn("Downloader", "Download task for page index " + page.index + " of chapter \"" +
                        page.chapter.title + "\" failed " + pageFailures.get(page) + " time(s)");

                // Same three-attempt limit as chapters. A page that fails three times is left out
                // until the next start() clears the counts.
                if (pageFailures.get(page) == 3) {
                    // Mark the downloader as failed since the failure counter has maxed out
                    failed = true;

                    if (CatalogManager.getInstance().mainActivity != null) {
                        CatalogManager.getInstance().mainActivity.updateDownloadStatus();
                    }
                } else {
                    // Requeue failed page for another attempt
                    pageQueue.addFirst(page);
                }
                break;
        }

        // Starts one task for each finished one, which keeps the number running steady.
        processQueue();
    }

    /*
    Purpose: Build the directory in which to store a chapter, inside the directory of its series
    Receives: The chapter for which a directory should be built
    Returns: The string of the path of the chapter's directory
     */
    private String chapterDirectory (Book chapter) {
        // Separators are removed from the title so it cannot add path levels. With "/", the title
        // "A/B" becomes "AB".
        return seriesDirectory(chapter.series) + File.separator + chapter.title.replace(File.separator, "");
    }

    /*
    Purpose: Add a page to the download queue, if it has not already been downloaded
    Receives: The page to queue
    Returns: Nothing
     */
    private void queuePage (Page page) {
        if (page == null) {
            return;
        }

        // Skip this page if it is already in the queue
        if (pageQueue.contains(page)) {
            return;
        }

        // A page whose file is already on disk is recorded through savePage rather than
        // downloaded. savePage keeps the existing file and marks the page downloaded.
        if (isPageDownloaded(page)) {
            savePage(page);
        } else {
            pageQueue.addLast(page);
        }
    }

    /**
     * True if the page is flagged, or if a file exists at the path for the current compression
     * preference.
     */
    private boolean isPageDownloaded (Page page) {
        if (page.downloaded) {
            return true;
        }

        File imgFile = new File(pageFilePath(page));

        return imgFile.exists();
    }

    /*
    Purpose: Start a download task for the next queued page, or else for the next queued chapter
    Receives: Nothing
    Returns: Nothing
     */
    private void processQueue () {
        // Stops only once no tasks remain. Otherwise the last task's result comes back here and
        // stops the downloader then.
        if (chapterQueue.isEmpty() && pageQueue.isEmpty()) {
            // Stop the downloader (indicating that downloading is complete) once all threads currently
            // downloading finish processing

            if (activeTasks == 0) {
                stop();
            }

            return;
        }

        AsyncTask task;
        Page page = null;
        Book chapter = null;

        // Pages go before chapters, so chapters already expanded into pages finish before new
        // chapters are fetched.
        if (!pageQueue.isEmpty()) {
            task = new PageTask();

            page = pageQueue.removeFirst();
            if (page == null) {
                processQueue();
                return;
            }

            // Notify the page's scraper that the page is about to be downloaded
            page.series.source.fetchPage(page);

            // Attempt to run the page task
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Page[] { page });
                // The task is registered and counted only after executeOnExecutor returns, so a
                // start that throws leaves no entry.
                pageTasks.put(task, page);
                activeTasks++;
            } catch (Exception error) {
                Logger.error("Downloader", "Error while attempting to create a page task for index " + page.index + " of chapter \""
                        + page.chapter.title + "\"", error);

                stop();
                failed = true;

                if (CatalogManager.getInstance().mainActivity != null) {
                    CatalogManager.getInstance().mainActivity.updateDownloadStatus();
                }

                return;
            }
        } else {
            task = new ChapterTask();

            chapter = chapterQueue.removeFirst();
            if (chapter == null) {
                processQueue();
                return;
            }

            // Notify the chapter's scraper that the chapter is about to be downloaded
            chapter.series.source.loadPageList(chapter);

            // Attempt to run the chapter task
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Book[] { chapter });
                chapterTasks.put(task, chapter);
                activeTasks++;
            } catch (Exception error) {
                Logger.error("Downloader", "Error while attempting to create a chapter task for chapter \""
                        + chapter.title + "\"", error);

                stop();
                failed = true;

                if (CatalogManager.getInstance().mainActivity != null) {
                    CatalogManager.getInstance().mainActivity.updateDownloadStatus();
                }

                return;
            }
        }
    }

    /*
    Purpose: Determine the path at which the image file for the specified page should be saved
    Receives: The Page whose path should be determined
    Returns: The string of the path at which the image file should be saved
     */
    String pageFilePath (Page page) {
        // The file name is the page's position in its chapter's list, matched through Page.equals,
        // not page.index. For example, the third page of a lossless chapter is saved as
        // ".../2.png". The extension follows the current preference, so changing it changes the
        // path looked up for pages saved earlier.
        String path = chapterDirectory(page.chapter) + File.separator + page.chapter.getPages().indexOf(page);

        if (CatalogManager.getInstance().getPreference("use_lossy_compression").equals("true")) {
            path += ".webp";
        } else {
            path += ".png";
        }

        return path;
    }

    /*
    Purpose: Stop the downloader and clear all queued downloads
    Receives: Nothing
    Returns: Nothing
     */
    public void clearDownloads () {
        // Stopping first requeues running items, so the clears below remove them as well.
        if (running) {
            stop();
        }

        CatalogManager.getInstance().queuedChapters.clear();
        pageQueue.clear();
        chapterQueue.clear();

        // Persists the emptied queuedChapters.
        CatalogManager.getInstance().requestCatalogWrite();
    }

    /*
    Purpose: Queue all pages in a chapter
    Receives: The chapter to download
    Returns: Nothing
     */
    void queueChapter (Book chapter) {
        if (chapter == null) {
            return;
        }

        // Skip this chapter if it has been downloaded
        if (chapter.downloaded) {
            return;
        }

        // Skip this chapter if it is already in the queue
        if (chapterQueue.contains(chapter)) {
            return;
        }

        CatalogManager.getInstance().queuedChapters.add(chapter);

        // A chapter with no pages listed yet goes to the chapter queue, where ChapterTask waits
        // for them. Chapters that already have pages go straight to the page queue.
        if (chapter.getPages().size() == 0) {
            chapterQueue.addLast(chapter);
        }

        // Iterate through each page in the chapter and add it to the download queue
        for (Page page : chapter.getPages()) {
            if (!page.downloaded) {
                queuePage(page);
            }
        }
    }

    /*
    Purpose: Queue all chapters in a series
    Receives: The Series object to queue
    Returns: Nothing
     */
    public void queueSeries (Series series) {
        if (series == null) {
            return;
        }

        // Copied so the series' own order is left alone. A list [c3, c2, c1] is queued as c1, c2,
        // c3.
        List<Book> chapters = new LinkedList<>(series.getChapters());
        Collections.reverse(chapters);

        for (Book chapter : chapters) {
            queueChapter(chapter);
        }
    }

    /*
    Purpose: Return the path at which the cover of the specified series should be stored
    Receives: The Series to return the cover path of
    Returns: The cover path of the specified series
     */
    String seriesCoverPath (Series series) {
        // Always PNG, whatever the compression preference.
        return seriesDirectory(series) + File.separator + "cover.png";
    }

    public boolean isRunning() {
        return this.running;
    }

    /*
    Purpose: Store a loaded page image to device storage
    Receives: The page to store
    Returns: Whether or not the page image was saved successfully
     */
    public boolean savePage (Page page) {
        boolean success = false;

        // loadBitmap may decode an existing file from disk. savePage is also reached from PageTask
        // on a background thread.
        if (page == null || page.loadBitmap() == null) {
            return success;
        }

        String parentDirectoryName = chapterDirectory(page.chapter);
        String path = pageFilePath(page);

        File parentDirectory = new File(parentDirectoryName);
        if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
            Logger.warn("Downloader", "Failed to create directory for chapter \"" + page.chapter.title
                    + "\" at " + parentDirectoryName);
            return success;
        }

        // If a file already exists at the specified filename, there is no work to do
        File outputFile = new File(path);
        // An existing file counts as the saved page and is not rewritten.
        if (!outputFile.exists()) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                // WebP is written at quality 50. PNG is lossless, so its quality value is ignored.
                if (CatalogManager.getInstance().getPreference("use_lossy_compression").equals("true")) {
                    page.loadBitmap().compress(Bitmap.CompressFormat.WEBP, 50, fileOutputStream);
                } else {
                    page.loadBitmap().compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }
            } catch (Exception err) {
                Logger.error("Downloader", "Page download exception", err);
                return success;
            }
        }

        success = true;
        page.downloaded = true;
        page.source = path;
        // downloadedPages holds the number of saved pages. The chapter is complete when this equals
        // its list size, for example 20 of 20. Pages of one chapter saved at once on other threads
        // count one after the other, so the last one sees them all.
        synchronized (page.chapter) {
            page.chapter.downloadedPages = Utils.countDownloadedPages(page.chapter);

            // If all pages of the page's chapter have been downloaded, mark it as such
            if (page.chapter.getPages().size() == page.chapter.downloadedPages) {
                page.chapter.downloaded = true;

                // If all pages for the page's series have been downloaded, mark it as such
                if (Utils.allDownloaded(page.series)) {
                    page.series.downloaded = true;
                }

                // The catalog is written only when a chapter completes, not for every page.
                CatalogManager.getInstance().requestCatalogWrite();
            }
        }

        return success;
    }

    /*
    Purpose: Build the directory in which to store a series so that each series is isolated and directory names do not conflict with one another
    Receives: The Series for which a directory should be created
    Returns: The string of the filesystem path at which the directory should be created
     */
    String seriesDirectory (Series series) {
        // With no series or scraper this returns "", and paths built on it start at the separator.
        String path = "";

        if (series == null || series.source == null) {
            return path;
        }

        // The title without separators plus the scraper URL keeps same-titled series from
        // different sources apart. Title "A/B" with url "x" gives ".../.bouyomi/AB (x)".
        path = Environment.getExternalStorageDirectory()
                + File.separator + ".bouyomi"
                + File.separator + series.title.replace(File.separator, "")
                + " (" + series.source.url + ")";

        return path;
    }

    /*
    Purpose: Kick off the processing of the queue until the queue is empty
    Receives: Nothing
    Returns: Nothing
     */
    public void start () {
        if (running) {
            return;
        }

        if (chapterQueue.isEmpty() && pageQueue.isEmpty()) {
            return;
        }

        running = true;
        activeTasks = 0;
        // Each start gives every item a fresh three attempts.
        pageFailures.clear();
        chapterFailures.clear();
        failed = false;

        while (activeTasks <= 12 && (!chapterQueue.isEmpty() || !pageQueue.isEmpty())) {
            processQueue();
        }

        if (CatalogManager.getInstance().mainActivity != null) {
            CatalogManager.getInstance().mainActivity.updateDownloadStatus();
        }
    }

    /*
    Purpose: Stop processing the queue and end all downloads in progress, until downloading is
                again restarted
    Receives: Nothing
    Returns: Nothing
     */
    public void stop () {
        if (!running) {
            return;
        }

        running = false;

        // In-flight items go back to the front of the queues so they run first on the next start.
        for (Map.Entry<AsyncTask, Page> entry : pageTasks.entrySet()) {
            pageQueue.addFirst(entry.getValue());
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so it never reaches
            // handleTaskResult. That is why start() resets activeTasks.
            entry.getKey().cancel(false);
        }

        for (Map.Entry<AsyncTask, Book> entry : chapterTasks.entrySet()) {
            chapterQueue.addFirst(entry.getValue());
            entry.getKey().cancel(false);
        }

        pageTasks.clear();
        chapterTasks.clear();

        CatalogManager.getInstance().requestCatalogWrite();

        if (CatalogManager.getInstance().mainActivity != null) {
            CatalogManager.getInstance().mainActivity.updateDownloadStatus();
        }
    }

    private enum TaskEvent {
        CHAPTER_SUCCESS,
        CHAPTER_FAILURE,
        PAGE_SUCCESS,
        PAGE_FAILURE
    }

    /**
     * Static, so it reaches the downloader through CatalogManager rather than through the instance
     * that started it.
     */
    private static class PageTask extends AsyncTask<Page, Void, Boolean> {
        @Override
        protected Boolean doInBackground (Page... input) {
            Boolean successful = false;

            if (isCancelled()) {
                return successful;
            }

            if (input[0] == null) {
                return successful;
            }

            long then = System.currentTimeMillis();

            /*
            Wait until the page image is available, or the maximum wait time is hit
             */
            while (input[0].loadBitmap() == null && System.currentTimeMillis() - then <= 7500L) {
                try {
                    Thread.sleep(100);

                    if (isCancelled()) {
                        // Scraper's task list is static, so this cancels every scraper's pending
                        // tasks.
                        input[0].series.source.cancelAll();
                        return successful;
                    }
                } catch (Exception err) {
                    // An interrupt is swallowed, and polling continues until the deadline.
                    if (!(err instanceof InterruptedException)) {
                        Logger.error("Downloader", "Page task error", err);
                    }
                }
            }

            if (input[0].loadBitmap() == null) {
                return successful;
            }

            // Save the page to disk
            successful = CatalogManager.getInstance().downloader.savePage(input[0]);

            // If the page's chapter is not the current chapter, release its bitmap
            if (CatalogManager.getInstance().mCurrentChapter != input[0].chapter) {
                input[0].releaseBitmap();
            }

            return successful;
        }

        @Override
        protected void onPostExecute (Boolean success) {
            CatalogManager.getInstance().downloader.handleTaskResult(this, success ?
                    TaskEvent.PAGE_SUCCESS : TaskEvent.PAGE_FAILURE);
        }
    }

    private static class ChapterTask extends AsyncTask<Book, Void, Boolean> {

        @Override
        protected Boolean doInBackground (Book... input) {
            Boolean successful = false;

            if (isCancelled()) {
                return successful;
            }

            if (input[0] == null) {
                return successful;
            }

            long then = System.currentTimeMillis();

            /*
            Wait until the chapter has been populated with pages, or the maximum wait time is hit
             */
            while (input[0].getPages().size() == 0 && System.currentTimeMillis() - then <= 7500L) {
                try {
                    Thread.sleep(100);

                    if (isCancelled()) {
                        input[0].series.source.cancelAll();
                        return successful;
                    }
                } catch (Exception err) {
                    if (!(err instanceof InterruptedException)) {
                        Logger.error("Downloader", "Chapter task error", err);
                    }
                }
            }

            // Success means at least one page appeared.
            return input[0].getPages().size() != 0;
        }

        @Override
        protected void onPostExecute (Boolean success) {
            CatalogManager.getInstance().downloader.handleTaskResult(this, success ?
                    TaskEvent.CHAPTER_SUCCESS : TaskEvent.CHAPTER_FAILURE);
        }
    }
}

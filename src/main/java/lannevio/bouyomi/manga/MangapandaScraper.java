/*
 * Scrapes a manga site's HTML one line at a time with regular expressions. It handles search, a
 * series' summary, cover and chapter list, a chapter's page list, and each page's image. Every
 * request is an AsyncTask on the thread pool and stays in the inherited tasks list until it ends.
 * The background part parses, and done() on the main thread mostly stores the results in Series,
 * Book or Page objects and refreshes whichever activities CatalogManager holds. loadDetails passes
 * the series page it downloaded on to the cover and chapter tasks, and a subclass reuses
 * everything under another name and address.
 */
package lannevio.bouyomi.manga;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lannevio.bouyomi.Book;
import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.Page;
import lannevio.bouyomi.Scraper;
import lannevio.bouyomi.Series;
import lannevio.bouyomi.Utils;
import lannevio.bouyomi.Utils.Logger;

/**
 * Reads Mangapanda. Mangareader serves the same pages under another address, so it extends this
 * class; the tasks are inner classes and read the address of the scraper that made them.
 */
public class MangapandaScraper extends Scraper {
    /**
     * Each pattern is tried with find() on a single line, so a match must lie within one line of
     * the page.
     */
    private static final Pattern searchResultPattern = Pattern.compile("<h3><a href=\"([^\"]+)\">(.+)</a></h3>");
    private static final Pattern summaryPattern = Pattern.compile("<p>(.*)</p>");
    private static final Pattern coverPattern = Pattern.compile("<div id=\"mangaimg\"><img src=\"([^\"]+)\"");
    // Group 2 is the chapter number at the end of the link text, group 3 the optional title and
    // group 4 the date, as in "<a href="/a/3">A 3</a> : Title</td><td>12/01/2026</td>".
    private static final Pattern chapterPattern = Pattern.compile("<a href=\"([^\"]+)\">[^<]*?(\\d+(?:\\.\\d+)?)</a>(?: : ([^<]*))?</td><td>([^<]+)</td>");
    /**
     * The selected attribute is optional, so the current page's option matches like the others;
     * group 1 is the page's address and group 2 its number counted from 1.
     */
    private static final Pattern pageOptionPattern = Pattern.compile("<option value=\"([^\"]+)\"(?: selected=\"selected\")?>(\\d+)</option>");
    private static final Pattern pageImagePattern = Pattern.compile("<img id=\"img\"[^>]* src=\"([^\"]+)\"");

    /**
     * Put in front of site-relative links and of the search path.
     */
    private final String baseUrl;

    public MangapandaScraper() {
        this("Mangapanda", "https://www.mangapanda.com");
    }

    /**
     * url receives the display name, which Logger.error also uses as its label.
     */
    protected MangapandaScraper(String name, String address) {
        url = name;
        baseUrl = address;
        randomSupported = false;
    }

    /**
     * Example: "/a/3" becomes baseUrl + "/a/3", while a link that already starts with "http" is
     * kept as it is.
     */
    private String absolute(String link) {
        return link.startsWith("http") ? link : baseUrl + link;
    }

    /** The parameters come in an array of the task's own type, which its doInBackground takes. */
    private void run(AsyncTask task, Object[] params) {
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    public void search(String query) {
        run(new SearchTask(), new String[] { query });
    }

    @Override
    public void loadDetails(Series series) {
        run(new DetailsTask(), new Series[] { series });
    }

    @Override
    public void checkForUpdates(Series series) {
        // Each task downloads the series page itself and runs with collectNew true, so newly found
        // chapters reach recentChapters and a notification.
        run(new CoverTask(), new SeriesParams[] { new SeriesParams(series, true, null) });
        run(new ChapterListTask(), new SeriesParams[] { new SeriesParams(series, true, null) });
    }

    @Override
    public void loadPageList(Book chapter) {
        // The page list is fetched only for a chapter that has no pages yet.
        if (chapter.getPages().isEmpty()) {
            run(new PageListTask(), new Book[] { chapter });
        }
    }

    @Override
    public void fetchPage(Page page) {
        // A download starts only when loadBitmap gives null.
        if (page.loadBitmap() == null) {
            run(new PageImageTask(), new Page[] { page });
        }
    }

    /**
     * Does nothing; randomSupported is false for this scraper.
     */
    @Override
    public void loadRandom() { }

    /**
     * Carries one series to the cover and chapter tasks. When lines is not null it is the series
     * page already downloaded. collectNew tells the chapter task whether the chapters it finds
     * count as new.
     */
    private static class SeriesParams {
        Series series;
        boolean collectNew;
        List<String> lines;

        SeriesParams(Series series, boolean collectNew, List<String> lines) {
            this.series = series;
            this.collectNew = collectNew;
            this.lines = lines;
        }
    }

    /** Every task leaves the shared task list when it ends, cancelled or not. */
    private abstract class SiteTask<P> extends AsyncTask<P, Void, Void> {
        /**
         * Android calls onPostExecute only for a task that was not cancelled, so a cancelled task
         * skips done() and its screen updates.
         */
        @Override
        protected void onPostExecute(Void result) {
            done();
            tasks.remove(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            tasks.remove(this);
        }

        /**
         * Runs on the main thread after doInBackground and reads the fields that doInBackground
         * set.
         */
        abstract void done();
    }

    private class SearchTask extends SiteTask<String> {
        @Override
        protected Void doInBackground(String... query) {
            // Cancellation is checked once, before the download; a task cancelled while parsing
            // still completes doInBackground.
            if (isCancelled()) { return null; }
            List<Series> results = new LinkedList<>();
            // Example: "One Piece" is lower-cased, encoded as one%20piece and sent as w=one+piece.
            for (String line : downloadPage(baseUrl + "/search/?w=" + Uri.encode(query[0].toLowerCase()).replace("%20", "+"))) {
                Matcher matcher = searchResultPattern.matcher(line);
                if (matcher.find()) {
                    Series hit = new Series();
                    hit.source = MangapandaScraper.this;
                    // Html.fromHtml turns entities in the link text into plain characters.
                    hit.title = Html.fromHtml(matcher.group(2)).toString();
                    // As in the other scrapers, url holds the series page address.
                    hit.url = absolute(matcher.group(1));
                    results.add(hit);
                }
            }
            // pendingSeries and searchFinished are written here on the background thread, before
            // done() asks the main activity to show the results.
            CatalogManager.getInstance().pendingSeries.clear();
            CatalogManager.getInstance().pendingSeries.addAll(results);
            CatalogManager.getInstance().searchFinished = true;
            return null;
        }

        @Override
        void done() {
            if (CatalogManager.getInstance().mainActivity != null) {
                CatalogManager.getInstance().mainActivity.refreshSearch();
            }
        }
    }

    private class DetailsTask extends SiteTask<Series> {
        private Series manga;
        /**
         * Kept in a field so that done() can hand the downloaded page to the next tasks.
         */
        private List<String> lines;

        @Override
        protected Void doInBackground(Series... series) {
            if (isCancelled()) { return null; }
            manga = series[0];
            lines = downloadPage(manga.url);
            boolean inSummary = false;
            for (String line : lines) {
                // The summary is the first <p> found on a line after the one holding the
                // readmangasum id; the marker line itself is not searched.
                if (line.contains("id=\"readmangasum\"")) {
                    inSummary = true;
                } else if (inSummary) {
                    Matcher matcher = summaryPattern.matcher(line);
                    if (matcher.find()) {
                        manga.summary = Html.fromHtml(matcher.group(1)).toString();
                        break;
                    }
                }
            }
            // A page with no matching paragraph leaves an empty summary instead of null.
            if (manga.summary == null) {
                manga.summary = "";
            }
            return null;
        }

        @Override
        void done() {
            // The page already read is handed on, so cover and chapters need no second fetch.
            run(new CoverTask(), new SeriesParams[] { new SeriesParams(manga, false, lines) });
            run(new ChapterListTask(), new SeriesParams[] { new SeriesParams(manga, false, lines) });
            // Both tasks started above finish their done() later on this same main thread, so
            // currentSeries is already set when CoverTask compares against it.
            CatalogManager.getInstance().currentSeries = manga;
            if (CatalogManager.getInstance().mainActivity != null) {
                CatalogManager.getInstance().mainActivity.refreshSeriesView();
            }
        }
    }

    private class CoverTask extends SiteTask<SeriesParams> {
        private Series manga;
        private Bitmap cover;

        @Override
        protected Void doInBackground(SeriesParams... params) {
            if (isCancelled()) { return null; }
            manga = params[0].series;
            // When no lines are handed over, as from checkForUpdates, the series page is
            // downloaded here.
            List<String> lines = params[0].lines == null ? downloadPage(manga.url) : params[0].lines;
            for (String line : lines) {
                Matcher matcher = coverPattern.matcher(line);
                if (matcher.find()) {
                    cover = downloadImage(absolute(matcher.group(1)));
                    break;
                }
            }
            return null;
        }

        @Override
        void done() {
            // A null cover, for example when no line matched, leaves the series' cover unchanged.
            if (cover == null) {
                return;
            }
            manga.setCover(cover);
            // The series view is refreshed only when it shows this series.
            if (CatalogManager.getInstance().currentSeries == manga && CatalogManager.getInstance().mainActivity != null) {
                CatalogManager.getInstance().mainActivity.refreshSeriesView();
            }
        }
    }

    private class ChapterListTask extends SiteTask<SeriesParams> {
        private Series manga;
        private boolean collectNew;
        private List<Book> chapters = new LinkedList<>();

        @Override
        protected Void doInBackground(SeriesParams... params) {
            if (isCancelled()) { return null; }
            manga = params[0].series;
            collectNew = params[0].collectNew;
            List<String> lines = params[0].lines == null ? downloadPage(manga.url) : params[0].lines;
            // Only the rows between the line with id="listing" and the first </table> after it are
            // read; the continue skips the marker line itself.
            boolean inList = false;
            for (String line : lines) {
                if (!inList) {
                    inList = line.contains("id=\"listing\"");
                    continue;
                }
                if (line.contains("</table>")) {
                    break;
                }
                Matcher matcher = chapterPattern.matcher(line);
                if (!matcher.find()) {
                    continue;
                }
                Book chapter = new Book();
                chapter.series = manga;
                // As in the other scrapers, url holds the chapter page address.
                chapter.url = absolute(matcher.group(1));
                // Example: link text "A 10.5" gives number 10.5 and title "Ch. 10.5"; a non-empty
                // " : Title" after the link makes it "Ch. 10.5: Title".
                chapter.number = Float.parseFloat(matcher.group(2));
                chapter.title = "Ch. " + matcher.group(2);
                if (matcher.group(3) != null && !matcher.group(3).trim().isEmpty()) {
                    chapter.title += ": " + Html.fromHtml(matcher.group(3).trim()).toString();
                }
                try {
                    // A new date format is built for each chapter. A date that does not parse gets
                    // the epoch and is logged under the scraper's name.
                    chapter.updated = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(matcher.group(4));
                } catch (Exception ex) {
                    chapter.updated = new Date(0L);
                    Logger.error(url, "Failed to parse chapter date", ex);
                }
                // Chapters the series holds already are skipped, so a rerun adds only new ones.
                if (!manga.getChapters().contains(chapter)) {
                    chapters.add(chapter);
                }
            }
            return null;
        }

        @Override
        void done() {
            // Chapters are added to the series only here on the main thread, never from
            // doInBackground.
            for (Book chapter : chapters) {
                manga.addChapter(chapter);
            }
            // Only a check for updates reports chapters as new.
            if (collectNew && !chapters.isEmpty()) {
                for (Book chapter : chapters) {
                    if (!CatalogManager.getInstance().recentChapters.contains(chapter)) {
                        CatalogManager.getInstance().recentChapters.add(chapter);
                    }
                }
                CatalogManager.getInstance().sortRecentChapters();
                if (CatalogManager.getInstance().mainActivity != null) {
                    CatalogManager.getInstance().mainActivity.refreshRecentChapters();
                }
                Utils.notifyNewChapters(chapters);
                CatalogManager.getInstance().requestCatalogWrite();
            }
            // The chapters are sorted after every result, even when nothing was added, and the
            // library, series view and both readers are refreshed.
            manga.sortChapters();
            if (CatalogManager.getInstance().mainActivity != null) {
                CatalogManager.getInstance().mainActivity.refreshLibrary();
                CatalogManager.getInstance().mainActivity.refreshSeriesView();
            }
            // The readers' refreshPages returns at once while they have no chapter open.
            if (CatalogManager.getInstance().pagerActivity != null) {
                CatalogManager.getInstance().pagerActivity.refreshPages();
            }
            if (CatalogManager.getInstance().stitcherActivity != null) {
                CatalogManager.getInstance().stitcherActivity.refreshPages();
            }
        }
    }

    private class PageListTask extends SiteTask<Book> {
        private Book chapter;
        private List<Page> pages = new LinkedList<>();

        @Override
        protected Void doInBackground(Book... chapters) {
            if (isCancelled()) { return null; }
            chapter = chapters[0];
            boolean inSelect = false;
            for (String line : downloadPage(chapter.url)) {
                if (!inSelect) {
                    // Options are read only inside the select with id pageMenu, up to its
                    // </select>.
                    inSelect = line.contains("id=\"pageMenu\"");
                    continue;
                }
                if (line.contains("</select>")) {
                    break;
                }
                Matcher matcher = pageOptionPattern.matcher(line);
                if (matcher.find()) {
                    Page page = new Page();
                    page.series = chapter.series;
                    page.chapter = chapter;
                    page.source = absolute(matcher.group(1));
                    // The site counts pages from 1.
                    page.index = Integer.parseInt(matcher.group(2)) - 1;
                    pages.add(page);
                }
            }
            return null;
        }

        @Override
        void done() {
            // Pages are added in the order of the options; page.index comes from each option's
            // number, so option "1" becomes index 0.
            for (Page page : pages) {
                chapter.addPage(page);
            }
            if (CatalogManager.getInstance().pagerActivity != null) {
                CatalogManager.getInstance().pagerActivity.refreshPages();
            }
            if (CatalogManager.getInstance().stitcherActivity != null) {
                CatalogManager.getInstance().stitcherActivity.refreshPages();
            }
            CatalogManager.getInstance().save();
        }
    }

    private class PageImageTask extends SiteTask<Page> {
        private Page page;
        private Bitmap bitmap;

        @Override
        protected Void doInBackground(Page... pages) {
            if (isCancelled()) { return null; }
            page = pages[0];
            // page.source is the address of the page's HTML; the first img with id "img" on it
            // gives the image address.
            for (String line : downloadPage(page.source)) {
                Matcher matcher = pageImagePattern.matcher(line);
                if (matcher.find()) {
                    bitmap = downloadImage(absolute(matcher.group(1)));
                    break;
                }
            }
            return null;
        }

        @Override
        void done() {
            // A failed download leaves the page as it was, so a later request tries again.
            if (bitmap != null) {
                page.setBitmap(bitmap);
            }
        }
    }
}

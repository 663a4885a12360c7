/*
 * Scrapes MangaTown HTML line by line with regular expressions to fill the catalog with search
 * hits, series summaries and covers, chapter lists, per-chapter page lists and page images. Each
 * public entry point creates an AsyncTask, adds it to the shared Scraper.tasks list and starts it
 * on the thread pool. Each task removes itself again in onPostExecute or onCancelled. Parsing
 * happens in doInBackground, while results are applied to the Series, Book or Page, and screens
 * refreshed, in onPostExecute. The patterns and search URL are static fields assigned by the
 * constructor, so an instance must be built before any task runs. loadDetails downloads the series
 * page once and hands its lines to the cover and chapter tasks, whereas checkForUpdates lets each
 * of those tasks download the page itself.
 */
package lannevio.bouyomi.manga;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lannevio.bouyomi.Book;
import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.Utils;
import lannevio.bouyomi.Page;
import lannevio.bouyomi.Scraper;
import lannevio.bouyomi.Series;
import lannevio.bouyomi.Utils.Logger;

public class MangaTownScraper extends Scraper {
    /**
     * Static because the nested task classes are static and read these directly; every
     * construction assigns all of them again with the same values.
     */
    private static String siteName = null;
    private static String searchUrl = null;
    private static Pattern searchResultPattern = null;
    private static Pattern titlePattern = null;
    private static Pattern fullSummaryPattern = null;
    private static Pattern summaryStartPattern = null;
    private static Pattern summaryEndPattern = null;
    private static Pattern coverImagePattern = null;
    private static Pattern chapterLinkPattern = null;
    private static Pattern chapterNumberPattern = null;
    private static Pattern chapterTimePattern = null;
    private static Pattern chapterTitleTimePattern = null;
    private static Pattern timePattern = null;
    private static Pattern pageOptionPattern = null;
    private static Pattern pageImagePattern = null;

    public MangaTownScraper() {
        super();
        // Here url holds the site name rather than an address; siteName copies it so SearchTask
        // can look this scraper up in CatalogManager as each hit's source.
        url = "MangaTown";
        // loadRandom below is empty to match this flag.
        randomSupported = false;

        siteName = url;
        searchUrl = "https://www.mangatown.com/search.php?name=";
        // Group 1 is the href up to its closing quote and group 2 is the title attribute; the
        // greedy group 2 runs to the last quote followed by a closing bracket on the line.
        searchResultPattern = Pattern.compile("<a\\s+href=\"([^\"]+)\"\\s+title=\"(.+)\">");
        titlePattern = Pattern.compile("<h1\\s+class=\"title-top\">(.+)</h1>");
        // Matches only when the hidden span and its HIDE link share one line; group 1 is the text
        // before the link, and the closing span is optional.
        fullSummaryPattern = Pattern.compile("<span\\s+id=\"show\"\\s+style=\"display: none;\">(.+)<a class=\"more\"" +
                    "\\s+href=\"javascript:;\"\\s+onclick=\"cut_hide\\(\\)\">HIDE</a>(?:</span>)?");
        // Used when the single-line pattern fails; group 1 is whatever follows the opening span on
        // its first line.
        summaryStartPattern = Pattern.compile("<span\\s+id=\"show\"\\s+style=\"display: none;\">(.+)");
        // Ends a multi-line summary; group 1 is the text on that line before the HIDE link.
        summaryEndPattern = Pattern.compile("(.+)<a\\s+class=\"more\"\\s+href=\"javascript:;\"\\s+onclick=\"cut_hide\\(\\)\">HIDE</a>(?:</span>)?");
        // The onerror fallback must be present, so only the cover img matches; group 1 is its src.
        coverImagePattern = Pattern.compile("<img\\s+src=\"(.+)\"\\s+onerror=\"this.src='//www.mangatown.com/media/images/manga_cover.jpg'\"\\s*/>");
        chapterLinkPattern = Pattern.compile("<a\\s+href=\"([^\"]+)\"(?:\\s+name=\".*\")?>");
        // Group 2 is the number just before the whitespace and closing tag, so "Some Title 12.5
        // </a>" gives "12.5" and group 3 ".5"; backtracking of the greedy prefix makes the whole
        // number land in group 2.
        chapterNumberPattern = Pattern.compile("(.+\\s+(\\d+(\\.\\d+)?))\\s+</a>");
        // Group 1 is the text of the first span and group 2 the text of the time span.
        chapterTimePattern = Pattern.compile("<span>(.+)</span>\\s+<span\\s+class=\"time\">(.+)</span>");
        chapterTitleTimePattern = Pattern.compile("<span>(.+)</spans>\\s+<span>(.+)</span>\\s+<span\\s+class=\"time\">(.+)</span>");
        timePattern = Pattern.compile("<span\\s+class=\"time\">(.+)</span>");
        // The selected attribute is optional so the current page's option matches too; group 1 is
        // the page URL and group 2 its 1-based number.
        pageOptionPattern = Pattern.compile("<option\\s+value=\"([^\"]+)\"(?: selected=\"selected\")?>(\\d+)</option>");
        // Group 1 is the src of the page image tag carrying id "image".
        pageImagePattern = Pattern.compile("<img\\s+src=\"(.+)\"\\s+width=\"\\d+\"\\s+id=\"image\"\\s+alt=\".+\"\\s*/>");
    }

    /**
     * Null gives null; text that neither equals a relative word nor parses with the month pattern
     * is logged and yields the current time, because updated starts as new Date() and is only
     * replaced on success.
     */
    private static Date parseDate(String dateString) {
        if (dateString == null) { return null; }
        Date updated = new Date();

        // Relative dates are resolved to midnight of the matching day
        if (dateString.equals("Today") || dateString.equals("Yesterday")) {
            Calendar currentDate = new GregorianCalendar();
            currentDate.setTime(updated);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            if (dateString.contains("Yesterday")) {
                // Only reached for exact "Today" or "Yesterday", so after the time is zeroed this
                // step back gives yesterday's midnight.
                currentDate.add(Calendar.DAY_OF_WEEK, -1);
            }
            updated = currentDate.getTime();
        } else {
            try {
                // The site writes English month names
                SimpleDateFormat parser = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
                updated = parser.parse(dateString);
            } catch(Exception ex) {
                Logger.error("MangaTownScraper", "Error while parsing date string", ex);
            }
        }
        return updated;
    }

    @Override
    public void search(String query) {
        // Results are not returned; they arrive in CatalogManager.pendingSeries with
        // searchFinished set.
        SearchTask task = new SearchTask();
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    @Override
    public void loadPageList(Book chapter) {
        // A chapter that already has pages is not downloaded again, so repeat calls after a
        // successful load do nothing.
        if (chapter.getPages().isEmpty()) {
            PageListTask task = new PageListTask();
            tasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapter);
        }
    }

    @Override
    public void fetchPage(Page page) {
        // Only a page for which loadBitmap returns null is fetched.
        if (page.loadBitmap() == null) {
            PageImageTask task = new PageImageTask();
            tasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page);
        }
    }

    @Override
    public void loadRandom() { }

    @Override
    public void checkForUpdates(Series manga) {
        // Both lists of lines are null here, so the two tasks run side by side and each downloads
        // the series page on its own.
        CoverTask coverTask = new CoverTask();
        tasks.add(coverTask);
        coverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CoverParams(manga, null));

        ChapterListTask chapterListTask = new ChapterListTask();
        tasks.add(chapterListTask);
        // collectNew is true here, so chapters not yet in the series are reported as new.
        chapterListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ChapterParams(manga, true, null));
    }

    @Override
    public void loadDetails(Series manga) {
        MangaDetailsTask task = new MangaDetailsTask();
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga);
    }

    /**
     * Turns one search results page into Series hits and publishes them through CatalogManager.
     */
    private static class SearchTask extends AsyncTask<String, Void, Void> {
        private List<Series> results = new LinkedList<>();

        @Override
        protected Void doInBackground(String... query) {
            if (isCancelled()) { return null; }
            // The query is lowercased and percent-encoded, so "One Piece" becomes "one%20piece".
            String line, queryUrl = searchUrl + Uri.encode(query[0].toLowerCase());

            List<String> page = Scraper.downloadPage(queryUrl);
            Iterator<String> iter = page.iterator();
            while (iter.hasNext()) {
                line = iter.next();
                // Only lines that begin with this exact prefix are tried against the result
                // pattern.
                if (line.startsWith("<a href")) {
                    Matcher resultMatcher = searchResultPattern.matcher(line);
                    if (resultMatcher.find()) {
                        Series hit = new Series();
                        hit.source = CatalogManager.getInstance().getScraper(siteName);
                        hit.title = Html.fromHtml(resultMatcher.group(2)).toString();
                        // A protocol-relative href such as "//host/path" gets "https:" prepended;
                        // one already starting with "https:" is kept.
                        hit.url = (resultMatcher.group(1).startsWith("https:")) ? resultMatcher.group(1) : "https:" + resultMatcher.group(1);
                        results.add(hit);
                    }
                }
            }

            // The previous hits are replaced as a whole, so a search with no matches leaves
            // pendingSeries empty.
            CatalogManager.getInstance().pendingSeries.clear();
            CatalogManager.getInstance().pendingSeries.addAll(results);
            CatalogManager.getInstance().searchFinished = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Without an attached main activity the results simply wait in pendingSeries.
            if (CatalogManager.getInstance().mainActivity != null) {
                CatalogManager.getInstance().mainActivity.refreshSearch();
            }
            tasks.remove(this);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * Downloads a series page once, builds its summary as plain text and detects licensed series,
     * keeping the lines for the follow-up tasks.
     */
    private static class MangaDetailsTask extends AsyncTask<Series, Void, Void> {
        private Series manga = null;
        private List<String> lines = new LinkedList<>();
        /**
         * Stays true unless the page carries the licensed notice; that notice also stops parsing
         * at once.
         */
        private boolean licensed = true;

        @Override
        protected Void doInBackground(Series... mangas) {
            if (isCancelled()) { return null; }
            String line = null;
            manga = mangas[0];
            lines = Scraper.downloadPage(manga.url);
            Iterator<String> iter = lines.iterator();
            StringBuilder summary = new StringBuilder();
            // True from the opening summary line until the line carrying the HIDE link.
            boolean building = false;

            while (iter.hasNext()) {
                line = iter.next();
                if (line.contains("has been licensed, it is not available")) {
                    licensed = false;
                    return null;
                } else if (line.startsWith("<h1 class=\"title-top\">")) {
                    Matcher resultMatcher = titlePattern.matcher(line);
                    if (resultMatcher.find()) {
                        manga.summary = Html.fromHtml(resultMatcher.group(1)).toString();
                    }
                    continue;
                } else if (line.startsWith("<span id=\"show\" style=\"display: none;\">")) {
                    Matcher resultMatcher = fullSummaryPattern.matcher(line);
                    // On a match the text in group 1 falls through to the append at the end of the
                    // loop.
                    if (resultMatcher.find()) {
                        // Whole summary is contained on a single line
                        line = resultMatcher.group(1);
                    } else {
                        // Summary is spread over multiple lines
                        resultMatcher = summaryStartPattern.matcher(line);
                        if (resultMatcher.find()) {
                            summary.append(Html.fromHtml(resultMatcher.group(1)).toString());
                        }
                        building = true;
                        continue;
                    }
                } else if (building) {
                    // Every continuation line is preceded by a space; a middle line without the
                    // HIDE link falls through and is appended whole at the end of the loop.
                    Matcher resultMatcher = summaryEndPattern.matcher(line);
                    summary.append(" ");
                    if (resultMatcher.find()) {
                        summary.append(Html.fromHtml(resultMatcher.group(1)).toString());
                        building = false;
                        continue;
                    }
                } else {
                    // Lines outside the summary and not the title line are skipped.
                    continue;
                }
                // Reached for the text of a single-line summary and for each middle line of a
                // multi-line one.
                summary.append(Html.fromHtml(line).toString());
            }
            // Each piece was converted from HTML on its own, so the joined text is plain already.
            manga.summary = summary.toString();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The cover is fetched even for a licensed series, reusing the downloaded lines
            // instead of fetching the page again.
            CoverTask coverTask = new CoverTask();
            tasks.add(coverTask);
            coverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CoverParams(manga, lines));

            if (licensed) {
                // Chapters are listed only when the page showed no licensed notice; collectNew is
                // false for a details load.
                ChapterListTask chapterListTask = new ChapterListTask();
                tasks.add(chapterListTask);
                chapterListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ChapterParams(manga, false, lines));
            }

            // The child tasks' onPostExecute runs later on this same thread, so CoverTask already
            // sees this series as current when it decides whether to refresh.
            CatalogManager.getInstance().currentSeries = manga;
            if (!licensed) {
                CatalogManager.getInstance().seriesAvailable = false;
            }
            if (CatalogManager.getInstance().mainActivity != null) {
                CatalogManager.getInstance().mainActivity.refreshSeriesView();
            }
            tasks.remove(this);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * Finds the first line with a cover image that matches the cover pattern and downloads that
     * image.
     */
    private static class CoverTask extends AsyncTask<CoverParams, Void, Void> {
        private Series manga = null;
        private Bitmap cover = null;

        @Override
        protected Void doInBackground(CoverParams... params) {
            if (isCancelled()) { return null; }
            String line, coverUrl = "";
            manga = params[0].manga;

            // Reuses the lines passed in when present, otherwise downloads the series page.
            List<String> lines = (params[0].lines == null) ? Scraper.downloadPage(manga.url) : params[0].lines;
            Iterator<String> iter = lines.iterator();
            while (iter.hasNext()) {
                line = iter.next();
                // The fallback cover filename sits in the onerror attribute of the cover img, so
                // it marks the right line cheaply before the regex runs.
                if (line.contains("manga_cover.jpg")) {
                    Matcher resultMatcher = coverImagePattern.matcher(line);
                    if (resultMatcher.find()) {
                        coverUrl = resultMatcher.group(1);
                        break;
                    }
                }
            }
            // coverUrl stays empty when nothing matched, and then no download is tried and cover
            // stays null.
            if (!(coverUrl == null || coverUrl.isEmpty())) {
                cover = Scraper.downloadImage(coverUrl);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The cover is set only when a bitmap arrived; the series view is refreshed only if
            // this series is still the current one.
            if (manga != null && cover != null) {
                manga.setCover(cover);
                if (CatalogManager.getInstance().currentSeries == manga && CatalogManager.getInstance().mainActivity != null) {
                    CatalogManager.getInstance().mainActivity.refreshSeriesView();
                }
            }
            tasks.remove(this);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * Walks the chapter_list block: a line starting with an anchor opens a Book, following lines
     * add number, title and date, and a bare closing li completes it.
     */
    private static class ChapterListTask extends AsyncTask<ChapterParams, Void, Void> {
        private Series manga;
        /**
         * Chapters not already in the series; newChapters holds the subset to report when
         * collectNew is set.
         */
        private List<Book> chapters = new LinkedList<>();
        private List<Book> newChapters = new LinkedList<>();

        @Override
        protected Void doInBackground(ChapterParams... mangas) {
            if (isCancelled()) { return null; }
            Book chapter = null;
            manga = mangas[0].manga;
            List<String> lines = mangas[0].lines;
            StringBuilder title = new StringBuilder();
            boolean inChapterList = false, inChapter = false;

            lines = (lines == null) ? Scraper.downloadPage(manga.url) : lines;
            Iterator<String> iter = lines.iterator();
            while (iter.hasNext()) {
                String line = iter.next();
                // Everything before the line carrying the chapter_list class is skipped.
                if (!inChapterList) {
                    if (line.contains("class=\"chapter_list\"")) {
                        inChapterList = true;
                    }
                    continue;
                }

                // Trimming lets the prefix and exact "</li>" checks work on indented markup.
                line = line.trim();
                // The first closing ul after the marker ends the list.
                if (line.contains("</ul>")) {
                    break;
                }
                if (inChapter) {
                    Matcher resultMatcher = chapterNumberPattern.matcher(line);
                    if (resultMatcher.find()) {
                        // With "Name 12 </a>" followed by "<span>Vol 01</span> <span
                        // class="time">..." the title becomes "Ch. 12: Vol 01".
                        title.append("Ch. " + Html.fromHtml(resultMatcher.group(2)).toString());
                        // Group 2 is digits with an optional fraction, so "12.5" parses to 12.5f without throwing.
                        chapter.number = Float.parseFloat(resultMatcher.group(2));
                    }
                    resultMatcher = chapterTimePattern.matcher(line);
                    if (resultMatcher.find()) {
                        title.append(": " + Html.fromHtml(resultMatcher.group(1)).toString());
                        chapter.updated = parseDate(resultMatcher.group(2));
                    }
                    resultMatcher = chapterTitleTimePattern.matcher(line);
                    if (resultMatcher.find()) {
                        title.append(": " + Html.fromHtml(resultMatcher.group(1)).toString() + " " + Html.fromHtml(resultMatcher.group(2)).toString());
                        chapter.updated = parseDate(resultMatcher.group(3));
                    }
                    resultMatcher = timePattern.matcher(line);
                    // Also matches lines the patterns above matched, setting updated again from
                    // the same time span; on its own it covers a line holding only the time span.
                    if (resultMatcher.find()) {
                        chapter.updated = parseDate(resultMatcher.group(1));
                    }
                    if (line.equals("</li>")) {
                        inChapter = false;
                        chapter.title = title.toString();
                        // Membership uses Book's own equality, so a chapter counted equal to one
                        // already in the series is skipped and a second run finds nothing new.
                        if (!manga.getChapters().contains(chapter)) {
                            chapters.add(chapter);
                            // collectNew is true only when started from checkForUpdates. Loading
                            // details therefore never adds recent chapters or sends notifications.
                            if (mangas[0].collectNew) {
                                newChapters.add(chapter);
                            }
                        }
                    }
                } else if (line.startsWith("<a href")) {
                    // Each anchor line starts a fresh Book and a fresh title builder.
                    inChapter = true;
                    chapter = new Book();
                    chapter.series = manga;
                    title = new StringBuilder();
                    Matcher resultMatcher = chapterLinkPattern.matcher(line);
                    if (resultMatcher.find()) {
                        // The chapter page URL is kept in url, which PageListTask downloads.
                        chapter.url = (resultMatcher.group(1).startsWith("https:")) ? resultMatcher.group(1) : "https:" + resultMatcher.group(1);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Chapters are added on the main thread, after parsing has finished.
            for (Book chapter : chapters) {
                manga.addChapter(chapter);
            }

            // Recent chapters, notifications and a catalog write are triggered only when a check
            // for updates found unseen chapters.
            if (!newChapters.isEmpty()) {
                for (Book chapter : newChapters) {
                    // Skips chapters already in recentChapters so repeated checks do not add them
                    // twice.
                    if (!CatalogManager.getInstance().recentChapters.contains(chapter)) {
                        CatalogManager.getInstance().recentChapters.add(chapter);
                    }
                }
                CatalogManager.getInstance().sortRecentChapters();
                if (CatalogManager.getInstance().mainActivity != null) {
                    CatalogManager.getInstance().mainActivity.refreshRecentChapters();
                }
                Utils.notifyNewChapters(newChapters);
                CatalogManager.getInstance().requestCatalogWrite();
            }

            // Sorted on every run, whether or not anything was added.
            manga.sortChapters();
            if (CatalogManager.getInstance().mainActivity != null) {
                CatalogManager.getInstance().mainActivity.refreshLibrary();
                CatalogManager.getInstance().mainActivity.refreshSeriesView();
            }
            if (CatalogManager.getInstance().pagerActivity != null) {
                CatalogManager.getInstance().pagerActivity.refreshPages();
            }
            if (CatalogManager.getInstance().stitcherActivity != null) {
                CatalogManager.getInstance().stitcherActivity.refreshPages();
            }
            tasks.remove(this);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * Reads the page dropdown of a chapter page, making a Page per option with a 0-based index.
     */
    private static class PageListTask extends AsyncTask<Book, Void, Void> {
        private Book chapter = null;
        private List<Page> pages = new LinkedList<>();

        @Override
        protected Void doInBackground(Book... chapters) {
            if (isCancelled()) { return null; }
            String line;
            chapter = chapters[0];
            List<String> lines = Scraper.downloadPage(chapter.url);
            Iterator<String> iter = lines.iterator();
            boolean selectList = false;

            while (iter.hasNext()) {
                line = iter.next();
                if (!selectList) {
                    // Requires this exact select line; if it is absent no option is read and the
                    // chapter gets no pages.
                    if (line.equals("<select onchange=\"javascript:location.href=this.value;\">")) {
                        selectList = true;
                    }
                } else {
                    Matcher resultMatcher = pageOptionPattern.matcher(line);
                    if (resultMatcher.find()) {
                        Page page = new Page();
                        page.series = chapter.series;
                        page.chapter = chapter;
                        page.source = (resultMatcher.group(1).startsWith("http")) ? resultMatcher.group(1) : "http:" + resultMatcher.group(1);
                        // The option numbers start at 1, so option "3" becomes index 2.
                        page.index = Integer.parseInt(resultMatcher.group(2)) - 1;
                        pages.add(page);
                    } else {
                        // Lines inside the select that are not options are ignored until the
                        // closing select tag ends the list.
                        if (line.contains("</select>")) {
                            break;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (chapter != null) {
                for (Page page : pages) {
                    chapter.addPage(page);
                }
            }
            if (CatalogManager.getInstance().pagerActivity != null) {
                CatalogManager.getInstance().pagerActivity.refreshPages();
            }
            if (CatalogManager.getInstance().stitcherActivity != null) {
                CatalogManager.getInstance().stitcherActivity.refreshPages();
            }
            // Saves the catalog once the new pages are attached to the chapter.
            CatalogManager.getInstance().save();
            Scraper.tasks.remove(this);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * Loads the HTML page stored in page.source and downloads the image its page img points to.
     */
    private static class PageImageTask extends AsyncTask<Page, Void, Void> {
        private Page page;
        private Bitmap bitmap = null;

        @Override
        protected Void doInBackground(Page... pages) {
            if (isCancelled()) { return null; }
            String line;
            page = pages[0];

            List<String> lines = Scraper.downloadPage(page.source);
            Iterator<String> iter = lines.iterator();
            while (iter.hasNext()) {
                line = iter.next();
                // Only the first line starting with an img tag is examined; the loop stops there
                // whether or not it matched.
                if (line.startsWith("<img src")) {
                    Matcher resultMatcher = pageImagePattern.matcher(line);
                    if (resultMatcher.find()) {
                        bitmap = Scraper.downloadImage(resultMatcher.group(1));
                    }
                    break;
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // When no bitmap was obtained the page is left as it was.
            if (bitmap != null) {
                page.setBitmap(bitmap);
            }
            Scraper.tasks.remove(this);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * collectNew makes unseen chapters count as new; null lines make the task download the series
     * page itself.
     */
    private static class ChapterParams {
        Series manga;
        boolean collectNew;
        List<String> lines;

        ChapterParams(Series manga, boolean collectNew, List<String> lines) {
            this.manga = manga;
            this.collectNew = collectNew;
            this.lines = lines;
        }
    }

    /**
     * Null lines make CoverTask download the series page itself.
     */
    private static class CoverParams {
        Series manga;
        List<String> lines;

        CoverParams(Series manga, List<String> lines) {
            this.manga = manga;
            this.lines = lines;
        }
    }
}

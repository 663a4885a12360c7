/*
 * Scrapes a manga website's HTML line by line to search its directory, load a series' description,
 * cover and chapter list, list a chapter's pages and fetch page images. Each public entry point
 * starts an AsyncTask on the shared thread pool and adds it to the inherited tasks list. Every
 * task removes itself from that list when it finishes or is cancelled. Parsing runs in
 * doInBackground, while results are applied to Series, Book and Page objects, and views are
 * refreshed, in onPostExecute on the UI thread. DescriptionTask downloads a series page once and
 * hands its lines to CoverImageTask and ChapterListTask, whereas checkForUpdates passes null so
 * each of those downloads the page itself.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lannevio.bouyomi.Book;
import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.Utils;
import lannevio.bouyomi.Page;
import lannevio.bouyomi.Scraper;
import lannevio.bouyomi.Series;

/**
 * Registered under the name "Manga Eden", which is also stored in url; SearchTask looks the
 * scraper up again by this name through CatalogManager.getScraper.
 */
public class MangaEdenSource extends Scraper
{
    /**
     * These static fields are shared by every instance and by the static nested tasks, and every
     * constructor call assigns them the same values again.
     */
    private static String SOURCE_NAME;
    private static String BASE_URL;
    private static String SEARCH_URL;
    private static String RANDOM_URL;
    private static Pattern MANGA_LINK_PATTERN;
    private static Pattern PAGE_OPTION_PATTERN;
    private static Pattern DESCRIPTION_PATTERN;
    private static Pattern DESCRIPTION_END_PATTERN;
    private static Pattern COVER_PATTERN;
    private static Pattern CHAPTER_LINK_PATTERN;
    private static Pattern CHAPTER_TITLE_PATTERN;
    private static Pattern CHAPTER_NUMBER_PATTERN;
    private static Pattern CHAPTER_DATE_PATTERN;
    private static Pattern PAGE_IMAGE_PATTERN;

    /**
     * The nested tasks read the static URLs and patterns, so an instance must be constructed
     * before any task parses a page.
     */
    public MangaEdenSource()
    {
        SOURCE_NAME = "Manga Eden";
        url = SOURCE_NAME;

        BASE_URL = "https://www.mangaeden.com";
        SEARCH_URL = BASE_URL + "/en/en-directory/?title=";
        RANDOM_URL = BASE_URL + "/en/random-manga/?r=";

        // Group 1 is the link's href and group 2 is its text, which holds the series title.
        MANGA_LINK_PATTERN = Pattern.compile("<a href=\"(.+)\" class=\"\\w+Manga\">(.+)</a>");
        // Group 1 is the page URL and group 2 is the one-based page number; both the selected
        // option and the plain ones match.
        PAGE_OPTION_PATTERN = Pattern.compile("<option value=\"(.+)\" data-page=\"(\\d+)\" (?:class=\"selected\" selected=\"selected\"|class=\"ui-state-default\")>");
        // The lazy group stops at the first closing tag or at the end of the line, so it captures
        // a description that is either whole on one line or continues onto later lines.
        DESCRIPTION_PATTERN = Pattern.compile("<h2 id=\"mangaDescription\">(.+?)(?:</h2>|$)");
        DESCRIPTION_END_PATTERN = Pattern.compile("(.+)</h2>");
        // Group 1 is the cover image's src attribute.
        COVER_PATTERN = Pattern.compile("<div class=\"mangaImage2\"><img src=\"(.+)\"\\salt=\".+\"\\s/></div>");
        CHAPTER_LINK_PATTERN = Pattern.compile("<a href=\"(.+)\" class=\"chapterLink\">");
        // Group 1 is the chapter number with an optional decimal part, and group 3 is the name
        // after the colon and whitespace.
        CHAPTER_TITLE_PATTERN = Pattern.compile("<b>(\\d+(\\.\\d+)?):\\s(.+)</b>");
        // Number-only form, for bold text that carries no chapter name.
        CHAPTER_NUMBER_PATTERN = Pattern.compile("<b>(\\d+(\\.\\d+)?)</b>");
        CHAPTER_DATE_PATTERN = Pattern.compile("<td class=\"chapterDate\">(.+)</td>");
        // Group 1 is the src of the main page image.
        PAGE_IMAGE_PATTERN = Pattern.compile("<img width=\"\\d+\" height=\"\\d+\" id=\"mainImg\" alt=\".+\" srcset=\".+\" src=\"(.+)\" onerror=\".+\" />");

        // Marks loadRandom as available for this source.
        randomSupported = true;
    }

    @Override
    public void search(String query)
    {
        // One task runs per query, and its results arrive through CatalogManager.pendingSeries
        // rather than through a return value.
        AsyncTask task = new SearchTask();
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { query });
    }

    @Override
    public void checkForUpdates(Series manga)
    {
        // Both tasks get null lines, so each downloads the series page on its own, and markNew is
        // true so unseen chapters are reported as new.
        AsyncTask task = new CoverImageTask();
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MangaLoadParams[] { new MangaLoadParams(manga, null) });

        task = new ChapterListTask();
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ChapterLoadParams[] { new ChapterLoadParams(manga, true, null) });
    }

    @Override
    public void loadPageList(Book chapter)
    {
        // An empty page list means this chapter's pages have not been listed yet.
        if (chapter.getPages().isEmpty())
        {
            AsyncTask task = new PageListTask();
            tasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PageLoadParams[] { new PageLoadParams(chapter, false) });
        }
    }

    @Override
    public void fetchPage(Page page)
    {
        // The network is used only when loadBitmap returns null; a page that already has a bitmap
        // is left alone.
        Bitmap image = page.loadBitmap();
        if (image == null)
        {
            AsyncTask task = new PageImageTask();
            tasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Page[] { page });
        }
    }

    @Override
    public void loadDetails(Series manga)
    {
        AsyncTask task = new DescriptionTask();
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Series[] { manga });
    }

    @Override
    public void loadRandom()
    {
        // Builds a URL with a random five-character suffix and loads it like a series page, so the
        // series gets its summary, cover and chapters from whatever page that URL returns.
        Series s = new Series();
        StringBuilder rand = new StringBuilder();
        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        int c = 0;
        int seed = 0;
        Random gen = new Random();
        AsyncTask task = new DescriptionTask();

        // Five random characters, each a lowercase letter or a digit
        for (int i = 0; i < 5; i++)
        {
            // seed lies in 0..35. Values 0 to 25 become letters, for example 3 gives 'd', and
            // values 26 to 35 append a digit, for example 30 appends "4".
            seed = gen.nextInt(chars.length);

            if (seed < 26)
            {
                c = 'a' + seed;
                rand.append((char) c);
            }
            else
            {
                rand.append(seed - 26);
            }
        }

        // A series' url field holds its page URL; DescriptionTask
        // downloads whatever is stored there.
        s.url = RANDOM_URL + rand.toString();
        // The source is set so that later calls made for this series reach this scraper.
        s.source = this;

        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Series[] { s });
    }

    /**
     * Runs the site's directory search and publishes every linked series it finds to
     * CatalogManager.
     */
    private static class SearchTask extends android.os.AsyncTask<String, Void, Void>
    {
        private List<Series> results;

        private SearchTask()
        {
            results = new LinkedList<>();
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // A task that is cancelled before it starts returns without downloading anything.
            if (isCancelled())
            {
                return null;
            }

        	Series manga = null;
            // The query is lowercased and spaces become '+', so "One Piece" is sent as
            // "one+piece"; other characters that a URL cannot hold are percent-encoded.
            List<String> lines = downloadPage(SEARCH_URL + Uri.encode(params[0].toLowerCase()).replace("%20", "+"));
            Matcher matcher;

            for (String line : lines)
            {
                // This cheap contains test filters lines before the regex, so only lines with
                // those class names are matched.
                if (line.contains("closedManga") || line.contains("openManga"))
                {
                    matcher = MANGA_LINK_PATTERN.matcher(line);

                    if (matcher.find())
                    {
                        manga = new Series();
                        manga.source = CatalogManager.getInstance().getScraper(SOURCE_NAME);
                        // fromHtml decodes entities, so a title containing "&amp;" is stored with
                        // a plain "&".
                        manga.title = Html.fromHtml(matcher.group(2)).toString();
                        // Relative hrefs get the site prefix, for example "/en/x/" becomes
                        // BASE_URL + "/en/x/".
                        manga.url = matcher.group(1).startsWith(BASE_URL) ? matcher.group(1) : BASE_URL + matcher.group(1);

                        results.add(manga);
                    }
                }
            }

            // The results replace the previous contents of pendingSeries, and searchFinished is
            // set on the background thread before onPostExecute asks the activity to refresh.
            CatalogManager.getInstance().pendingSeries.clear();
            CatalogManager.getInstance().pendingSeries.addAll(results);
            CatalogManager.getInstance().searchFinished = true;
        	return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
        	// The refresh happens only while a main activity is attached.
        	if (CatalogManager.getInstance().mainActivity != null)
            {
        		CatalogManager.getInstance().mainActivity.refreshSearch();
        	}
            // Each task removes itself both here and in onCancelled, so the tasks list holds only
            // tasks that are still running.
            tasks.remove(this);
        }

        @Override
        public void onCancelled()
        {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * Downloads a series page, extracts its summary, then reuses the same lines to start the cover
     * and chapter loads.
     */
    private static class DescriptionTask extends android.os.AsyncTask<Series, Void, Void>
    {
        private Series manga;
        /**
         * The lines are kept after doInBackground so that onPostExecute can hand them on without a
         * second download.
         */
        private List<String> lines;

        private DescriptionTask()
        {
            this.manga = null;
            lines = new LinkedList<>();
        }

        @Override
        protected Void doInBackground(Series... params)
        {
            if (isCancelled())
            {
                return null;
            }

            manga = params[0];
            StringBuilder synopsis = new StringBuilder();
            lines = downloadPage(manga.url);
            boolean foundDescription = false;
            Matcher matcher;

            // The description can span several lines; capture starts at the heading line and
            // continues until a line ending in </h2>, joining continuation lines with one space. A
            // heading line that holds </h2> itself is the whole description.
            for (String line : lines)
            {
                if (foundDescription)
                {
                    // A bare closing tag ends the capture and adds no text.
                    if (line.equals("</h2>"))
                    {
                        foundDescription = false;
                    }
                    else if (line.endsWith("</h2>"))
                    {
                        // Group 1 is everything before the closing tag on this final line.
                        matcher = DESCRIPTION_END_PATTERN.matcher(line);

                        if (matcher.find())
                        {
                            synopsis.append(matcher.group(1));
                        }

                        foundDescription = false;
                    }
                    else
                    {
                        synopsis.append(" ");
                        synopsis.append(line);
                    }
                }
                else if (line.contains("id=\"mangaDescription\""))
                {
                    matcher = DESCRIPTION_PATTERN.matcher(line);

                    if (matcher.find())
                    {
                        synopsis.append(matcher.group(1));
                    }

                    // Capture continues on later lines only when the heading line has no closing
                    // tag.
                    foundDescription = !line.contains("</h2>");
                }
            }

            // The joined text is turned from HTML into plain text, which removes tags and decodes
            // entities.
            manga.summary = Html.fromHtml(synopsis.toString()).toString();
            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            // Both tasks receive the lines already downloaded here, and the chapter load uses
            // markNew false, so chapters found this way are added but not reported as new.
            AsyncTask task = new CoverImageTask();
            tasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MangaLoadParams[] { new MangaLoadParams(manga, lines) });

            task = new ChapterListTask();
            tasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ChapterLoadParams[] { new ChapterLoadParams(manga, false, lines) });

            // This is set before either task started above can apply its result, because their
            // onPostExecute runs later on this same UI thread; CoverImageTask compares against it
            // before refreshing.
            CatalogManager.getInstance().currentSeries = manga;

            if (CatalogManager.getInstance().mainActivity != null)
            {
                CatalogManager.getInstance().mainActivity.refreshSeriesView();
            }

            tasks.remove(this);
        }

        @Override
        public void onCancelled()
        {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * Finds the cover image URL on a series page and downloads the image.
     */
    private static class CoverImageTask extends android.os.AsyncTask<MangaLoadParams, Void, Void>
    {
        private Series manga;
        private Bitmap cover;

        private CoverImageTask()
        {
            manga = null;
            cover = null;
        }

        @Override
        protected Void doInBackground(MangaLoadParams... params)
        {
            if (isCancelled())
            {
                return null;
            }

            manga = params[0].manga;
            List<String> lines = params[0].lines;
            Matcher matcher;
            String imageUrl = "";

            // Null lines, as passed by checkForUpdates, mean this task downloads the page itself.
            if (lines == null)
            {
                lines = downloadPage(manga.url);
            }

            for (String line : lines)
            {
                if (line.contains("mangaImage2"))
                {
                    matcher = COVER_PATTERN.matcher(line);

                    if (matcher.find())
                    {
                        imageUrl = matcher.group(1);

                        if (!imageUrl.startsWith("https:"))
                        {
                            imageUrl = "https:" + imageUrl;
                        }

                        // Only the first matching cover line is used.
                        break;
                    }
                }
            }

            // imageUrl stays empty when no line matched, and then no image is requested.
            if (!imageUrl.isEmpty())
            {
                cover = downloadImage(imageUrl);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            // A missing cover leaves the series' current cover unchanged.
            if (manga != null && cover != null)
            {
                manga.setCover(cover);

                // The view is refreshed only when the series being shown is this one.
                if (CatalogManager.getInstance().currentSeries == manga && CatalogManager.getInstance().mainActivity != null)
                {
                    CatalogManager.getInstance().mainActivity.refreshSeriesView();
                }
            }
            tasks.remove(this);
        }

        @Override
        public void onCancelled()
        {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * Parses the chapter table row by row. A link line opens a row, a bold line sets the number
     * and title, and the date cell closes the row.
     */
    private static class ChapterListTask extends android.os.AsyncTask<ChapterLoadParams, Void, Void>
    {
        private Series manga;
        /**
         * chapters collects rows not already in the series, and newChapters is the subset to
         * report as new when markNew is set.
         */
        private List<Book> chapters;
        private List<Book> newChapters;

        private ChapterListTask()
        {
            manga = null;
            chapters = new LinkedList<>();
            newChapters = new LinkedList<>();
        }

        @Override
        protected Void doInBackground(ChapterLoadParams... params)
        {
            if (isCancelled())
            {
                return null;
            }

            Book chapter = null;
            boolean foundChapter = false;
            Date date = null;
            Calendar cal = null;
            Matcher matcher;
            manga = params[0].manga;
            List<String> lines = params[0].lines;

            if (lines == null)
            {
                lines = downloadPage(manga.url);
            }

            for (String line : lines)
            {
                // While foundChapter is true, every line is inspected until the date cell ends the
                // current row.
                if (line.contains("chapterLink") || foundChapter)
                {
                    if (!foundChapter)
                    {
                        // A new Book starts at each link line; if the link regex fails, url stays
                        // unset but the rest of the row is still parsed.
                        chapter = new Book();
                        chapter.series = manga;
                        matcher = CHAPTER_LINK_PATTERN.matcher(line);

                        if (matcher.find())
                        {
                            // Here url holds the chapter's page URL, which PageListTask later
                            // downloads; relative links get BASE_URL in front.
                            chapter.url = matcher.group(1).startsWith(BASE_URL) ? matcher.group(1) : BASE_URL + matcher.group(1);
                        }

                        foundChapter = true;
                    }
                    else
                    {
                        // A line matches at most one of the two patterns. "<b>12: Fight</b>" gives
                        // number 12.0f and title "Ch. 12: Fight", while "<b>13</b>" gives "Ch.
                        // 13".
                        if (line.contains("<b>"))
                        {
                            matcher = CHAPTER_TITLE_PATTERN.matcher(line);
                            if (matcher.find())
                            {
                                // The chapter number is kept as a float, so "12.5"
                                // becomes 12.5f and the title "Ch. 12.5: " plus the decoded name.
                                chapter.number = Float.parseFloat(matcher.group(1));
                                chapter.title = "Ch. " + matcher.group(1) + ": " + Html.fromHtml(matcher.group(3)).toString();
                            }

                            matcher = CHAPTER_NUMBER_PATTERN.matcher(line);
                            if (matcher.find())
                            {
                                chapter.number = Float.parseFloat(matcher.group(1));
                                chapter.title = "Ch. " + matcher.group(1);
                            }
                        }
                        else if (line.contains("class=\"chapterDate\""))
                        {
                            // Relative labels map to midnight of the current local day, so
                            // "Yesterday" at any hour gives the start of the previous day.
                            if (line.contains("Today") || line.contains("Yesterday"))
                            {
                                cal = new GregorianCalendar();
                                date = new Date();
                                cal.setTime(date);
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);

                                if (line.contains("Yesterday"))
                                {
                                    cal.add(Calendar.DAY_OF_WEEK, -1);
                                }

                                chapter.updated = cal.getTime();
                            }
                            else
                            {
                                matcher = CHAPTER_DATE_PATTERN.matcher(line);
                                if (matcher.find())
                                {
                                    try
                                    {
                                        // The site's English month names are parsed with the
                                        // pattern "MMM dd, yyyy", whatever the device's language.
                                        date = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).parse(matcher.group(1));
                                        chapter.updated = date;
                                    }
                                    catch (Exception ex)
                                    {
                                        // An unparseable date becomes the epoch and is logged, and
                                        // the chapter is still kept.
                                        chapter.updated = new Date(0L);
                                        Utils.Logger.error("MangaEdenScraper", "Failed to parse chapter date", ex);
                                    }
                                }
                            }

                            // A chapter is recorded only when its date cell is reached, so a row
                            // without one is never added, and chapters the series already contains
                            // are skipped.
                            if (!manga.getChapters().contains(chapter))
                            {
                                chapters.add(chapter);

                                // Only loads started from checkForUpdates mark chapters as new;
                                // loads that follow a description fetch only add them to the
                                // series.
                                if (params[0].markNew)
                                {
                                    newChapters.add(chapter);
                                }
                            }

                            // Resetting here lets the next link line start a fresh row.
                            foundChapter = false;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            // The first unseen chapter in page order is loaded in license-check mode, which only
            // looks for the licensed notice and lists no pages.
            if (chapters.size() > 0)
            {
                AsyncTask task = new PageListTask();
                tasks.add(task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PageLoadParams[] { new PageLoadParams(chapters.get(0), true) });
            }

            for (Book chapter : chapters)
            {
                // Chapters are added here on the UI thread rather than from the background thread.
                manga.addChapter(chapter);
            }

        	if (!newChapters.isEmpty())
            {
                for (Book chapter : newChapters)
                {
                    // A chapter already in recentChapters is not added a second time.
                    if (!CatalogManager.getInstance().recentChapters.contains(chapter))
                    {
                        CatalogManager.getInstance().recentChapters.add(chapter);
                    }
                }

                CatalogManager.getInstance().sortRecentChapters();

                if (CatalogManager.getInstance().mainActivity != null)
                {
                    CatalogManager.getInstance().mainActivity.refreshRecentChapters();
                }

                Utils.notifyNewChapters(newChapters);
                // The catalog is written only when new chapters were reported.
                CatalogManager.getInstance().requestCatalogWrite();
        	}

            // Sorting happens after the additions, since the chapters were appended in the order
            // the page lists them.
            manga.sortChapters();

        	if (CatalogManager.getInstance().mainActivity != null)
            {
        		CatalogManager.getInstance().mainActivity.refreshLibrary();
        		CatalogManager.getInstance().mainActivity.refreshSeriesView();
        	}

        	if (CatalogManager.getInstance().pagerActivity != null)
            {
        		CatalogManager.getInstance().pagerActivity.refreshPages();
        	}

            if (CatalogManager.getInstance().stitcherActivity != null)
            {
                CatalogManager.getInstance().stitcherActivity.refreshPages();
            }

            tasks.remove(this);
        }

        @Override
        public void onCancelled()
        {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * Works in two modes. In list mode it collects the options of a chapter's page selector, and
     * in license mode it only checks whether the chapter page carries the licensed notice.
     */
    private static class PageListTask extends android.os.AsyncTask<PageLoadParams, Void, Void>
    {
        private Book chapter;
        private List<Page> pages;
        private boolean checkLicense;
        private boolean licensed;

        private PageListTask()
        {
            chapter = null;
            checkLicense = false;
            // This stays true unless the notice line is found.
            licensed = true;
            pages = new LinkedList<>();
        }

        @Override
        protected Void doInBackground(PageLoadParams... params)
        {
            if (isCancelled())
            {
                return null;
            }

        	chapter = params[0].chapter;
            checkLicense = params[0].checkLicense;
            Page page;
            Matcher matcher;

            // With a null chapter nothing is downloaded, although onPostExecute in list mode still
            // refreshes the views and saves.
            if (chapter == null)
            {
            	return null;
            }

            List<String> lines = downloadPage(chapter.url);

            for (String line : lines)
            {
                if (checkLicense)
                {
                    // In license mode only this notice is searched for, and the first hit stops
                    // the scan.
                    if (line.contains("We are sorry but this manga has been licensed"))
                    {
                        licensed = false;
                        break;
                    }
                }
                else
                {
                    if (line.contains("pageSelect"))
                    {
                        // Split the line so that each tag and each text run stands alone
                        String[] tags = line.split("(?=<)|(?<=>)");

                        for (String tag : tags)
                        {
                            if (tag.startsWith("<option"))
                            {
                                matcher = PAGE_OPTION_PATTERN.matcher(tag);

                                if (matcher.find())
                                {
                                    page = new Page();
                                    page.series = chapter.series;
                                    page.chapter = chapter;
                                    page.source = matcher.group(1).startsWith(BASE_URL) ? matcher.group(1) : BASE_URL + matcher.group(1);
                                    // data-page is one-based while index is zero-based, so
                                    // data-page="1" gives index 0.
                                    page.index = Integer.parseInt(matcher.group(2)) - 1;
                                    pages.add(page);
                                }
                            }
                            else if (tag.equals("</select>"))
                            {
                                // Scanning stops at the first closing select, so nothing after the
                                // page list is read.
                                return null;
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            // List mode adds the pages and saves the catalog, while license mode only acts when
            // the notice was found.
            if (!checkLicense)
            {
                if (chapter != null)
                {
                    for (Page page : pages)
                    {
                        chapter.addPage(page);
                    }
                }

                if (CatalogManager.getInstance().pagerActivity != null)
                {
                    CatalogManager.getInstance().pagerActivity.refreshPages();
                }

                if (CatalogManager.getInstance().stitcherActivity != null)
                {
                    CatalogManager.getInstance().stitcherActivity.refreshPages();
                }

                CatalogManager.getInstance().save();
            }
            else if (!licensed)
            {
                // Only an unlicensed result is reported; a licensed result changes nothing.
                CatalogManager.getInstance().seriesAvailable = false;

                if (CatalogManager.getInstance().mainActivity != null)
                {
                    CatalogManager.getInstance().mainActivity.refreshSeriesView();
                }
            }

            tasks.remove(this);
        }

        @Override
        public void onCancelled()
        {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * Downloads a page's HTML, finds its main image and downloads that image.
     */
    private static class PageImageTask extends android.os.AsyncTask<Page, Void, Void>
    {
        private Page page;
        private Bitmap image;

        private PageImageTask()
        {
            page = null;
            image = null;
        }

        @Override
        protected Void doInBackground(Page... params)
        {
            if (isCancelled())
            {
                return null;
            }

            page = params[0];
            List<String> lines = downloadPage(page.source);
            Matcher matcher;

            for (String line : lines)
            {
                // Only the first line with the main image id is examined, and the loop stops there
                // even if the regex fails.
                if (line.contains("id=\"mainImg\""))
                {
                    matcher = PAGE_IMAGE_PATTERN.matcher(line);

                    if (matcher.find())
                    {
                        String imageUrl = matcher.group(1);

                        if (!imageUrl.startsWith("https:"))
                        {
                            // A protocol-relative source gets "https:" in front, as for the cover.
                            imageUrl = "https:" + imageUrl;
                        }

                        image = downloadImage(imageUrl);
                    }

                    break;
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void param)
        {
            // A failed download leaves the page without a bitmap, so a later fetchPage tries
            // again.
            if (image != null)
            {
                page.setBitmap(image);
            }
            tasks.remove(this);
        }

        @Override
        public void onCancelled()
        {
            super.onCancelled();
            tasks.remove(this);
        }
    }

    /**
     * Null lines mean the receiving task downloads the series page itself.
     */
    private static class MangaLoadParams
    {
        Series manga;
        List<String> lines;

        MangaLoadParams(Series series, List<String> page)
        {
            manga = series;
            lines = page;
        }
    }

    private static class ChapterLoadParams
    {
        Series manga;
        /**
         * True when the load comes from checkForUpdates, which reports chapters not yet in the
         * series as new.
         */
        boolean markNew;
        List<String> lines;

        ChapterLoadParams(Series series, boolean markNew, List<String> page)
        {
            manga = series;
            this.markNew = markNew;
            lines = page;
        }
    }

    /**
     * checkLicense chooses between license-check mode and page-list mode in PageListTask.
     */
    private static class PageLoadParams
    {
        Book chapter;
        boolean checkLicense;

        PageLoadParams(Book chap, boolean checkLicense)
        {
            chapter = chap;
            this.checkLicense = checkLicense;
        }
    }
}

/*
 * Scrapes the MangaBat website to search for series, fill in a series' summary, cover and chapter
 * list, list a chapter's page images and download those images, matching the downloaded HTML line
 * by line against regular expressions. Each public override starts an AsyncTask on the thread pool
 * executor and adds it to the inherited tasks collection, and every task removes itself again when
 * it finishes or is cancelled. Parsing runs in doInBackground; search results and the summary are
 * stored there, while the other results reach Series, Book, Page and CatalogManager in
 * onPostExecute on the UI thread, followed by refreshes of whichever activities are open.
 * loadDetails downloads the series page once and hands its lines to the cover and chapter tasks,
 * whereas checkForUpdates starts both without lines, so each downloads the page itself, and asks
 * for unseen chapters to be marked new.
 */
package lannevio.bouyomi.manga;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import lannevio.bouyomi.Book;
import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.Utils;
import lannevio.bouyomi.Page;
import lannevio.bouyomi.Scraper;
import lannevio.bouyomi.Series;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers under the name "MangaBat", which is stored both in url and in siteName; search results
 * use that name to look this scraper up again through CatalogManager.getScraper.
 */
public class MangaBatScraper extends Scraper
{
	/**
	 * These fields are static and are overwritten by every construction, because the static nested
	 * tasks below read them and have no reference to an instance.
	 */
	private static String siteName, searchUrl;
	private static Pattern mangaItemPattern, coverPattern, chapterPattern, chapterLinkPattern, chapterDatePattern, pagePattern;

	public MangaBatScraper()
	{
		super();
		url = "MangaBat";
		randomSupported = false;
		siteName = url;
		searchUrl = "https://mangabat.com/search_manga/";
		mangaItemPattern = Pattern.compile("<a rel=\"nofollow\" href=\"([^\"]+)\" title=\"([^\"]+)\">");
		coverPattern = Pattern.compile("<img class=\"info_image_manga\" onerror=\"javascript:this.src='//mangabat.com/themes/home/images/404-avatar.png';\" src=\"([^\"]+)\" alt=\"[^\"]+\" title=\"[^\"]+\">");
		// Groups: 1 is the link, 3 is the number, 4 is its decimal part and 5 is the subtitle; for
		// "Chapter 12.5: The End", group 3 is "12.5" and group 5 is "The End", because the
		// optional ": " is consumed before group 5.
		chapterPattern = Pattern.compile("<span><a (?:rel=\"nofollow\" )?href=\"([^\"]+)\" title=\".+\">.*Chapter ((\\d+(\\.\\d+)?)(?:\\s?: )?([^<]*))</a></span>");
		chapterLinkPattern = Pattern.compile("<span><a (?:rel=\"nofollow\" )?href=\"([^\"]+)\" title=\"[^\"]+\">([^<]+)</a></span>");
		chapterDatePattern = Pattern.compile("<span>([^<]+)</span>");
		// The lazy prefix leaves the whole run of digits before ".jpg" to group 2, so ".../07.jpg"
		// gives "07".
		pagePattern = Pattern.compile("<img src=\"([^\"]+?(\\d+)\\.jpg)\".*");
	}

	@Override
	public void search(String query)
	{
		SearchTask task = new SearchTask();
		tasks.add(task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
	}

	@Override
	public void loadPageList(Book chapter)
	{
		// A chapter that already has pages is never reloaded.
		if (chapter.getPages().isEmpty())
		{
			PageListTask task = new PageListTask();
			tasks.add(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapter);
		}
	}

	@Override
	public void fetchPage(Page page)
	{
		// A download starts only when loadBitmap returns null.
		if (page.loadBitmap() == null)
		{
			PageBitmapTask task = new PageBitmapTask();
			tasks.add(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page);
		}
	}

	@Override
	public void checkForUpdates(Series series)
	{
		CoverTask coverTask = new CoverTask();
		tasks.add(coverTask);
		// Null lines make the cover and chapter tasks download the series page separately, and
		// markNew true sends any unseen chapters to the recent list and to notifications.
		coverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CoverRequest(series, null));
		ChapterListTask chapterTask = new ChapterListTask();
		tasks.add(chapterTask);
		chapterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ChapterRequest(series, true, null));
	}

	/**
	 * Does nothing; the constructor sets randomSupported to false.
	 */
	@Override
	public void loadRandom()
	{

	}

	@Override
	public void loadDetails(Series series)
	{
		// This task then starts the cover and chapter tasks itself, passing on the page it
		// downloaded.
		DescriptionTask command = new DescriptionTask();
		tasks.add(command);
		command.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, series);
	}

	private static class SearchTask extends AsyncTask<String, Void, Void>
	{
		private List<Series> results;

		public SearchTask()
		{
			results = new LinkedList<>();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// A task cancelled before it starts leaves pendingSeries and searchFinished untouched.
			if (isCancelled()) return null;

			// Lowercase with spaces as underscores, e.g. "One Piece" becomes "one_piece", and other
			// characters that a URL cannot hold percent-encoded.
			List<String> lines = downloadPage(searchUrl + Uri.encode(params[0].toLowerCase().replace(' ', '_')));
			// Lines before the first list item marker are ignored, and only the first title link
			// after each marker becomes a result.
			boolean foundContent = false;
			for (String line : lines)
			{
				if (foundContent)
				{
					Matcher match = mangaItemPattern.matcher(line);
					if (match.find())
					{
						Series manga = new Series();
						manga.source = CatalogManager.getInstance().getScraper(siteName);
						// The series link is stored in url, and every later task downloads the
						// series page from it.
						manga.url = Html.fromHtml(match.group(1)).toString();
						manga.title = match.group(2);
						results.add(manga);
						// every result sits in its own list item, so wait for the next item marker
						foundContent = false;
					}
				}
				else if (line.contains("class=\"update_item list_category\"")) foundContent = true;
			}

			// pendingSeries is replaced as a whole, and an empty search still sets searchFinished
			// with an empty list.
			CatalogManager.getInstance().pendingSeries.clear();
			CatalogManager.getInstance().pendingSeries.addAll(results);
			CatalogManager.getInstance().searchFinished = true;

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			if (CatalogManager.getInstance().mainActivity != null) CatalogManager.getInstance().mainActivity.refreshSearch();
			tasks.remove(this);
		}

		@Override
		public void onCancelled()
		{
			super.onCancelled();
			tasks.remove(this);
		}
	}

	private static class DescriptionTask extends AsyncTask<Series, Void, Void>
	{
		private Series manga;
		/**
		 * The lines are kept so that onPostExecute can give the same page to the cover and chapter
		 * tasks instead of downloading it twice more.
		 */
		private List<String> lines;

		public DescriptionTask()
		{
			super();
			manga = null;
			lines = new LinkedList<>();
		}

		@Override
		protected Void doInBackground(Series... parameters)
		{
			if (isCancelled()) return null;

			manga = parameters[0];
			lines = downloadPage(manga.url);

			// The synopsis begins on the line after the red paragraph and ends at the first line
			// containing "</div>", which is itself appended; each line is unescaped and joined
			// without separators, and without a closing line summary stays unchanged.
			boolean foundContent = false;
			StringBuilder synopsis = new StringBuilder();
			for (String line : lines)
			{
				if (foundContent)
				{
					synopsis.append(Html.fromHtml(line).toString());
					if (line.contains("</div>"))
					{
						manga.summary = synopsis.toString();
						break;
					}
				}
				else if (line.contains("<p style=\"color: red;\">")) foundContent = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			CoverTask coverTask = new CoverTask();
			tasks.add(coverTask);
			coverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CoverRequest(manga, lines));
			ChapterListTask chapterTask = new ChapterListTask();
			tasks.add(chapterTask);
			// markNew is false here, so chapters found while viewing details are added but not
			// announced as new.
			chapterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ChapterRequest(manga, false, lines));
			// This runs on the UI thread before CoverTask's onPostExecute can, so CoverTask's
			// check against currentSeries already sees this series.
			CatalogManager.getInstance().currentSeries = manga;
			tasks.remove(this);
		}

		@Override
		public void onCancelled()
		{
			super.onCancelled();
			tasks.remove(this);
		}
	}

	private static class ChapterListTask extends AsyncTask<ChapterRequest, Void, Void>
	{
		private Series manga;
		private List<Book> chapters;
		private List<Book> newChapters;

		public ChapterListTask()
		{
			super();
			chapters = new LinkedList<>();
			newChapters = new LinkedList<>();
		}

		@Override
		protected Void doInBackground(ChapterRequest... parameters)
		{
			if (isCancelled()) return null;

			manga = parameters[0].manga;
			List<String> lines = parameters[0].lines;
			if (lines == null) lines = downloadPage(manga.url);
			// The list starts only at a line exactly equal to the chapter-list div, with no
			// trimming, and stops at the first line containing "truyen_info_cm".
			boolean foundList = false;
			// Holds a chapter from its link until the following date span; a date span with no
			// pending chapter is ignored.
			Book lastChapter = null;
			for (String line : lines)
			{
				if (foundList)
				{
					Matcher titleMatch = chapterPattern.matcher(line);
					if (titleMatch.find())
					{
						lastChapter = new Book();
						lastChapter.series = manga;
						lastChapter.url = titleMatch.group(1);
						// The chapter page URL in url is what PageListTask downloads.
						lastChapter.number = Float.parseFloat(titleMatch.group(3));
						if (!titleMatch.group(5).isEmpty())
						{
							lastChapter.title = "Ch. " + titleMatch.group(3) + ": " + Html.fromHtml(titleMatch.group(5)).toString();
						}
						else lastChapter.title = "Ch. " + titleMatch.group(3);
					}
					else
					{
						// This covers links without a "Chapter N" caption. They get number 0 and
						// the link text as title.
						Matcher lastTitleMatch = chapterLinkPattern.matcher(line);
						if (lastTitleMatch.find())
						{
							lastChapter = new Book();
							lastChapter.series = manga;
							lastChapter.url = lastTitleMatch.group(1);
							lastChapter.number = 0f;
							lastChapter.title = Html.fromHtml(lastTitleMatch.group(2)).toString();
						}
					}
					// A chapter is kept only once a date span follows it, and a link with no date
					// before the next link is replaced and lost.
					Matcher dateMatch = chapterDatePattern.matcher(line);
					if (lastChapter != null && dateMatch.find())
					{
						try
						{
							// The expected text is a three-letter month, the day and a two-digit
							// year, joined by hyphens.
							SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yy", Locale.ENGLISH);
							lastChapter.updated = sdf.parse(dateMatch.group(1));
						}
						catch (Exception e)
						{
							// An unparseable date falls back to the epoch rather than leaving
							// updated unset. The site's month names are English, whatever the
							// device's language.
							lastChapter.updated = new Date(0);
							Utils.Logger.error("MangaBatScraper", "Failed to parse chapter date", e);
						}
						// Chapters that manga.getChapters() already contains are skipped.
						if (!manga.getChapters().contains(lastChapter))
						{
							chapters.add(lastChapter);
							if (parameters[0].markNew) newChapters.add(lastChapter);
						}
						// Later plain spans of the row belong to no chapter.
						lastChapter = null;
					}
					// The stop check comes after the date handling, so a date on this same line
					// still counts.
					if (line.contains("truyen_info_cm")) break;
				}
				else if (line.equals("<div class=\"chapter-list\">")) foundList = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			for (Book chapter : chapters)
			{
				manga.addChapter(chapter);
			}
			// Recent chapters, notifications and the catalog write happen only for new chapters,
			// but sorting and refreshes happen every time.
			if (!newChapters.isEmpty())
			{
				for (Book chapter : newChapters)
				{
					// Keeps recentChapters free of duplicate entries.
					if (!CatalogManager.getInstance().recentChapters.contains(chapter))
					{
						CatalogManager.getInstance().recentChapters.add(chapter);
					}
				}
				CatalogManager.getInstance().sortRecentChapters();
				if (CatalogManager.getInstance().mainActivity != null) CatalogManager.getInstance().mainActivity.refreshRecentChapters();
				Utils.notifyNewChapters(newChapters);
				CatalogManager.getInstance().requestCatalogWrite();
			}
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

	private static class CoverTask extends AsyncTask<CoverRequest, Void, Void>
	{
		private Bitmap bitmap;
		private Series manga;
		private String coverUrl;

		public CoverTask()
		{
			super();
			bitmap = null;
			manga = null;
			coverUrl = "";
		}

		@Override
		protected Void doInBackground(CoverRequest... parameters)
		{
			if (isCancelled()) return null;

			manga = parameters[0].manga;
			List<String> lines = parameters[0].lines;
			if (lines == null) lines = downloadPage(manga.url);
			for (String line : lines)
			{
				// The cheap substring test skips the regex on most lines.
				if (!line.contains("info_image_manga")) continue;
				Matcher imageMatch = coverPattern.matcher(line);
				if (imageMatch.find())
				{
					coverUrl = imageMatch.group(1);
					break;
				}
			}
			// When no cover matched, bitmap stays null and onPostExecute leaves the cover
			// unchanged.
			if (coverUrl == null || coverUrl.isEmpty()) return null;
			bitmap = downloadImage(coverUrl);

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			if (manga != null && bitmap != null)
			{
				manga.setCover(bitmap);
				// The series view is refreshed only when the cover belongs to the series being
				// shown.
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

	private static class PageListTask extends AsyncTask<Book, Void, Void>
	{
		private Book chapter;
		private List<Page> pages;

		public PageListTask()
		{
			chapter = null;
			pages = new LinkedList<>();
		}

		@Override
		protected Void doInBackground(Book... parameters)
		{
			if (isCancelled()) return null;

			chapter = parameters[0];

			boolean foundContent = false;
			for (String line : downloadPage(chapter.url))
			{
				if (foundContent)
				{
					// Splits before every '<' and after every '>' so that each tag stands alone;
					// for example, two adjacent img tags become two pieces, and each is matched on
					// its own.
					String[] strings = line.split("(?=<)|(?<=>)");
					for (String pageLine : strings)
					{
						Matcher pageLink = pagePattern.matcher(pageLine);
						if (pageLink.find())
						{
							Page page = new Page();
							page.series = chapter.series;
							page.chapter = chapter;
							page.source = pageLink.group(1);
							// The trailing file number is 1-based, so "07.jpg" becomes index 6.
							page.index = Integer.parseInt(pageLink.group(2)) - 1;
							pages.add(page);
						}
					}

					// Only the first line after the reader marker is read, so all page images must
					// be on that one line.
					break;
				}
				else if (line.contains("vung_doc") || line.contains("vung-doc")) foundContent = true;

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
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
			// Saves even when no pages were found.
			CatalogManager.getInstance().save();

			tasks.remove(this);
		}

		@Override
		public void onCancelled()
		{
			super.onCancelled();
			tasks.remove(this);
		}
	}

	private static class PageBitmapTask extends AsyncTask<Page, Void, Void>
	{
		private Page page;
		private Bitmap bitmap;

		public PageBitmapTask()
		{
			page = null;
			bitmap = null;
		}

		@Override
		protected Void doInBackground(Page... parameters)
		{
			if (isCancelled()) return null;
			page = parameters[0];
			if (page != null)
			{
				bitmap = downloadImage(page.source);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void param)
		{
			// A failed or skipped download leaves the page's bitmap unchanged.
			if (page != null && bitmap != null)
			{
				page.setBitmap(bitmap);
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
	 * Null lines tell CoverTask to download the series page itself.
	 */
	private static class CoverRequest
	{
		Series manga;
		List<String> lines;

		CoverRequest(Series manga, List<String> lines)
		{
			this.manga = manga;
			this.lines = lines;
		}
	}

	/**
	 * markNew decides whether newly found chapters also go to the recent list and to
	 * notifications.
	 */
	private static class ChapterRequest
	{
		Series manga;
		boolean markNew;
		List<String> lines;

		ChapterRequest(Series manga, boolean markNew, List<String> lines)
		{
			this.manga = manga;
			this.markNew = markNew;
			this.lines = lines;
		}
	}
}

/*
 * Keeps the app's single in-memory library of manga series and chapters, saves it as an XML
 * catalog in the .bouyomi folder of external storage, and holds the scraper sources, cached
 * preferences and links to whichever activities are attached. Activities set mainActivity (and the
 * reader fields) and call init before most other methods, because preference, permission and
 * dialog code reach through mainActivity. Loading runs on the AsyncTask thread pool: a SAX handler
 * rebuilds series, chapters and pages, and the main thread then adds them to mSeries, requeues
 * downloads and reopens a reader chapter being restored. Saves go through one CatalogWriteTask at
 * a time, and requests made meanwhile fold into a single rerun. Each save writes covers and then a
 * temporary catalog that is renamed over catalog.xml. Network changes and preference refreshes
 * start or stop the page downloader and the update timer.
 */
package lannevio.bouyomi;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lannevio.bouyomi.activities.MainActivity;
import lannevio.bouyomi.activities.PagerReaderActivity;
import lannevio.bouyomi.activities.StitcherReaderActivity;
import lannevio.bouyomi.Utils.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogManager
{
	/**
	 * Created eagerly when the class loads, so the constructor has filled the scraper map before
	 * any caller can reach the instance.
	 */
	private static CatalogManager mInstance = new CatalogManager();
	public static CatalogManager getInstance()
	{
		return mInstance;
	}
	
	/**
	 * Starts true. It is set false when loadCatalog cannot read or find the catalog, and by
	 * CatalogLoadTask once its results are applied.
	 */
	public boolean mLoadingCatalog = true;
	public boolean searchFinished = true;
	public boolean seriesAvailable = true;
	
	public MainActivity mainActivity = null;
	public PagerReaderActivity pagerActivity = null;
	public StitcherReaderActivity stitcherActivity = null;
	
	/**
	 * The load task queues unfinished chapters into it, and it is started or stopped whenever
	 * preferences or connectivity change.
	 */
	public PageDownloader downloader = new PageDownloader();
	/**
	 * Registered in init and unregistered in stopListening, both through mainActivity.
	 */
	private ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();
	
	/**
	 * Set by init from the scraper preference, by setScraper, or lazily by getCurrentScraper.
	 */
	private Scraper mCurrentScraper;
	
	private UpdateTimer mUpdateTimer = new UpdateTimer();
	
	/**
	 * Holds the values read by refreshPreferences, all as strings: booleans are stored through
	 * Boolean.toString, so callers compare against "true".
	 */
	private Map<String, String> mPreferenceCache = new HashMap<String, String>();
	public String getPreference(String key)
	{
		// A key not yet cached yields an empty string, which never equals "true", so a boolean
		// option reads as off until refreshPreferences has run.
		if(mPreferenceCache.containsKey(key))
			return mPreferenceCache.get(key);
		else
			return "";
	}
	/**
	 * Looked up by getScraper, both for the scraper preference and for the host attribute read
	 * back from the catalog.
	 */
	private Map<String, Scraper> mScrapers = new HashMap<String, Scraper>();
	
	public List<Series> pendingSeries = new LinkedList<Series>();
	/**
	 * The loaded library. Every iteration or change of it in this class holds its monitor, because
	 * the write task walks it from a pool thread.
	 */
	public final List<Series> mSeries = new LinkedList<Series>();
	/**
	 * Chapters updated within the last seven days. sortRecentChapters sorts them newest first each
	 * time addSeries adds to the list. Membership and removal use contains and remove.
	 */
	public List<Book> recentChapters = new LinkedList<Book>();
	/**
	 * Chapters waiting for download. writeCatalog marks each member queued="yes" so that a later
	 * load can requeue it.
	 */
	public List<Book> queuedChapters = new LinkedList<Book>();
	/**
	 * The buffer the load task fills with chapters whose queued attribute is yes. It is cleared at
	 * the start of each load.
	 */
	private List<Book> mUnfinishedChapters = new LinkedList<Book>();
	
	/**
	 * Starts as an empty placeholder. CatalogLoadTask replaces it and currentSeries with loaded
	 * objects when a restore finds a match.
	 */
	public Book mCurrentChapter = new Book();
	public Series currentSeries = new Series();
	/*
	** These members are used to restore a reader activity's state once the catalog is loaded.
	** The page is null unless a restore is pending.
	*/
	private Page mRestoredStateLastPage = null;
	private int mRestoredStateSeriesHash = 0;
	private int mRestoredStateChapterHash = 0;
	
	/**
	 * Set from the disclaimer flag file in loadCatalog or by the dialog's OK button. While it is
	 * true, writeCatalog creates the flag file.
	 */
	private boolean mDisclaimerIsAccepted = false;
	/**
	 * Keeps the disclaimer dialog to one showing per process.
	 */
	private boolean mDisclaimerDialogShown = false;
	
	/**
	** A write requested while another one is running is deferred
	** until the running one finishes.
	*/
	private CatalogWriteTask mCatalogWriteTask = null;
	/**
	 * Set when a save is requested while mCatalogWriteTask runs, or by writeCatalog after a
	 * failure. The finishing task's onPostExecute then clears it and starts one more task.
	 */
	private boolean mCatalogUpdatePending = false;
	/**
	 * Counts consecutive failed catalog writes; a successful rename resets it to zero. A retry is
	 * queued only while the count stays below five, so after the fifth failure in a row no
	 * automatic retry follows.
	 */
	private int mCatalogWriteFailures = 0;
	
	/**
	 * Private, so only the static instance exists. It registers five scrapers under the names used
	 * as keys.
	 */
	private CatalogManager()
	{
		mScrapers.put("Manga Eden", new lannevio.bouyomi.manga.MangaEdenSource());
		mScrapers.put("Mangapanda", new lannevio.bouyomi.manga.MangapandaScraper());
		mScrapers.put("Mangareader", new lannevio.bouyomi.manga.MangareaderScraper());
		mScrapers.put("MangaTown", new lannevio.bouyomi.manga.MangaTownScraper());
		mScrapers.put("MangaBat", new lannevio.bouyomi.manga.MangaBatScraper());
	}
	
	/**
	 * Returns false when no main activity is attached, since the connectivity service is reached
	 * through it.
	 */
	private boolean isNetworkConnected()
	{
		if(mainActivity == null)
			return false;
		ConnectivityManager connectivityManager = (ConnectivityManager)
				mainActivity.getSystemService(MainActivity.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Checks the Wi-Fi network specifically, so it can be false while isNetworkConnected is true
	 * on mobile data.
	 */
	private boolean isWifiConnected()
	{
		if(mainActivity == null)
			return false;
		ConnectivityManager connectivityManager = (ConnectivityManager)
				mainActivity.getSystemService(MainActivity.CONNECTIVITY_SERVICE);
		NetworkInfo wifiActiveNetworkInfo = (connectivityManager != null) ? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		return wifiActiveNetworkInfo != null && wifiActiveNetworkInfo.isConnected();
	}
	
	/**
	 * Example: on mobile data with download_wifi_only "true", the result is false. With the
	 * preference "false", or still uncached (""), the same connection allows downloads.
	 */
	public boolean isDownloadAllowed()
	{
		return isNetworkConnected() && (isWifiConnected() || !getPreference("download_wifi_only").equals("true"));
	}
	
	/**
	 * Follows the same rule as isDownloadAllowed, but is gated by updates_wifi_only instead.
	 */
	private boolean canUpdate()
	{
		return isNetworkConnected() && (isWifiConnected() || !getPreference("updates_wifi_only").equals("true"));
	}
	
	/**
	 * Returns null for an unknown name, and so for a host value that matches no registered
	 * scraper.
	 */
	public Scraper getScraper(String name)
	{
		if(mScrapers.containsKey(name))
			return mScrapers.get(name);
		return null;
	}
	
	/**
	 * The public entry point adds the series and then saves covers and catalog. The load path
	 * instead adds series without saving.
	 */
	public void addSeries(Series series)
	{
		addSeries(series, true);
		if(mainActivity != null)
			mainActivity.refreshLibrary();
	}
	
	/**
	 * Does nothing when updates are not allowed on the current network. Otherwise each series' own
	 * scraper checks it, under the mSeries lock so the list cannot change meanwhile.
	 */
	public void refreshAll()
	{
		if(!canUpdate())
			return;
		synchronized(mSeries)
		{
			for(Series series : mSeries)
				series.source.checkForUpdates(series);
		}
	}
	
	/**
	 * Removes the series from the library and schedules a save through the private overload.
	 */
	public void removeSeries(Series series)
	{
		removeSeries(series, true);
	}
	
	/**
	 * The order matters: in-memory lists and downloads are cleared first, then any running write
	 * is waited for, and only then are the app folder and app data removed.
	 */
	public void clearAllData()
	{
		removeAllSeries();
		
		recentChapters.clear();
		
		mainActivity.refreshRecentChapters();
		
		downloader.clearDownloads();
		mainActivity.updateDownloadStatus();
		
		// A catalog write still running or due would make the folder again, so it ends first.
		try
		{
			// get blocks the calling thread until doInBackground returns. The task's onPostExecute
			// still runs later, but because the pending flag is cleared next, it only releases the
			// task instead of writing again.
			if(mCatalogWriteTask != null)
				mCatalogWriteTask.get();
		} catch(Exception e)
		{
			Logger.warn("Core", "Catalog write failed before clearing data", e);
		}
		mCatalogUpdatePending = false;
		
		// deleteRecursive stops at the first entry it cannot remove.
		deleteRecursive(new File(Environment.getExternalStorageDirectory(), ".bouyomi"));
		
		// Also clears the SharedPreferences
		if(mainActivity != null
		&& mainActivity.getApplicationContext() != null
		&& mainActivity.getApplicationContext().getSystemService(MainActivity.ACTIVITY_SERVICE) != null)
			((ActivityManager)(mainActivity.getApplicationContext()
				.getSystemService(MainActivity.ACTIVITY_SERVICE)))
				.clearApplicationUserData();
		
	}
	
	/**
	 * An unknown name leaves the current scraper unchanged. A known one also shows or hides the
	 * random-item entry according to that scraper's randomSupported.
	 */
	public void setScraper(String name)
	{
		if(mScrapers.containsKey(name))
		{
			mCurrentScraper = mScrapers.get(name);
			if(mCurrentScraper != null)
				mainActivity.setRandomItemVisible(mCurrentScraper.randomSupported);
		}
	}
	
	/**
	 * Each series is cleaned up with updateCatalog false and collected, and is removed only after
	 * the loop. Removing from a LinkedList while a for-each walks it throws
	 * ConcurrentModificationException.
	 */
	public void removeAllSeries()
	{
		List<Series> removeList = new LinkedList<Series>();
		synchronized(mSeries)
		{
			for(Series series : mSeries)
			{
				removeSeries(series, false);
				removeList.add(series);
			}
			for(Series series : removeList)
				mSeries.remove(series);
		}
		// Passing true makes the now empty catalog get written; saveLater would otherwise skip an
		// empty library.
		saveLater(true);
		if(mainActivity != null)
			mainActivity.refreshLibrary();
	}
	
	/**
	 * Drops chapters older than seven days (604,800,000 ms). They are collected first and removed
	 * afterwards, for the same iteration reason as in removeAllSeries.
	 */
	public void pruneRecentChapters()
	{
		List<Book> removeList = new LinkedList<Book>();
    	for(Book chapter : recentChapters)
        {
            if(System.currentTimeMillis() - chapter.updated.getTime() > 7L * 24L * 60L * 60L * 1000L)
                removeList.add(chapter);
        }
        for(Book chapter : removeList)
            recentChapters.remove(chapter);
	}
	
	/**
	 * Falls back to the Mangapanda scraper when none has been chosen, the same default that init
	 * writes for an invalid preference.
	 */
	public Scraper getCurrentScraper()
	{
		if(mCurrentScraper == null)
			mCurrentScraper = mScrapers.get("Mangapanda");
		return mCurrentScraper;
	}
	
	/**
	 * Needs mainActivity set. It registers the connectivity receiver, creates the notification
	 * channel, loads preferences and repairs invalid ones.
	 */
	public void init()
	{
		// Initialize atributes.
		PreferenceManager.setDefaultValues(mainActivity.getApplicationContext(), R.xml.preferences, false);
		
		/*
		** Register receiver for active network broadcasts.
		*/
        IntentFilter connectionAction = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mainActivity.registerReceiver(mConnectivityReceiver, connectionAction);
        
        // NotificationChannel exists only from API 26, so earlier versions skip this step.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // API level 26
    	{
        	NotificationChannel channel = new NotificationChannel("bouyomi_updates", 
    				"Updates", NotificationManager.IMPORTANCE_DEFAULT);
    		NotificationManager notificationManager = (NotificationManager) 
    				mainActivity.getSystemService(MainActivity.NOTIFICATION_SERVICE);
    		if(notificationManager != null)
    			notificationManager.createNotificationChannel(channel);
    	}
        
        refreshPreferences();
        // An unregistered scraper, or a reader type or orientation outside its two accepted
        // values, resets all three preferences, not just the bad one. Example: reader_type
        // "Scroller" with the other two valid still rewrites scraper to Mangapanda.
        if(!mScrapers.containsKey(getPreference("scraper"))
        || (!getPreference("reader_type").equals("Pager")
        &&  !getPreference("reader_type").equals("Stitcher"))
        || (!getPreference("reader_orientation").equals("Portrait")
        &&  !getPreference("reader_orientation").equals("Landscape")))
        {
        	Logger.warn("Core", "mScrapers.containsKey("+ getPreference("scraper") +") = " + mScrapers.containsKey(getPreference("scraper")));
        	Logger.warn("Core", "getPreference(reader_type) = \"" + getPreference("reader_type") + "\"");
        	Logger.warn("Core", "getPreference(reader_orientation) = \"" + getPreference("reader_orientation") + "\"");
        	Logger.warn("Core", "getPreference(scraper) = \"" + getPreference("scraper") + "\"");
        	SharedPreferences.Editor editor = 
        			PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
        	editor.putString("scraper", "Mangapanda");
        	editor.putString("reader_type", "Pager");
        	editor.putString("reader_orientation", "Portrait");
        	// apply writes to disk asynchronously but updates the in-memory preferences at once,
        	// so the refreshPreferences call that follows reads the new values.
        	editor.apply();
        	refreshPreferences();
        }
        // Read after any reset, so an invalid stored scraper has already been replaced by
        // Mangapanda here.
        mCurrentScraper = mScrapers.get(getPreference("scraper"));
	}
	
	/**
	 * Bundles the catalog stream with the buffer for queued chapters, since the task takes a
	 * single parameter type.
	 */
	private class CatalogInput
	{
		CatalogInput(InputStream stream, List<Book> chapterBuffer)
		{
			this.stream = stream;
			this.chapterBuffer = chapterBuffer;
		}
		InputStream stream;
		List<Book> chapterBuffer;
	}
	
	/**
	 * SAX callbacks build the object graph in document order. A series element opens a Series,
	 * each chapter element is attached to it, and each page_pager element is attached to the
	 * current chapter. This relies on the nesting that writeCatalog produces.
	 */
	private static class CatalogXmlHandler extends DefaultHandler
	{
		private List<Book> mChapterBuffer;
		/**
		 * Filled as each series element closes, and read by CatalogLoadTask only after parse
		 * returns normally.
		 */
		List<Series> mParsedSeries = new LinkedList<Series>();
		
		CatalogXmlHandler(List<Book> chapterBuffer)
		{
			mChapterBuffer = chapterBuffer;
		}
		
		@SuppressWarnings("PointlessBooleanExpression")
		@Override
		public void startElement(String url, String localName, String qualifiedName, Attributes attributes)
		{
			switch(localName)
			{
			case "series":
				currentSeries = new Series();
				// Attribute names must stay in step with writeCatalog: "source" holds the url
				// here, while on a chapter "numlocal" holds downloadedPages, "local" downloaded and
				// "source" url.
				currentSeries.title = attributes.getValue("title");
				currentSeries.summary = attributes.getValue("summary");
				currentSeries.url = attributes.getValue("source");
				currentSeries.source = CatalogManager.getInstance().getScraper(attributes.getValue("host"));
				// getValue returns null for a missing attribute, so a series element without read
				// or local throws NullPointerException here. CatalogLoadTask catches that as a
				// failed load.
				currentSeries.read = attributes.getValue("read").equals("yes");
				currentSeries.downloaded = attributes.getValue("local").equals("yes");
				break;
				
			case "chapter":
				currentChapter = new Book();
				currentChapter.series = currentSeries;
				currentChapter.title = attributes.getValue("title");
				// The number is written by appending a float, e.g. 12.5 as "12.5" and 3 as "3.0",
				// which parseFloat reads back unchanged.
				currentChapter.number = Float.parseFloat(attributes.getValue("number"));
				currentChapter.downloadedPages = Integer.parseInt(attributes.getValue("numlocal"));
				currentChapter.downloaded = attributes.getValue("local").equals("yes");
				currentChapter.finished = attributes.getValue("read").equals("yes");
				currentChapter.url = attributes.getValue("source");
				// date holds epoch milliseconds, as written from updated.getTime().
				currentChapter.updated = new Date(Long.parseLong(attributes.getValue("date")));
				currentChapter.currentPage = Integer.parseInt(attributes.getValue("index"));
				currentSeries.addChapter(currentChapter);
				
				// Chapters dated less than seven days ago join recentChapters during the parse,
				// before addSeries sees them. The contains check keeps a chapter from being listed
				// twice.
				if(System.currentTimeMillis() - Long.parseLong(attributes.getValue("date")) < 7L * 24L * 60L * 60L * 1000L
				&& !CatalogManager.getInstance().recentChapters.contains(currentChapter))
					CatalogManager.getInstance().recentChapters.add(currentChapter);
				// Queued chapters are only buffered here. onPostExecute hands them to the
				// downloader on the main thread.
				if(attributes.getValue("queued").equals("yes"))
					mChapterBuffer.add(currentChapter);
				
				break;
				
			// Page elements attach to whichever chapter element was opened last.
			case "page_pager":
				Page currentPage = new Page();
				currentPage.series = currentSeries;
				currentPage.chapter = currentChapter;
				currentPage.downloaded = attributes.getValue("local").equals("yes");
				currentPage.source = attributes.getValue("source");
				currentPage.index = Integer.parseInt(attributes.getValue("index"));
				currentChapter.addPage(currentPage);
				break;
			}
		}
		
		@Override
		public void endElement(String url, String localName, String qualifiedName)
		{
			switch(localName)
			{
			// A series enters mParsedSeries only when its closing tag is seen, after all its
			// chapters and pages have been attached.
			case "series":
				mParsedSeries.add(currentSeries);
				currentSeries = null;
				break;
			
			case "chapter":
				currentSeries.addChapter(currentChapter);
				currentChapter = null;
				break;
			}
		}
		
		private Series currentSeries = null;
		private Book currentChapter = null;
	}
	
	/**
	 * Parses on a pool thread and applies the results in onPostExecute on the main thread.
	 * mSeriesList stays null unless parse returned normally, and onPostExecute treats null as
	 * failure.
	 */
	private static class CatalogLoadTask extends AsyncTask<CatalogInput, Void, Void>
	{
		@Override
		protected Void doInBackground(CatalogInput... args)
		{
			// The buffer is the manager's mUnfinishedChapters. It is cleared so that a reload does
			// not requeue chapters left from an earlier run.
			mChapterBuffer = args[0].chapterBuffer;
			mChapterBuffer.clear();
			// Preset so that a NullPointerException, such as one caused by a missing attribute, is
			// logged with this message.
			String errorDesc = "Null pointer during load";
			try
			{
				// Create a new XML parser and hand over the file stream.
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// The handler reads local names, which parsers give only while processing namespaces.
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// Never resolve external entities
				reader.setEntityResolver(new EntityResolver()
				{
					@Override
					public InputSource resolveEntity(String publicId, String systemId)
					{
						return new InputSource(new StringReader(""));
					}
				});
				CatalogXmlHandler handler = new CatalogXmlHandler(mChapterBuffer);
				reader.setContentHandler(handler);
				// A ParserConfigurationException, SAXException, IOException or
				// NullPointerException from this block leaves mSeriesList null. Other runtime
				// exceptions are not caught in this method.
				reader.parse(new InputSource(args[0].stream));
				
				// Spawn a list of series present in the catalog file
				mSeriesList = handler.mParsedSeries;
				
			} catch(ParserConfigurationException e)
			{
				errorDesc = "SAX parse error";
				Logger.error("Core", errorDesc, e);
				
			} catch(SAXException e)
			{
				errorDesc = "SAX error";
				Logger.error("Core", errorDesc, e);
				
			} catch(IOException e)
			{
				errorDesc = "SAX parse I/O error";
				Logger.error("Core", errorDesc, e);
			
			} catch(NullPointerException e)
			{
				Logger.error("Core", errorDesc, e);
			}
			
			// Reverses the document order of queued chapters before onPostExecute passes them to
			// queueChapter. Example: chapters found as A, B, C are queued as C, B, A.
			Collections.reverse(mChapterBuffer);
			
			/*
			** Check if this is a re-creation and iff so we need to seek the reader to the
			** previously active chapter.
			*/
			if(CatalogManager.getInstance().mRestoredStateLastPage != null && mSeriesList != null)
			{
				for(Series series : mSeriesList)
				{
					if(series.hashCode() == CatalogManager.getInstance().mRestoredStateSeriesHash)
					{
						for(Book chapter : series.getChapters())
						{
							if(chapter.hashCode() == CatalogManager.getInstance().mRestoredStateChapterHash)
							{
								chapter.currentPage = CatalogManager.getInstance().mRestoredStateLastPage.index;
								CatalogManager.getInstance().currentSeries = series;
								CatalogManager.getInstance().mCurrentChapter = chapter;
								break;
							}
						}
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if(mSeriesList != null) // == parse successful
			{
				for(Series series : mSeriesList)
					CatalogManager.getInstance().addSeries(series, false);
				for(Book chapter : mChapterBuffer)
					CatalogManager.getInstance().downloader.queueChapter(chapter);
				
				// Starts downloading only if something was queued and the network rules allow it.
				if(!mChapterBuffer.isEmpty() && CatalogManager.getInstance().isDownloadAllowed())
					CatalogManager.getInstance().downloader.start();
				
				if(CatalogManager.getInstance().mRestoredStateLastPage != null)
				{
					/* 
					** Hand the restored page's bitmap to the chapter and reopen
					** the chapter in the reader.
					*/
					if(CatalogManager.getInstance().mRestoredStateLastPage.getCachedBitmap() != null
					&& CatalogManager.getInstance().mRestoredStateLastPage.index < CatalogManager.getInstance().mCurrentChapter.getPages().size())
						CatalogManager.getInstance().mCurrentChapter.getPages().get(CatalogManager.getInstance().mRestoredStateLastPage.index)
								.setBitmap(CatalogManager.getInstance().mRestoredStateLastPage.getCachedBitmap());
					// Both reader fields are checked, so whichever reader is attached reopens the
					// chapter.
					if(CatalogManager.getInstance().pagerActivity != null)
						CatalogManager.getInstance().pagerActivity.openChapter(CatalogManager.getInstance().mCurrentChapter);
					if(CatalogManager.getInstance().stitcherActivity != null)
						CatalogManager.getInstance().stitcherActivity.openChapter(CatalogManager.getInstance().mCurrentChapter);
					// Clearing these ends the restore, so a later load does not seek again.
					CatalogManager.getInstance().mRestoredStateLastPage = null;
					CatalogManager.getInstance().mRestoredStateChapterHash = 0;
					CatalogManager.getInstance().mRestoredStateSeriesHash = 0;
				}
			}
			
			// Cleared whether or not the parse succeeded, after the library has been filled.
			CatalogManager.getInstance().mLoadingCatalog = false;
			if(CatalogManager.getInstance().mainActivity != null)
				CatalogManager.getInstance().mainActivity.refreshLibrary();
		}
		
		private List<Series> mSeriesList = null;
		private List<Book> mChapterBuffer;
	}
	
	/**
	 * Loads only into an empty library. When a load starts, mLoadingCatalog stays true until
	 * CatalogLoadTask finishes.
	 */
	public void loadCatalog()
	{
		if(!mSeries.isEmpty())
			return; // Already loaded
		
		// The disclaimer counts as accepted when its flag file exists in the app folder.
		mDisclaimerIsAccepted = new File(Environment.getExternalStorageDirectory(), 
			".bouyomi" + File.separator + "disclaimer").exists();
		
		if(!mDisclaimerIsAccepted)
			showDisclaimer();
		
		// Check that the external media are accessible.
		if(!canReadCatalog())
		{
			CatalogManager.getInstance().mLoadingCatalog = false;
			return;
		}
		
		try
		{
			// Pick a location for storing files in external media.
			File catalogFilePath = new File(Environment.getExternalStorageDirectory(), ".bouyomi");
			File catalogFile = new File(catalogFilePath, "catalog.xml");
			// A missing folder or file ends loading with an empty library.
			if(!catalogFilePath.exists() || !catalogFile.exists())
			{
				CatalogManager.getInstance().mLoadingCatalog = false;
				return;
			}
			
			// Instantiate the stream that will be passed into the new thread.
			FileInputStream fileInput = new FileInputStream(catalogFile);
			
			// Spawn parser thread.
			new CatalogLoadTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, 
				new CatalogInput(fileInput, mUnfinishedChapters));
			
		} catch(Exception e)
		{
			CatalogManager.getInstance().mLoadingCatalog = false;
			// A missing file is not logged; other failures are.
			if(!(e instanceof FileNotFoundException))
				Logger.error("Core", "Failed to open catalog.xml for reading", e);
		}
	}
	
	/**
	 * Accepts mounted or read-only media. From API 23 it also needs the read permission, checked
	 * through any attached activity. It returns false while a permission request is made, so the
	 * load is dropped until loadCatalog is called again.
	 */
	private boolean canReadCatalog()
	{
		String state = Environment.getExternalStorageState();
		if(!state.equals(Environment.MEDIA_MOUNTED)
		&& !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			Logger.warn("Core", "Cannot read catalog: external media is not readable");
			return false;
		}
		// Then we need to ask for permissions if it hasn't already been done.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// The permission check uses whichever activity is attached, but the request always
			// goes to mainActivity.
			Activity activity = mainActivity;
			if(activity == null)
			{
				activity = pagerActivity;
				if(activity == null)
				{
					activity = stitcherActivity;
					if(activity == null)
						return false;
				}
			}
			if(activity.getApplicationContext().checkSelfPermission(
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				Logger.warn("Core", "READ_EXTERNAL_STORAGE permission not granted");
				ActivityCompat.requestPermissions(mainActivity, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Removes the series' queued and recent chapters, matched by identity, and deletes its folder.
	 * With updateCatalog true it also drops the series from mSeries and saves. removeAllSeries
	 * passes false and removes from mSeries itself. A null series is ignored.
	 */
	private void removeSeries(Series series, boolean updateCatalog)
	{
		if(series == null)
			return;
		series.recycleCover();
		
		List<Book> removeList = new LinkedList<Book>();
		// Matches are gathered first and removed after the loop, since removing during a for-each
		// throws ConcurrentModificationException. The same list is cleared and reused for recent
		// chapters.
		for(Book chapter : queuedChapters)
		{
			if(chapter.series == series)
				removeList.add(chapter);
		}
		if(removeList.size() > 0)
		{
			for(Book chapter : removeList)
				queuedChapters.remove(chapter);
			if(mainActivity != null)
				mainActivity.updateDownloadStatus();
		}
		
		removeList.clear();
		for(Book chapter : recentChapters)
		{
			if(chapter.series == series)
				removeList.add(chapter);
		}
		if(removeList.size() > 0)
		{
			for(Book chapter : removeList)
				recentChapters.remove(chapter);
			if(mainActivity != null)
				mainActivity.refreshRecentChapters();
		}
		removeList.clear();
		
		File seriesDir = new File(downloader.seriesDirectory(series));
		if(seriesDir.exists())
		{
			if(!deleteRecursive(seriesDir)) // Chapters are subdirectories
				Logger.warn("Core", "Could not delete series directory for " + series.title);
		}
		
		if(updateCatalog)
		{
			synchronized(mSeries)
			{
				mSeries.remove(series);
			}
			// Passing true writes the catalog even if this removal emptied the library.
			saveLater(true);
			if(mainActivity != null)
				mainActivity.refreshLibrary();
		}
	}
	
	/**
	 * Returns true for null. It returns false when root cannot be listed (a plain file or an
	 * unreadable directory), and false at the first child that cannot be deleted, leaving the rest
	 * in place. Children go first because File.delete cannot remove a non-empty directory.
	 */
	private boolean deleteRecursive(File root)
	{
		if(root == null)
			return true;
		File[] children = root.listFiles();
        if(children == null)
            return false;
        for(File child : children)
        {
            if(child.isDirectory())
            {
            	if(!deleteRecursive(child))
            		return false;
            }
            else if(!child.delete())
            	return false;
        }
        return root.delete();
	}
	
	/**
	 * Runs one save on a pool thread: true writes only the catalog, and false writes the covers
	 * and then the catalog.
	 */
	private static class CatalogWriteTask extends AsyncTask<Boolean, Void, Void>
	{
		@Override
		public Void doInBackground(Boolean... writeOnly)
		{
			// Stored so that onPostExecute can start the rerun with the same kind of save.
			mWriteOnly = writeOnly[0];
			if(mWriteOnly)
				CatalogManager.getInstance().writeCatalog();
			else
				CatalogManager.getInstance().saveCovers();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// writeCatalog also sets the pending flag after a failure, so failed writes are
			// retried from here.
			if(CatalogManager.getInstance().mCatalogUpdatePending)
			{
				// If a save was requested while the last was being processed...
				CatalogManager.getInstance().mCatalogUpdatePending = false;
				CatalogManager.getInstance().mCatalogWriteTask = new CatalogWriteTask();
				// The rerun takes this task's flag, whatever kind of save was requested meanwhile.
				// For example, a requestCatalogWrite during a cover save reruns as a cover save,
				// which also writes the catalog.
				CatalogManager.getInstance().mCatalogWriteTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, mWriteOnly);
			} else
			{
				// If no save was requested we can release the task for garbage collection
				CatalogManager.getInstance().mCatalogWriteTask = null;
			}
		}
		
		boolean mWriteOnly;
	}
	
	// Saves covers and catalog; updateCatalog allows saving an empty catalog
	private void saveLater(boolean updateCatalog)
	{
		// With updateCatalog false, an empty library is not saved and the file on disk is left as
		// it is. Removal paths pass true so the emptied library is written.
		if(mSeries.isEmpty() && !updateCatalog)
			return;
		// Only one write task runs at a time. Further requests just set the pending flag, so
		// several requests during one write produce a single rerun.
		if(mCatalogWriteTask != null)
			mCatalogUpdatePending = true;
		else
		{
			mCatalogWriteTask = new CatalogWriteTask();
			mCatalogWriteTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, false);
		}
	}
	
	public void save()
	{
		saveLater(false);
	}
	
	public void requestCatalogWrite() // Requires at least one series to be loaded!
	{
		synchronized(mSeries)
		{
			if(mSeries.isEmpty())
				return;
		}
		if(mCatalogWriteTask != null)
			mCatalogUpdatePending = true;
		else
		{
			mCatalogWriteTask = new CatalogWriteTask();
			mCatalogWriteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
		}
	}
	
	/**
	 * mkdirs also creates missing parents, and an existing folder counts as success.
	 */
	private boolean ensureAppDirectory()
	{
		File catalogFilePath = new File(Environment.getExternalStorageDirectory(), ".bouyomi");
		if(!catalogFilePath.exists())
		{
			if(!catalogFilePath.mkdirs())
			{
				Logger.warn("Core", "Could not create app directory");
				return false;
			}
		}
		return true;
	}
	
	/*
	** Writes the cover of each series, then the catalog.
	*/
	private void saveCovers()
	{
		// Needs an application context and writable media. Otherwise it returns without writing
		// the catalog either.
		if(mainActivity == null
		|| mainActivity.getApplicationContext() == null
		|| !canWriteCatalog() || !ensureAppDirectory())
			return;
		
		synchronized(mSeries)
		{
			// Series without a cover are skipped, and a folder that cannot be created skips just
			// that series.
			for (Series series : mSeries)
			{
				if (series.getCover() != null)
				{
					File coverDir = new File(downloader.seriesDirectory(series));
					if(!coverDir.exists())
					{
						if(!coverDir.mkdirs())
						{
							Logger.error("Core", "Could not create directory for series \"" + series.title + "\"");
							continue;
						}
					}
					try(FileOutputStream coverOutput = new FileOutputStream(CatalogManager.getInstance().downloader.seriesCoverPath(series)))
					{
        		        // PNG is lossless, so the quality argument 100 has no effect.
        		        series.getCover().compress(Bitmap.CompressFormat.PNG, 100, coverOutput);
					} catch(Exception e)
					{
						Logger.error("Core", "Failed to write cover for series \"" + series.title + "\"");
					}
        		}
            }
        }
		
		// The catalog is written after the covers, still on the task's thread.
		writeCatalog();
	}
	
	/**
	 * Unlike reading, writing needs MEDIA_MOUNTED, so read-only media are refused. From API 23 it
	 * also needs the write permission; a missing one triggers a request and a false return.
	 */
	private boolean canWriteCatalog()
	{
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Logger.warn("Core", "Cannot write catalog: external media is not writable");
			return false;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Activity activity = mainActivity;
			if(activity == null)
			{
				activity = pagerActivity;
				if(activity == null)
				{
					activity = stitcherActivity;
					if(activity == null)
						return false;
				}
			}
			if(activity.getApplicationContext().checkSelfPermission(
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				Logger.warn("Core", "WRITE_EXTERNAL_STORAGE permission not granted");
				ActivityCompat.requestPermissions(mainActivity, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				return false;
			}
		}
		return true;
	}
	
	private void writeCatalog()
	{
		// Reached both from saveCovers and directly from a write-only task.
		if(!canWriteCatalog() || !ensureAppDirectory())
			return;
		
		// The flag file is created on each save while the disclaimer is accepted. This covers the
		// case where the dialog's handler returned because the folder could not be created.
		if(mDisclaimerIsAccepted)
			markDisclaimerAccepted();
		
		OutputStreamWriter fileWriter = null;
		// The catalog is written to a temporary file first, which replaces catalog.xml only once
		// it is complete, so a failed write leaves the old catalog as it was.
		File catalogFile = new File(Environment.getExternalStorageDirectory(), ".bouyomi" + File.separator + "catalog.xml.tmp");
		try
		{
			// A temporary file left by an earlier write is deleted and recreated; when it is
			// absent, FileOutputStream creates it.
			if(catalogFile.exists())
			{
				if(!catalogFile.delete())
				{
					Logger.error("Core", "Unable to delete " + catalogFile.getAbsolutePath());
					return;
				}
				if(!catalogFile.createNewFile())
				{
					Logger.error("Core", "Unable to create " + catalogFile.getAbsolutePath());
					return;
				}
			}
			fileWriter = new OutputStreamWriter(new FileOutputStream(catalogFile));
		} catch(Exception e)
		{
			// Could not create file!
    		Logger.error("Core", "Failed to open catalog for writing", e);
    		// Counts toward the five-failure limit, after which no retry is queued.
    		mCatalogWriteFailures++;
    		if(mCatalogWriteFailures < 5)
    			mCatalogUpdatePending = true;
    		return;
		}
		// The whole document is built in memory under the mSeries lock and written in one call
		// after the lock is released.
		StringBuilder builder = new StringBuilder();
		try
		{
			builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			builder.append("<catalog>\n");
			
			synchronized(mSeries)
			{
				for(Series series : mSeries)
				{
					builder.append("  <series");
					builder.append(" title=\"");
					builder.append(escapeXml(series.title));
					builder.append("\"");
					
					builder.append(" summary=\"");
					if(series.summary != null)
						builder.append(escapeXml(series.summary));
					builder.append("\"");
					
					builder.append(" source=\"");
					builder.append(escapeXml(series.url));
					builder.append("\"");
					
					builder.append(" host=\"");
					// host is read back through getScraper, so it must equal a key of mScrapers
					// for the loaded series to get a source.
					builder.append(series.source.url);
					builder.append("\"");
					
					builder.append(" read=\"");
					builder.append(series.read ? "yes" : "no");
					builder.append("\"");
					
					builder.append(" local=\"");
					builder.append(series.downloaded ? "yes" : "no");
					builder.append("\"");
					builder.append(">\n");
					for(Book chapter : series.getChapters())
					{
						builder.append("    <chapter");
						
						builder.append(" title=\"");
						builder.append(escapeXml(chapter.title));
						builder.append("\"");
						
						builder.append(" number=\"");
						builder.append(chapter.number);
						builder.append("\"");
						
						builder.append(" source=\"");
						builder.append(escapeXml(chapter.url));
						builder.append("\"");
						
						builder.append(" date=\"");
						builder.append(chapter.updated.getTime());
						builder.append("\"");
						
						builder.append(" numlocal=\"");
						builder.append(chapter.downloadedPages);
						builder.append("\"");
						
						builder.append(" local=\"");
						builder.append(chapter.downloaded ? "yes" : "no");
						builder.append("\"");
						
						builder.append(" read=\"");
						builder.append(chapter.finished ? "yes" : "no");
						builder.append("\"");
						
						builder.append(" index=\"");
						builder.append(chapter.currentPage);
						builder.append("\"");
						
						// Queue membership is saved per chapter so that the next load can requeue
						// the chapter.
						builder.append(" queued=\"").append(queuedChapters.contains(chapter) ? "yes" : "no").append("\"");
						builder.append(">\n");
						
						for(Page page : chapter.getPages())
						{
							builder.append("      <page_pager");
							
							builder.append(" source=\"");
							builder.append(escapeXml(page.source));
							builder.append("\"");
							
							builder.append(" local=\"");
							builder.append(page.downloaded ? "yes" : "no");
							builder.append("\"");
							
							builder.append(" index=\"");
							builder.append(page.index);
							builder.append("\" />\n");
						}
						
						builder.append("    </chapter>\n");
					}
					builder.append("  </series>\n");
				}
			}
			
			builder.append("</catalog>\n");
			fileWriter.write(builder.toString());
			fileWriter.close();
			// The rename happens only after close has flushed the full text to the temporary file.
			if(!catalogFile.renameTo(new File(catalogFile.getParentFile(), "catalog.xml")))
				throw new IOException("Unable to replace catalog.xml");
			// Only a completed rename resets the failure count.
			mCatalogWriteFailures = 0;
			
		} catch(Exception e)
		{
			Logger.error("Core", "Error while writing catalog", e);
			try
			{
				// fileWriter is non-null here, because the first try block returned on any failure
				// to open it.
				fileWriter.close();
			} catch(IOException closeError)
			{
				Logger.warn("Core", "Could not close catalog file", closeError);
			}
			mCatalogWriteFailures++;
    		if(mCatalogWriteFailures < 5)
    			mCatalogUpdatePending = true;
		}
	}
	
	/**
	 * Needs mainActivity for a context. Without one, the exception is logged and the cache,
	 * downloader and timer are left unchanged.
	 */
	public void refreshPreferences()
	{
		SharedPreferences prefs = null;
		try
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
		} catch(Exception e)
		{
			Logger.error("Core", "Context misuse while reading preferences", e);
		}
		if(prefs != null)
		{
	        // String preferences default to "", so an unset scraper fails init's check and is
	        // reset.
	        mPreferenceCache.put("scraper", prefs.getString("scraper", ""));
	        mPreferenceCache.put("reader_type", prefs.getString("reader_type", ""));
	        mPreferenceCache.put("reader_orientation", prefs.getString("reader_orientation", ""));
	        mPreferenceCache.put("use_lossy_compression", Boolean.toString(prefs.getBoolean("use_lossy_compression", false)));
	        mPreferenceCache.put("save_pages_while_reading", Boolean.toString(prefs.getBoolean("save_pages_while_reading", false)));
	        mPreferenceCache.put("updates_check_periodically", Boolean.toString(prefs.getBoolean("updates_check_periodically", false)));
	        mPreferenceCache.put("updates_show_notification", Boolean.toString(prefs.getBoolean("updates_show_notification", true)));
	        mPreferenceCache.put("updates_wifi_only", Boolean.toString(prefs.getBoolean("updates_wifi_only", true)));
	        mPreferenceCache.put("download_wifi_only", Boolean.toString(prefs.getBoolean("download_wifi_only", true)));
	        mPreferenceCache.put("fullscreen", Boolean.toString(prefs.getBoolean("fullscreen", false)));
	        mPreferenceCache.put("invert_page_color", Boolean.toString(prefs.getBoolean("invert_page_color", false)));
	   
	        // Each refresh re-applies the network rules, so a change to a Wi-Fi-only option takes
	        // effect at once.
	        if(isDownloadAllowed())
	        	downloader.start();
	        else
	        	downloader.stop();
	        
	        if(getPreference("updates_check_periodically").equals("true")
	        && canUpdate())
	        	mUpdateTimer.schedule();
	        else
	        	mUpdateTimer.unschedule();
		}
	}
	
	/**
	 * Rebuilds the last shown page from the saved bundle and records the series and chapter hashes
	 * for CatalogLoadTask to match. The restore is applied only by a load that loadCatalog starts,
	 * which it does only while mSeries is empty.
	 */
	public void restoreReaderState(Bundle savedState)
	{
		mRestoredStateLastPage = new Page();
		mRestoredStateLastPage.source = savedState.getString("page_source");
		mRestoredStateLastPage.index = savedState.getInt("page_index");
		mRestoredStateLastPage.downloaded = savedState.getBoolean("page_is_local");
		mRestoredStateLastPage.series = currentSeries;
		mRestoredStateLastPage.chapter = mCurrentChapter;
		// Sets the source on the placeholder currentSeries from the saved host name.
		mRestoredStateLastPage.series.source = getScraper(savedState.getString("series_host"));
		mRestoredStateSeriesHash = savedState.getInt("series_hash");
		mRestoredStateChapterHash = savedState.getInt("chapter_hash");
		// The page is added to the current placeholder chapter; CatalogLoadTask later replaces
		// currentSeries and mCurrentChapter with the loaded objects that match the saved hashes.
		mCurrentChapter.getPages().add(mRestoredStateLastPage);
		mCurrentChapter.series = currentSeries;
		// Reader settings saved with the activity override the cached preferences until the next
		// refreshPreferences.
		mPreferenceCache.put("fullscreen", savedState.getString("fullscreen"));
		mPreferenceCache.put("reader_orientation", savedState.getString("reader_orientation"));
		mPreferenceCache.put("invert_page_color", savedState.getString("invert_page_color"));
		loadCatalog();
	}
	
	/**
	 * Ignores null and any series already present by equals. It adds chapters from the last seven
	 * days to recentChapters, resorts them and refreshes the lists. deferSave decides whether a
	 * save follows.
	 */
	private void addSeries(Series series, boolean deferSave)
	{
		synchronized(mSeries)
		{ // Lock acquired to prevent concurrent add (or remove) during iteration
			if(series == null || mSeries.contains(series))
				return;
			mSeries.add(series);
			for(Book chapter : series.getChapters())
			{
				if(System.currentTimeMillis() - chapter.updated.getTime() < 7L * 24L * 60L * 60L * 1000L)
					if(!recentChapters.contains(chapter))
						recentChapters.add(chapter);
			}
			sortRecentChapters();
			if(mainActivity != null)
			{
				mainActivity.refreshRecentChapters();
				mainActivity.refreshLibrary();
			}
			if(deferSave)
				save();
		}
	}
	
	/**
	 * Re-evaluates download and update permission on every connectivity broadcast, with the same
	 * rules that refreshPreferences applies.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(isDownloadAllowed())
				downloader.start();
			else
				downloader.stop();

			if(getPreference("updates_check_periodically").equals("true")
			&& canUpdate())
	        	mUpdateTimer.schedule();
	        else
	        	mUpdateTimer.unschedule();
		}
	}
	
	private void showDisclaimer()
	{
		if(mainActivity != null && !mDisclaimerDialogShown)
		{ // It is not safe to show the dialog if no context exists!
			mDisclaimerDialogShown = true; // Prevent showing twice
			// The dialog cannot be cancelled, so only OK closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			
			builder.setMessage(R.string.disclaimer)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id)
					{
						// The disclaimer counts as accepted for this run even if the flag file
						// cannot be written, and writeCatalog tries to create the file again.
						mDisclaimerIsAccepted = true;

						if(!ensureAppDirectory())
							return;
						markDisclaimerAccepted();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Leaves an existing flag file untouched; a failure to create one is only logged.
	 */
	private void markDisclaimerAccepted()
	{
		/*
		** Create an empty flag file marking the disclaimer as accepted
		*/
		File disclaimerFile = new File(Environment.getExternalStorageDirectory(), ".bouyomi" + File.separator + "disclaimer");
		if(!disclaimerFile.exists())
		{
			try
			{
				if(!disclaimerFile.createNewFile())
					Logger.warn("Core", "Could not write disclaimer agreement flag");
			} catch(Exception e)
			{
				Logger.warn("Core", "Error while writing disclaimer agreement flag", e);
			}
		}
	}
	
	/**
	 * Example: chapters 11 and 10 with equal dates are ordered 11 then 10. A chapter with a later
	 * date comes before both, whatever its number.
	 */
	private class ChapterDateComparator implements Comparator<Book>
	{
		@Override 
		public int compare(Book a, Book b)
		{
			// Chapters with the same date fall back to number, highest first, of one series or of
			// several, so every pair is ordered alike.
			if(a.updated.equals(b.updated))
				// Descending order
				return Float.compare(b.number, a.number);
			// Descending order, newest first.
			return Long.compare(b.updated.getTime(), a.updated.getTime());
		}
	}
	
	/**
	 * Collections.sort is stable, so pairs the comparator calls equal keep their current order.
	 */
	public void sortRecentChapters()
	{
		Collections.sort(recentChapters, new ChapterDateComparator());
	}
	
	/**
	 * Returns "" for null, so optional fields are written as empty attributes.
	 */
	private static String escapeXml(String text)
	{
		if(text == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < text.length(); ++i)
		{
			char ch = text.charAt(i);
			// Every character above ASCII becomes a reference, so the output is plain ASCII
			// whatever encoding the writer uses.
			if(ch > 0x7F)
			{
				switch(ch)
				{
				case 0x85:
				case 0x2028:
				case 0x2029:
					sb.append("&#10;");
					break;
				default:
					// Other non-ASCII characters become hex references of at least four digits,
					// e.g. 'é' (0xE9) becomes "&#x00e9;"; a surrogate pair becomes one reference.
					sb.append("&#x" + String.format("%04x", text.codePointAt(i)) + ";");
					// For a supplementary character charCount is 2, so the low surrogate is
					// skipped. For other characters it is 1 and i is left unchanged here.
					i += Character.charCount(text.codePointAt(i)) - 1;
				}
			} else
			{
				switch(ch)
				{
				// LF, VT, FF and CR each become "&#10;", so a CRLF pair is stored as two line
				// feeds.
				case 0xA: // fall-through
				case 0xB: // fall-through
				case 0xC: // fall-through
				case 0xD:
					sb.append("&#10;");
					break;
					
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default:   sb.append(ch);
				}
			}
		}
		// trim only strips raw whitespace and control chars at the ends; encoded line breaks
		// survive, e.g. "  a\nb " gives "a&#10;b".
		return sb.toString().trim();
	}
	
	/**
	 * Pairs with the registration in init and must run against the same mainActivity.
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	public void stopListening()
	{
		if(mainActivity != null)
			mainActivity.unregisterReceiver(mConnectivityReceiver);
	}
}

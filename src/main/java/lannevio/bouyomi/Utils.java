/*
 * Static helpers used across the app. Logger forwards to android.util.Log, queryMaxTextureSize
 * probes EGL once and caches the result, and countDownloadedPages, allDownloaded and allRead scan
 * a book's pages or a series' chapters. notifyNewChapters posts a notification for each updated
 * chapter. It reads a preference and the mainActivity held by the CatalogManager singleton, so it
 * does nothing until MainActivity has registered itself there, and it reuses a builder kept in a
 * static field.
 */
package lannevio.bouyomi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import lannevio.bouyomi.activities.MainActivity;

public class Utils {
	
	/* Notification stuff
	 */
	private static NotificationCompat.Builder notificationBuilder;
	
	public static class Logger {
		public static void error(String source, String error) {
			// Passes a null throwable so Log.e writes only the message; warn below does the same
			// with Log.w.
			error(source, error, null);
		}
		
		public static void error(String source, String error, Exception e) {
			Log.e(source, error, e);
		}
		
		public static void warn(String source, String warning) {
			warn(source, warning, null);
		}
		
		public static void warn(String source, String warning, Exception e) {
			Log.w(source, warning, e);
		}
	}
	
	/** Determine the maximum allowable texture size for a GLES context.
	 *  The value is computed once and cached; it is never less than 2048.
	 */
	private static int maxTextureSize = 0;
	/**
	 * Walks every EGL config of the default display and keeps the largest EGL_MAX_PBUFFER_HEIGHT.
	 * For example, configs reporting 4096 and 8192 give 8192, while no configs or all zeros give
	 * the 2048 floor. Since the stored result is at least 2048, a cached 0 can only mean it has
	 * not been computed yet.
	 */
	static int queryMaxTextureSize() {
		if(maxTextureSize == 0) {
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			
			int[] version = new int[2];
			egl.eglInitialize(dpy, version);
			
			int[] numConfigs = new int[1];
			
			// The first call passes no array only to learn the config count, which sizes the array
			// filled by the second call.
			egl.eglGetConfigs(dpy, null, 0, numConfigs);
			EGLConfig[] configs = new EGLConfig[numConfigs[0]];
			egl.eglGetConfigs(dpy, configs, numConfigs[0], numConfigs);
			
			int[] value = new int[1];
			int maxSize = 0;
			for(int i = 0; i < numConfigs[0]; i++) {
				egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_MAX_PBUFFER_HEIGHT, value);
				if(maxSize < value[0]) maxSize = value[0];
			}
			// The display is terminated once the attributes have been read; the cached value is
			// all that is kept.
			egl.eglTerminate(dpy);
			
			maxTextureSize = maxSize;
			
			maxTextureSize = Math.max(maxTextureSize, 2048);
		}
		
		return maxTextureSize;
	}
	
	/** Counts the pages of the specified chapter that have been already downloaded to storage. */
	static int countDownloadedPages(Book book) {
		// A null book counts as zero downloaded pages rather than failing.
		if(book == null) return 0;
		
		int downloadedCount = 0;
		for(Page page : book.getPages())
			if(page.downloaded) downloadedCount++;
		
		return downloadedCount;
	}
	
	public static void notifyNewChapters(List<Book> updated) {
		// Returns silently unless the stored preference is exactly the string "true", an activity
		// is registered and the list has at least one entry.
		if(!CatalogManager.getInstance().getPreference("updates_show_notification").equals("true")) return;
		if(CatalogManager.getInstance().mainActivity == null) return;
		if(updated.isEmpty()) return;
		
		if(notificationBuilder == null) {
			Intent i = new Intent(CatalogManager.getInstance().mainActivity, MainActivity.class);
			// MainActivity.onCreate only checks that this extra exists, then opens the updates
			// page instead of the library.
			i.putExtra("notification", 0);
			PendingIntent pi = PendingIntent.getActivity(CatalogManager.getInstance().mainActivity, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder = new NotificationCompat.Builder(CatalogManager.getInstance().mainActivity, "bouyomi_updates");
			notificationBuilder.setContentIntent(pi);
			notificationBuilder.setSmallIcon(R.drawable.ic_notification);
			notificationBuilder.setContentTitle("New chapter(s)");
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setOnlyAlertOnce(true);
		}
		
		// Every chapter is posted under notification id 1, so each post replaces the previous one
		// and only the last chapter in the list stays visible. setOnlyAlertOnce stops the
		// replacements from alerting again.
		for(Book chapter : updated) {
			notificationBuilder.setContentText(chapter.series.title + " - " + chapter.title);
			NotificationManager nm = (NotificationManager) CatalogManager.getInstance().mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			if(nm != null) nm.notify(1, notificationBuilder.build());
		}
	}

	/** Determines whether or not all chapters of the specified series have been downloaded.
	 * @param series The series to search.
	 */
	static boolean allDownloaded(Series series) {
		// Null yields false, but a series with no chapters yields true because the loop never
		// finds a chapter that is not downloaded.
		if(series == null) return false;

		for(Book chapter : series.getChapters()) {
			if(!chapter.downloaded)
				return false;
		}

		return true;
	}
	
	/** Determines whether or not all chapters of the specified series have been read (viewed to completion).
	 * @param series The series to search.
	 */
	public static boolean allRead(Series series) {
		// Same shape as allDownloaded: null gives false, and an empty chapter list gives true.
		if(series == null) return false;
		
		for(Book chapter : series.getChapters()) {
			if(!chapter.finished)
				return false;
		}
		
		return true;
	}

}

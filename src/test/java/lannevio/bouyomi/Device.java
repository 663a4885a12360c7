package lannevio.bouyomi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import lannevio.bouyomi.activities.MainActivity;
import lannevio.bouyomi.adapter.PageAdapter;
import lannevio.bouyomi.adapter.PageStitcherAdapter;
import lannevio.bouyomi.stubs.SiteStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part for tests and the start: storage mounted, the storage permission granted as a
 * user would, the GPU's texture limit known, the sites' stand-in running,
 * and a process with no app state left from before.
 */
public final class Device {
    private Device() { }

    public static void prepare() throws Exception {
        newProcess();
        // A task of the test before may have fixed the storage folder in that test's files; this
        // device's storage starts afresh.
        ShadowEnvironment.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The host has no GPU driver to ask: this is the answer of a device whose surfaces reach 4096 pixels.
        ReflectionHelpers.setStaticField(Utils.class, "maxTextureSize", 4096);
        SiteStandIn.start();
        SiteStandIn.reset();
    }

    /** What a fresh process holds: nothing of the old one runs, and CatalogManager and the downloader's shared maps begin anew. */
    public static void newProcess() {
        // The tasks still running from before end, as they would with their process.
        List<AsyncTask> running = new ArrayList<>(ReflectionHelpers.<List<AsyncTask>>getStaticField(Scraper.class, "tasks"));
        for (String map : new String[] { "chapterTasks", "pageTasks" })
            running.addAll(ReflectionHelpers.<Map<AsyncTask, ?>>getStaticField(PageDownloader.class, map).keySet());
        for (Class<?> adapter : new Class<?>[] { PageAdapter.class, PageStitcherAdapter.class }) {
            SparseArray<AsyncTask> loads = ReflectionHelpers.getStaticField(adapter, "loadTasks");
            for (int i = 0; i < loads.size(); i++) running.add(loads.valueAt(i));
            loads.clear();
        }
        for (AsyncTask task : running) task.cancel(true);
        awaitTasks();
        try {
            // The old process's connectivity receiver goes with it.
            CatalogManager.getInstance().stopListening();
        } catch (IllegalArgumentException notRegistered) {
            // Registered in an earlier test's application, which is gone already.
        }
        for (String map : new String[] { "chapterFailures", "pageFailures", "chapterTasks", "pageTasks" })
            ((Map<?, ?>) ReflectionHelpers.getStaticField(PageDownloader.class, map)).clear();
        ReflectionHelpers.setStaticField(Utils.class, "notificationBuilder", null);
        ReflectionHelpers.setStaticField(CatalogManager.class, "mInstance", ReflectionHelpers.callConstructor(CatalogManager.class));
    }

    public static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static File appDir() {
        return new File(Environment.getExternalStorageDirectory(), ".bouyomi");
    }

    public static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value); else editor.putString(key, (String) value);
        editor.commit();
    }

    /** Waits until no task runs on the app's thread pool, then delivers what they posted to the main looper. */
    public static void awaitTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0);
        waitFor(() -> true);
    }

    /** Runs the main looper until the condition holds, as the app's tasks finish on real threads. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(20, condition);
    }

    public static void waitFor(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}

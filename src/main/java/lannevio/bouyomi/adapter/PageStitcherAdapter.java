/*
 * Fills rows of a scrolling list of pages in the stitcher activity; each row shows a cached
 * bitmap, or a progress bar while a task loads it. Downloaded pages get a PreloadTask that loads
 * the bitmap once in the background. Other pages are fetched from the series source, and a
 * DisplayTask polls for the bitmap using PageLoadTask's loop. Each task is stored on its row's
 * tag, so reusing the row cancels it. Each task is also kept by position in a static SparseArray,
 * so cancelAll can stop them all.
 */
package lannevio.bouyomi.adapter;

import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.List;

import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.Page;
import lannevio.bouyomi.R;

public class PageStitcherAdapter extends ArrayAdapter<Page> {
    private List<Page> pages;
    /**
     * Static and separate from PageAdapter's array, so cancelAll here touches only stitcher tasks,
     * from any instance.
     */
    private static SparseArray<AsyncTask> loadTasks = new SparseArray<>();

    public PageStitcherAdapter(List<Page> pages) {
        super(CatalogManager.getInstance().stitcherActivity, R.layout.page_stitcher, pages);
        this.pages = pages;
    }

    public void cancelAll() {
        for (int i = 0; i < loadTasks.size(); i++)
            loadTasks.get(loadTasks.keyAt(i)).cancel(true);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(CatalogManager.getInstance().stitcherActivity)
                    .inflate(R.layout.page_stitcher, parent, false);
        // A recycled row's earlier load is cancelled, so it cannot show its page in this row.
        else if (view.getTag() != null)
            ((AsyncTask) view.getTag()).cancel(true);

        if (pages == null || position >= pages.size())
            return view;

        Page page = pages.get(position);

        if (page == null)
            return view;

        ImageView pageImage = view.findViewById(R.id.page_image);
        ProgressBar progressBar = view.findViewById(R.id.page_progress_bar);

        // Only the cached bitmap is checked here; any loading is left to the background tasks.
        if (page.getCachedBitmap() != null) {
            pageImage.setImageBitmap(page.getCachedBitmap());
            pageImage.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.GONE);
        } else {
            pageImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            AsyncTask loadTask;

            // Saved pages need no source fetch, so they skip the polling and are loaded directly.
            if (page.downloaded) {
                loadTask = new PreloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new PageAdapter.LoadRequest(page, pageImage, progressBar));

                loadTasks.put(position, loadTask);
            } else {
                page.series.source.fetchPage(page);

                loadTask = new DisplayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new PageAdapter.LoadRequest(page, pageImage, progressBar));

                loadTasks.put(position, loadTask);
            }
            view.setTag(loadTask);
        }

        return view;
    }

    /**
     * Uses PageLoadTask's polling doInBackground unchanged, but reports a failed page to the
     * stitcher activity instead of the pager activity.
     */
    private static class DisplayTask extends PageAdapter.PageLoadTask {
        @Override
        protected void onPostExecute(Void params) {
            if (isCancelled()) return;

            // The progress bar is hidden before either outcome, so a failed row is left blank.
            view.get().setVisibility(View.GONE);

            if (page.loadBitmap() != null) {
                imageView.get().setVisibility(View.VISIBLE);
                imageView.get().setImageBitmap(page.loadBitmap());
            } else if (CatalogManager.getInstance().stitcherActivity != null) {
                CatalogManager.getInstance().stitcherActivity.pageLoadFailed = true;
                CatalogManager.getInstance().stitcherActivity.onPageLoadFailed();
            }
        }
    }

    // Loads a saved page's bitmap in the background without waiting on the source
    private static class PreloadTask extends DisplayTask {
        @Override
        protected Void doInBackground(PageAdapter.LoadRequest... params) {
            if (isCancelled() || params[0].page == null || params[0].imageView == null ||
                    params[0].view == null)
                return null;

            page = params[0].page;
            imageView = new WeakReference<>(params[0].imageView);
            view = new WeakReference<>(params[0].view);

            // The result is dropped here; onPostExecute calls loadBitmap again on the UI thread
            // and shows the bitmap, or reports a failure if it is still null.
            page.loadBitmap();

            return null;
        }
    }
}

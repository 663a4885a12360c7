/*
 * Supplies ViewPager pages for the reader. Each position gets an inflated page view that shows the
 * page's bitmap, or a progress bar while the page is fetched from its series source and a
 * PageLoadTask polls for the bitmap. Started tasks are kept by position in a static SparseArray so
 * that destroyItem and cancelAll can stop them. The views array and setPrimaryItem let
 * currentPageView find the image on screen.
 */
package lannevio.bouyomi.adapter;

import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import androidx.viewpager.widget.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.List;

import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.Utils;
import lannevio.bouyomi.Page;
import lannevio.bouyomi.PageView;
import lannevio.bouyomi.R;

public class PageAdapter extends PagerAdapter {
    private List<Page> pages;
    /**
     * Static, so every PageAdapter shares it and tasks started by one adapter can be cancelled
     * through another; keys are page positions.
     */
    private static SparseArray<AsyncTask> loadTasks = new SparseArray<>();
    private SparseArray<View> views = new SparseArray<>();

    private int currentPosition = 0;

    public PageAdapter(List<Page> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        if (pages == null)
            return 0;
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(CatalogManager.getInstance()
                .pagerActivity);

        View view = layoutInflater.inflate(R.layout.page_pager, container, false);

        views.put(position, view);

        if (pages == null || position >= pages.size() || pages.get(position) == null)
            return view;

        Page page = pages.get(position);

        container.addView(view);

        ImageView pageImage = view.findViewById(R.id.page_image);
        ProgressBar progressBar = view.findViewById(R.id.page_progress_bar);

        //INVERTED COLORS
        if (CatalogManager.getInstance().getPreference("invert_page_color").equals("true")) {
            // This matrix maps each colour channel c to 255 - c and keeps alpha, so white 255
            // becomes 0 and a grey of 200 becomes 55.
            pageImage.setColorFilter(new ColorMatrixColorFilter(new float[] {
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0 }));
        }

        if (page.loadBitmap() != null) {
            progressBar.setVisibility(View.GONE);
            pageImage.setVisibility(View.VISIBLE);
            pageImage.setImageBitmap(page.loadBitmap());
        } else {
            pageImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // The fetch starts here, and PageLoadTask only polls page.loadBitmap, so the task
            // relies on this call to produce the bitmap.
            page.series.source.fetchPage(page);

            AsyncTask loadTask = new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new LoadRequest(page, pageImage, progressBar));

            loadTasks.put(position, loadTask);
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

        if (loadTasks.get(position) != null) {
            // With save_pages_while_reading on, the task for a page swiped away keeps running so
            // it can still save the page; either way its entry is dropped.
            if (!CatalogManager.getInstance().getPreference("save_pages_while_reading").equals("true"))
                loadTasks.get(position).cancel(true);
            loadTasks.delete(position);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        currentPosition = position;
        super.setPrimaryItem(container, position, object);
    }

    public void cancelAll() {
        for (int i = 0; i < loadTasks.size(); i++)
            loadTasks.get(loadTasks.keyAt(i)).cancel(true);
    }

    public PageView currentPageView() {
        if (views.get(currentPosition) == null)
            return null;
        // The page_image view is returned as a PageView, so the layout's page_image must be a
        // PageView.
        return views.get(currentPosition).findViewById(R.id.page_image);
    }

    /**
     * Bundles the page with the image to fill and the view to hide once loading ends, which is a
     * progress bar in both adapters.
     */
    static class LoadRequest {
        Page page;
        ImageView imageView;
        View view;

        LoadRequest(Page page, ImageView imageView, View view) {
            this.page = page;
            this.imageView = imageView;
            this.view = view;
        }
    }

    protected static class PageLoadTask extends AsyncTask<LoadRequest, Void, Void> {
        /**
         * Held weakly so that a running task does not keep the page views reachable; page and both
         * references are set in doInBackground and read in onPostExecute.
         */
        WeakReference<ImageView> imageView;
        WeakReference<View> view;
        Page page;

        @Override
        protected Void doInBackground(LoadRequest... params) {
            if (isCancelled() || params[0].page == null || params[0].imageView == null ||
                    params[0].view == null)
                return null;

            page = params[0].page;
            imageView = new WeakReference<>(params[0].imageView);
            view = new WeakReference<>(params[0].view);

            long startTime = System.currentTimeMillis();

            // Poll for the page bitmap for up to 15 seconds
            while (System.currentTimeMillis() - startTime <= 15000) {
                if (isCancelled())
                    break;

                if (page.loadBitmap() != null) {
                    if (CatalogManager.getInstance().getPreference("save_pages_while_reading").equals("true")) {
                        // Only pages of series in mSeries are stored.
                        if (CatalogManager.getInstance().mSeries.contains(page.series))
                            CatalogManager.getInstance().downloader.savePage(page);
                    }
                    break;
                }

                try {
                    // With 50 ms sleeps the loop checks about 300 times before giving up.
                    // cancel(true) interrupts the sleep, the exception is ignored, and the next
                    // isCancelled check ends the loop.
                    Thread.sleep(50);
                } catch (Exception e) {
                    if (!(e instanceof InterruptedException))
                        Utils.Logger.error("*ReaderAdapter", "PageWaitTask error", e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            if (isCancelled()) return;

            // The progress bar is hidden whether or not the bitmap arrived.
            view.get().setVisibility(View.GONE);

            if (page.loadBitmap() != null) {
                imageView.get().setVisibility(View.VISIBLE);
                imageView.get().setImageBitmap(page.loadBitmap());
            } else if (CatalogManager.getInstance().pagerActivity != null) {
                // A page that still has no bitmap after polling is reported to the pager activity,
                // both by the flag and by the callback.
                CatalogManager.getInstance().pagerActivity.pageLoadFailed = true;
                CatalogManager.getInstance().pagerActivity.onPageLoadFailed();
            }
        }
    }
}

/*
 * Shows the shared queue of chapters waiting for download and keeps the toolbar menu and an error
 * message in step with the downloader. onCreateView inflates the layout once and binds an adapter
 * over CatalogManager's queuedChapters list, then calls refreshState. refreshState is public so it
 * can be called again to redraw; it does nothing off the main thread or before the view exists.
 */
package lannevio.bouyomi.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.R;
import lannevio.bouyomi.adapter.ChapterAdapter;

public class DownloadQueueFragment extends Fragment {

    private View rootView = null;
    /**
     * Wraps the singleton's queuedChapters list, so changes to that list show up after
     * notifyDataSetChanged in refreshState.
     */
    private ChapterAdapter queueAdapter = new ChapterAdapter(CatalogManager.getInstance().queuedChapters, true);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in rootView and reused on later onCreateView calls, so the
        // list and adapter are wired only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_download_queue, container, false);
            ListView queueList = rootView.findViewById(R.id.download_queue_list);
            queueList.setAdapter(queueAdapter);
        }
        refreshState();
        return rootView;
    }

    public void refreshState() {
        // Views may only be touched from the UI thread
        if (rootView == null || Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        queueAdapter.notifyDataSetChanged();
        // The toolbar menu follows whether the downloader is running, and is left alone while no
        // main activity is registered.
        if (CatalogManager.getInstance().mainActivity != null) {
            if (CatalogManager.getInstance().downloader.isRunning()) {
                CatalogManager.getInstance().mainActivity.setMenuResource(R.menu.download_queue_active);
            } else {
                CatalogManager.getInstance().mainActivity.setMenuResource(R.menu.download_queue_idle);
            }
        }
        // The error message mirrors downloader.failed on each refresh; GONE also removes its
        // layout space.
        if (CatalogManager.getInstance().downloader.failed) {
            rootView.findViewById(R.id.download_queue_error_message).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.download_queue_error_message).setVisibility(View.GONE);
        }
    }
}

/*
 * Shows the sticker files of one mask category in a four-column grid. The category folder name
 * arrives in the fragment arguments and is read in onViewCreated. A background task later reads
 * that name to list the matching files, then hands them to the adapter on the main thread. Loads
 * start from a bus event while the fragment is resumed, or directly in onResume once the parent
 * MaskTabFragment reports a finished install. A status check keeps a second task from starting
 * while one is still running.
 */
package com.velvoto.estel.ui.video.mask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvoto.estel.R;
import com.velvoto.estel.adapter.FileAdapter;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.mask.MaskLoadEvent;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.ui.base.BaseFragment;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Grid of the sticker files in one category subfolder; it loads when a MaskLoadEvent arrives, or on
 * resume when the panel's install already ended.
 */
public final class MaskListFragment extends BaseFragment {
    /**
     * Created lazily and kept in a field, so the same adapter and its items are reattached when
     * the view is recreated.
     */
    private FileAdapter adapter;
    /**
     * The last load started; loadMaskList checks its status before starting another.
     */
    private MaskLoadTask loadTask;
    private String subDir;

    public static Fragment newInstance(String subDir) {
        Bundle args = new Bundle();
        args.putString("bundle_sub_dir", subDir);

        Fragment fragment = new MaskListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.include_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The background task reads subDir, so a load only gives the right folder once this has
        // run, which happens before onResume in the fragment lifecycle.
        subDir = getArguments().getString("bundle_sub_dir");

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Change animations are turned off only when the animator is a SimpleItemAnimator; any
        // other animator is left as it is.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));

        // With clip-to-padding off, the top and bottom padding scrolls with the content instead of
        // cutting rows off at the grid's edges.
        int spaceVertical = DimenUtils.getDimensionPixelSize(R.dimen.mtrl_space_8);
        recyclerView.setPadding(0, spaceVertical, 0, spaceVertical);
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);

        recyclerView.setAdapter(getAdapter());
    }

    private FileAdapter getAdapter() {
        if (adapter == null) {
            adapter = new FileAdapter();
        }

        return adapter;
    }

    private final class MaskLoadTask extends AsyncTask<Object, Object, List<File>> {

        @Override
        protected List<File> doInBackground(Object... params) {

            // Null is returned in three cases: the mask folder cannot be made, the category folder
            // is absent, or the folder holds no sticker files.
            File maskDir = MaskDirectory.getMaskDirectory();
            if (maskDir != null) {
                File openDir = new File(maskDir, subDir);
                if (maskDir.exists() && openDir.exists()) {
                    File[] files = openDir.listFiles(new MaskDirectory.StickerFilter());
                    if (files != null && files.length > 0) {
                        return Arrays.asList(files);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<File> result) {
            // A null or empty result skips replaceAll, so the grid keeps whatever it showed
            // before.
            if (!CollectionUtils.isEmpty(result)) {
                getAdapter().replaceAll(result);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; an event posted before, or while paused, is missed, so an
        // install that already ended loads here.
        BusProvider.getBus().register(this);
        // The cast requires this fragment to be a child of a MaskTabFragment, which is how
        // MaskTabFragment's pager adapter creates it.
        if (((MaskTabFragment) getParentFragment()).installed) {
            loadMaskList(null);
        }
    }

    @Override
    public void onPause() {
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void loadMaskList(MaskLoadEvent event) {
        // Only a RUNNING task blocks a new load; a finished one is replaced. For example, an event
        // that arrives while the load started in onResume is still running is dropped, and that
        // running load fills the grid.
        if (loadTask == null
                || loadTask.getStatus() != AsyncTask.Status.RUNNING) {

            loadTask = new MaskLoadTask();
            AppUtils.executeAsyncTask(loadTask, new Void[]{});
        }
    }
}

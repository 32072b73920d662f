/*
 * Base for discovery tab lists that fill first from a JSON cache file on disk. Subclasses supply
 * the cache file, the task that reads it and an emptiness check, and loadCache ties them together.
 * onResume and onPause report page start and end to analytics under getFragmentName.
 */
package com.velvoto.estel.ui.home.discovery;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

import com.velvoto.estel.io.JsonFileTask;
import com.velvoto.estel.ui.base.BaseFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public abstract class CachedListFragment<T> extends BaseFragment {
    public RecyclerView recyclerView;
    protected JsonFileTask<T> loadTask;

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(getFragmentName());
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(getFragmentName());
    }

    abstract protected JsonFileTask<T> getLoadApiCacheTask();

    abstract protected File getCacheFile();

    abstract protected boolean isAdapterEmpty();

    abstract protected String getFragmentName();

    public final void loadCache() {
        // Skips when the list already has data or a read is still running, so a rebuilt view
        // doesn't reload it. A fresh task is made each time because an AsyncTask can execute only
        // once.
        if (isAdapterEmpty() && (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING)) {
            loadTask = getLoadApiCacheTask();
            loadTask.execute(getCacheFile());
        }
    }
}

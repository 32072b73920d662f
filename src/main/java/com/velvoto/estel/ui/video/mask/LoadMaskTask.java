package com.velvoto.estel.ui.video.mask;

import android.view.View;

import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.mask.MaskLoadEvent;
import com.velvoto.estel.helper.ToastUtils;

/**
 * Shows the loading view during install; on success marks the fragment installed and posts
 * MaskLoadEvent so the category lists load, otherwise shows an error toast.
 */
final class LoadMaskTask extends MaskTabFragment.MaskInstallTask {
    final MaskTabFragment fragment;

    LoadMaskTask(MaskTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        fragment.loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Boolean result) {

        fragment.loadingView.setVisibility(View.GONE);

        if (result) {
            fragment.installed = true;
            BusProvider.getBus()
                       .post(new MaskLoadEvent());
        } else {
            ToastUtils.showToast(R.string.load_mask_error);
        }
    }
}

/*
 * Clicking the view posts a FilePathEvent carrying its file's path and leaves what to do with the
 * file to subscribers.
 */
package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.mask.FilePathEvent;

import java.io.File;

/**
 * Posts the absolute path of the file it was built with, as a FilePathEvent on the shared bus.
 */
public final class FaceMaskClickListener implements View.OnClickListener {
    final FaceMaskViewHolder holder;
    final File file;

    public FaceMaskClickListener(FaceMaskViewHolder holder, File file) {
        this.holder = holder;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        // getAbsolutePath resolves a relative file against the process's working directory; the
        // file need not exist.
        BusProvider.getBus().post(new FilePathEvent(file.getAbsolutePath()));
    }
}

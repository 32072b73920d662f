/*
 * Supplies a face-mask bitmap and the rectangle the recorders pass with it.
 */
package com.velvoto.estel.recorder.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface FaceMaskProvider {
    Bitmap getFaceMaskBitmap();

    Rect getFaceMaskRect();
}

/*
 * Common base class for app fragments; Listener declares no methods.
 */
package com.velvoto.estel.ui.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    public interface Listener {
    }
}

/*
 * Shows fragments in the R.id.fragment_container view and starts FragmentContainerActivity to host
 * a fragment named by its class. showFragment tags each fragment with its class name, and that one
 * tag drives the skip check, the replace and the back-stack entry. Both start methods build their
 * Intent through buildFragmentIntent and differ only in whether a request code is passed for a
 * result.
 */
package com.velvoto.estel.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velvoto.estel.R;
import com.velvoto.estel.ui.FragmentContainerActivity;

/**
 * Fragment 工具类
 */
public final class FragmentHelper {

    public static void showFragment(FragmentManager fm, Fragment fragment,
                                    Bundle arguments, boolean addToBackStack, boolean skipIfExists) {
        String tag = fragment.getClass().getName();
        // With skipIfExists, the fragment counts as already shown if popping the back stack to an
        // entry with this tag succeeds (flag 0 keeps that entry and pops only what lies above it)
        // or, failing that, if an attached fragment has the tag; either way no transaction is
        // made.
        if (skipIfExists && (fm.popBackStackImmediate(tag, 0) || fm.findFragmentByTag(tag) != null)) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        int[] anims = null;
        if (arguments != null) {
            fragment.setArguments(arguments);
            // Animations are only read from arguments, so a null bundle means the default
            // transition.
            anims = arguments.getIntArray("FRAGMENT_CUSTOM_ANIMATION");
        }
        // Exactly four animation resource ids are needed (enter, exit, popEnter, popExit); an
        // array of any other length is ignored.
        if (anims != null && anims.length == 4) {
            ft.setCustomAnimations(anims[0], anims[1], anims[2], anims[3]);
        }
        // Replace removes whatever fragments the container currently holds before adding this one.
        ft.replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    public static void startFragmentActivity(Activity activity, String fragmentClassName, Bundle extras,
                                             Bundle fragmentExtras) {
        activity.startActivity(buildFragmentIntent(activity, fragmentClassName, extras, fragmentExtras));
    }

    public static void startFragmentActivityForResult(Activity activity, int requestCode,
                                                      String fragmentClassName, Bundle extras, Bundle fragmentExtras) {
        activity.startActivityForResult(buildFragmentIntent(activity, fragmentClassName, extras, fragmentExtras),
                requestCode);
    }

    /**
     * 构建启动 FragmentContainerActivity 的 Intent，fragmentExtras 以单独的 bundle 放入 extras。
     */
    private static Intent buildFragmentIntent(Context context, String fragmentClassName, Bundle extras,
                                              Bundle fragmentExtras) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.putExtra("FragmentContainerActivity.BUNDLE_FRAGMENT_CLASS_NAME", fragmentClassName);
        if (extras != null) {
            // extras are merged after the class-name extra, so an extras bundle holding the same
            // key overrides the class name.
            intent.putExtras(extras);
        }
        if (fragmentExtras != null) {
            intent.putExtra("FragmentContainerActivity.INTENT_EXTRAS_FRAGMENT_BUNDLE", fragmentExtras);
        }
        return intent;
    }
}

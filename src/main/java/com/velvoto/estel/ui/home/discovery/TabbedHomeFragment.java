/*
 * Hosts the discovery screen: a toolbar whose menu opens the add-topic screen, and a ViewPager of
 * four list tabs linked to a SmartTabLayout. TabPagerAdapter maps positions 0 to 3 to the hot
 * feed, hot post, latest topic and hot user fragments, and gives each a title string. getCount,
 * getItem and getPageTitle must agree on those four positions.
 */
package com.velvoto.estel.ui.home.discovery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.velvoto.estel.R;
import com.velvoto.estel.ui.AddTopicFragment;
import com.velvoto.estel.ui.base.BaseFragment;

public class TabbedHomeFragment extends BaseFragment {
    private TabPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discovery, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_fragment_hot);
        // Returns true for every item, so any menu click counts as handled even though only
        // menu_add_topic does something.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_add_topic:
                        AddTopicFragment.start(getActivity());
                        break;
                }

                return true;
            }
        });

        SmartTabLayout smartTabLayout = (SmartTabLayout) view.findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // Kept across view re-creation, so the pager reuses one adapter. It is built on the child
        // fragment manager, so the tab fragments belong to this fragment.
        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        }

        viewPager.setAdapter(pagerAdapter);
        smartTabLayout.setViewPager(viewPager);
    }

    private final class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case 3:
                    fragment = HotUserFragment.newInstance();
                    break;
                case 2:
                    fragment = LatestTopicFragment.newInstance();
                    break;
                case 1:
                    fragment = HotPostFragment.newInstance();
                    break;
                case 0:
                default:
                    fragment = HotFeedFragment.newInstance();
                    break;
            }

            return fragment;
        }

        @Override
        public final int getCount() {
            // Must match the cases in getItem and getPageTitle. Raising only this number would add
            // tabs that show the hot feed under an empty title.
            return 4;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            String pageTitle;

            switch (position) {
                case 3:
                    pageTitle = getString(R.string.hot_user_list);
                    break;
                case 2:
                    pageTitle = getString(R.string.latest_topic_list);
                    break;
                case 1:
                    pageTitle = getString(R.string.hot_post_list);
                    break;
                case 0:
                    pageTitle = getString(R.string.hot_topic_list);
                    break;
                default:
                    pageTitle = "";
                    break;
            }

            return pageTitle;
        }
    }
}

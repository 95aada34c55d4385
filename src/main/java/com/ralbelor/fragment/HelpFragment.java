/*
 * Shows three help pages, about, FAQ and contact, as tabs over a ViewPager, with each page a
 * WebViewFragment loading its own URL. Titles and URLs are built as parallel lists, so index i of
 * one must match index i of the other. The adapter takes its page count from the URL list.
 */
package com.ralbelor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbelor.dermutopia.R;
import com.ralbelor.view.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends BaseFragment {

    @BindView(R.id.tabLayout)
    SmartTabLayout tabLayout;

    @BindView(com.ralbelor.R.id.viewPager)
    ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.ralbelor.R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        List<String> tabTitles = new ArrayList<>();
        tabTitles.add(getString(com.ralbelor.R.string.about_title));
        tabTitles.add(getString(com.ralbelor.R.string.faq));
        tabTitles.add(getString(com.ralbelor.R.string.login_contact));

        List<String> tabUrls = new ArrayList<>();
        // Each URL fills url_format with the customer id and that page's own URL string.
        tabUrls.add(getString(com.ralbelor.R.string.url_format, com.ralbelor.util.ActivityUtil.getCustomerId(getContext()), getString(com.ralbelor.R.string.info_url)));
        tabUrls.add(getString(com.ralbelor.R.string.url_format, com.ralbelor.util.ActivityUtil.getCustomerId(getContext()), getString(com.ralbelor.R.string.faq_url)));
        tabUrls.add(getString(com.ralbelor.R.string.url_format, com.ralbelor.util.ActivityUtil.getCustomerId(getContext()), getString(com.ralbelor.R.string.contact_url)));

        // Uses the child fragment manager because the pages are nested inside this fragment.
        PageAdapter adapter = new PageAdapter(getChildFragmentManager(), tabTitles, tabUrls);
        viewPager.setAdapter(adapter);
        // A limit of 3 covers all three pages, so no page is torn down when the user swipes away
        // from it.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setViewPager(viewPager);
    }

    static class PageAdapter extends FragmentPagerAdapter {

        private List<String> titles;
        private List<String> urls;

        public PageAdapter(FragmentManager fm, List<String> titles, List<String> urls) {
            super(fm);
            this.titles = titles;
            this.urls = urls;
        }

        @Override
        public Fragment getItem(int i) {
            // Called only when the pager has no fragment for that position yet, since
            // FragmentPagerAdapter keeps the fragments it has created.
            return WebViewFragment.newInstance(urls.get(i));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return urls.size();
        }
    }
}

package com.ralbelor.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralbelor.activity.base.BaseHomeActivity;

import java.util.List;

/**
 * The home pager's adapter (a fixed list of fragments) with a title per page, which the tab strip
 * shows.
 */
public class PagerAdapter extends BaseHomeActivity.PagerAdapter {

    private final List<String> titles;

    public PagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
        super(fragmentManager, fragments);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}

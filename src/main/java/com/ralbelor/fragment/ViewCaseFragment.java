package com.ralbelor.fragment;

import android.os.Bundle;

/**
 * A page of the organisation's portal. The URL is either full, or relative to the portal's mobile
 * pages (BaseWebFragment.getUrl adds the customer address and "m/home/mobileLogin/").
 */
public class ViewCaseFragment extends BaseWebFragment {
    private static final String ARG_URL = "url";

    public static ViewCaseFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        ViewCaseFragment fragment = new ViewCaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getRelativeUrl() {
        return getArguments().getString(ARG_URL);
    }
}

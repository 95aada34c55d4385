package com.ralbelor.fragment;

import com.ralbelor.helper.TrackingHelper;

/**
 * Shows the portal page schools, tracked under the screen name "Schools".
 */
public class SchoolsFragment extends BaseWebFragment {

    @Override
    protected String getRelativeUrl() {
        return "schools";
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Schools", SchoolsFragment.class);
    }
}

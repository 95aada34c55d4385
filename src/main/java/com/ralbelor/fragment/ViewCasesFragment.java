package com.ralbelor.fragment;

import com.ralbelor.helper.TrackingHelper;

/**
 * Shows the portal page cases, tracked under the screen name "View Cases".
 */
public class ViewCasesFragment extends BaseWebFragment {

    @Override
    protected String getRelativeUrl() {
        return "cases";
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("View Cases", ViewCasesFragment.class);
    }
}

package com.ralbelor.fragment;

import com.ralbelor.helper.TrackingHelper;

/**
 * Shows the portal page visits, tracked under the screen name "Visits".
 */
public class VisitsFragment extends BaseWebFragment {

    @Override
    protected String getRelativeUrl() {
        return "visits";
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Visits", VisitsFragment.class);
    }
}

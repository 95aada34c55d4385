/*
 * Supplies the relative URL home/patient to BaseWebFragment and reports the Members screen to
 * TrackingHelper on every resume.
 */
package com.ralbelor.fragment;

import com.ralbelor.helper.TrackingHelper;

public class PatientsFragment extends BaseWebFragment {

    @Override
    protected String getRelativeUrl() {
        return "home/patient";
    }

    @Override
    public void onResume() {
        super.onResume();

        TrackingHelper.trackScreen("Members", PatientsFragment.class);
    }
}

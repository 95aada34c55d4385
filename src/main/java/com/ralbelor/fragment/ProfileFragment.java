/*
 * Supplies the relative URL users/profile to BaseWebFragment and reports the Profile screen to
 * TrackingHelper on every resume.
 */
package com.ralbelor.fragment;

import com.ralbelor.helper.TrackingHelper;

public class ProfileFragment extends BaseWebFragment{

    @Override
    protected String getRelativeUrl() {
        return "users/profile";
    }


    @Override
    public void onResume() {
        super.onResume();

        TrackingHelper.trackScreen("Profile", ProfileFragment.class);
    }
}

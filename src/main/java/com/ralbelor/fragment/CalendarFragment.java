/*
 * Shows the event calendar web page at the relative path event/calendar and reports a Calendar
 * screen view on each resume.
 */
package com.ralbelor.fragment;

import com.ralbelor.helper.TrackingHelper;

public class CalendarFragment extends BaseWebFragment {

    @Override
    protected String getRelativeUrl() {
        return "event/calendar";
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Calendar", CalendarFragment.class);
    }
}

/*
 * Shows the dashboard web page, using the path of the logged-in user's org dashboard_url when it
 * is set and dashboard/index otherwise.
 */
package com.ralbelor.fragment;

import android.net.Uri;
import android.text.TextUtils;

import com.ralbelor.app.UserInfo;
import com.ralbelor.helper.TrackingHelper;

public class DashboardFragment extends BaseWebFragment {

    @Override
    protected String getRelativeUrl() {
        if (UserInfo.getUserLoggedIn() != null) {
            String dashboardUrl = UserInfo.getUserLoggedIn().getOrgConfigField("dashboard_url");
            if (!TextUtils.isEmpty(dashboardUrl) && !"null".equals(dashboardUrl)) {
                String path = Uri.parse(dashboardUrl).getPath();
                if (!TextUtils.isEmpty(path)) {
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    return path;
                }
            }
        }
        return "dashboard/index";
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Dashboard", DashboardFragment.class);
    }
}

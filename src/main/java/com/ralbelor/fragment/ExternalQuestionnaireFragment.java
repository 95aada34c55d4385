package com.ralbelor.fragment;

import android.os.Bundle;

/**
 * A questionnaire that is a web page: a full URL, or a path of the organisation's portal. With
 * keepUserAgent the page gets the WebView's own user agent instead of the app's.
 */
public class ExternalQuestionnaireFragment extends BaseWebFragment {
    private static final String ARG_URL = "url";

    public static ExternalQuestionnaireFragment newInstance(String url, boolean keepUserAgent) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(KEEP_USER_AGENT, keepUserAgent);
        ExternalQuestionnaireFragment fragment = new ExternalQuestionnaireFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getRelativeUrl() {
        return getArguments().getString(ARG_URL);
    }
}

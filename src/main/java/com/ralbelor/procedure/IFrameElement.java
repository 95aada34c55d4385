package com.ralbelor.procedure;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ralbelor.app.UserInfo;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web page shown inside the form ("iframe"): "url" (a path on the organisation's server, or a
 * full URL) in a frame "height" dp high (its content's height when absent). Pages of the
 * organisation's server get the user's access token. Nothing is answered.
 */
public class IFrameElement extends ProcedureElement {
    private final String url;
    private final int height;
    private WebView webView;

    public IFrameElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        url = question.isNull("url") ? "" : question.optString("url");
        height = question.optInt("height");
    }

    @Override
    protected View createView() {
        webView = new WebView(mContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links followed inside the frame stay in it.
        webView.setWebViewClient(new WebViewClient());

        LinearLayout frame = new LinearLayout(mContext);
        int frameHeight = height > 0 ? (int) ViewUtils.convertDpToPixel(height, mContext) : ViewGroup.LayoutParams.WRAP_CONTENT;
        frame.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, frameHeight));

        if (!TextUtils.isEmpty(url)) {
            String target = LinkElement.absoluteUrl(mContext, url);
            Map<String, String> headers = new HashMap<>();
            if (target.startsWith(ActivityUtil.getCustomerUrl(mContext))) {
                headers.put("x-access-token", UserInfo.getAccessToken());
            }
            webView.loadUrl(target, headers);
        }
        return encapsulateQuestion(frame, LinearLayout.VERTICAL);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }
}

package com.ralbelor.home;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.ralbelor.R;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.util.ActivityUtil;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/** What the home tests share: the pages handed to WebViews, the server's answer to them, texts of views and lists. */
public final class HomeSupport {
    private HomeSupport() {
    }

    /** ShadowWebView keeps no record of postUrl: this one does. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postData = data;
        }
    }

    /** Signs in with notifications allowed, so the home screen asks for no permission. */
    static HomeActivity signInHome(String user, String password) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return com.ralbelor.AppTestSupport.signIn(user, password);
    }

    /** The customer server's page under the app's mobile pages of the org, as BaseWebFragment asks for it. */
    static String page(String org, String path) {
        return ActivityUtil.getCustomerUrl(RuntimeEnvironment.getApplication()) + org + "/m/home/mobileLogin/" + path + "?lang=en";
    }

    /** Each WebView under root: "URL POST body", "URL x-access-token=T" or "URL" as the app handed it. */
    public static List<String> pages(View root) {
        List<String> out = new ArrayList<>();
        for (View v : views(root)) {
            if (!(v instanceof WebView)) continue;
            PostingWebView web = Shadow.extract(v);
            Map<String, String> headers = web.getLastAdditionalHttpHeaders();
            if (web.postedUrl != null) out.add(web.postedUrl + " POST " + new String(web.postData));
            else if (headers != null && headers.containsKey("x-access-token")) out.add(web.getLastLoadedUrl() + " x-access-token=" + headers.get("x-access-token"));
            else if (web.getLastLoadedUrl() != null) out.add(web.getLastLoadedUrl());
        }
        return out;
    }

    static void assertPage(View root, String expected) {
        List<String> pages = pages(root);
        assertTrue(expected + " not in " + pages, pages.contains(expected));
    }

    /** The HTTP status the server answers a page entry of pages() with. */
    static int fetch(String entry) throws Exception {
        String[] parts = entry.split(" ", 3);
        HttpURLConnection c = (HttpURLConnection) new URL(parts[0]).openConnection();
        if (parts.length > 2) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(parts[2].getBytes());
            }
        } else if (parts.length > 1) {
            c.setRequestProperty("x-access-token", parts[1].substring("x-access-token=".length()));
        }
        return c.getResponseCode();
    }

    public static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    static String text(View root) {
        StringBuilder b = new StringBuilder();
        for (View v : views(root)) {
            if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('|');
        }
        return b.toString();
    }

    /** The texts of each row of the list, as its adapter draws them. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder b = new StringBuilder();
            for (View v : views(row)) if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
            out.add(b.toString());
        }
        return out;
    }

    /** Taps the first row showing the text. */
    public static void clickRow(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                com.ralbelor.AppTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    static List<String> tabTitles(BaseHomeActivity home) {
        ViewGroup bar = home.findViewById(R.id.tabs);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) out.add(text(bar.getChildAt(i)).replace("|", ""));
        return out;
    }

    public static void clickTab(BaseHomeActivity home, String title) {
        ViewGroup bar = home.findViewById(R.id.tabs);
        bar.getChildAt(tabTitles(home).indexOf(title)).performClick();
        com.ralbelor.AppTestSupport.idle();
    }
}

/*
 * Robolectric tests check which URL each web tab, web screen or deep link hands to its WebView,
 * and that the replacement server answers those pages. Riverside pages must carry Alice's posted
 * credentials. Chat and Help pages load from the customer server without them. The help WebView's
 * client is fed HTTP errors directly to see when its error view appears.
 */
package com.ralbelor.home;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.home.HomeSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import com.ralbelor.R;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.PaymentActivity;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.Util;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Web tabs and web screens hand the WebView the portal page of the org, with the user's credentials. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeSupport.PostingWebView.class)
public class HomeWebPagesTest {
    /**
     * The credentials part that assertPage expects after each riverside page's URL.
     */
    private static final String ALICE = " POST email=alice&password=alice-pass-1";

    @Test
    public void webTabsLoadTheirPagesSignedIn() throws Exception {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        View screen = home.getWindow().getDecorView();
        // The tab bar's own web pages are checked before anything is clicked.
        for (String path : List.of("home/patient", "visits", "cases")) { // the tab bar's pages load at once
            assertServed(screen, page("riverside", path) + ALICE);
        }
        // Each pair holds a More row label and the page path that row should load.
        String[][] inMore = {{"Students", "schools"}, {"Profile", "users/profile"}, {"Dashboard", "dashboard/index"}};
        for (String[] tab : inMore) {
            // More is clicked again on every pass because opening a row replaces the list with
            // that row's screen.
            clickTab(home, "More");
            clickRow(home.findViewById(R.id.listFragment_listView), tab[0]);
            assertServed(screen, page("riverside", tab[1]) + ALICE);
        }
        String server = ActivityUtil.getCustomerUrl(RuntimeEnvironment.getApplication());
        clickTab(home, "More");
        clickRow(home.findViewById(R.id.listFragment_listView), "Chat");
        // The URL is checked, but the page is not fetched from the server.
        assertPage(screen, server + "chat"); // loaded when shown, without a login
        clickTab(home, "More");
        clickRow(home.findViewById(R.id.listFragment_listView), "Help");
        for (String help : List.of("home/info", "home/faq", "home/contact")) {
            assertServed(screen, server + help);
        }
        // a missing image of a help page leaves the page shown; the page itself failing shows the error
        WebView info = (WebView) views(screen).stream().filter(v -> v instanceof WebView
                && (server + "home/info").equals(Shadows.shadowOf((WebView) v).getLastLoadedUrl())).findFirst().get();
        // The error view is a sibling of the WebView inside the same parent.
        View error = ((View) info.getParent()).findViewById(R.id.tvError);
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        // The favicon request is not for the main frame, so its 404 must not show the error.
        Shadows.shadowOf(info).getWebViewClient().onReceivedHttpError(info, request(server + "favicon.ico", false), notFound);
        assertEquals(View.GONE, error.getVisibility());
        Shadows.shadowOf(info).getWebViewClient().onReceivedHttpError(info, request(server + "home/info", true), notFound);
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    /**
     * A minimal request object whose isForMainFrame value tells the client whether the page or a
     * resource failed.
     */
    private static WebResourceRequest request(String url, boolean page) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return page; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void linksToACaseOrAnInvoiceOpenTheirPages() throws Exception {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        // The link's path, cases/view/1, becomes the same path on the riverside portal.
        Intent link = new Intent(home.getIntent()).setData(Uri.parse("https://portal.example/cases/view/1"));
        ActivityController<HomeActivity> linked = Robolectric.buildActivity(HomeActivity.class, link).setup();
        Activity viewCase = next(linked.get());
        assertTrue(viewCase instanceof ViewCaseActivity);
        assertServed(viewCase.getWindow().getDecorView(), page("riverside", "cases/view/1") + ALICE);
        // After recreation the case screen must not be started again from the same link.
        linked.recreate(); // a rotation opens the case no more
        assertNull(nextStarted(ViewCaseActivity.class));

        // The query x=1 does not appear in the expected payment page.
        Intent pay = new Intent(home.getIntent()).setData(Uri.parse("https://portal.example/invoices/pay/42?x=1"));
        Activity payment = next(start(HomeActivity.class, pay));
        assertTrue(payment instanceof PaymentActivity);
        assertPage(payment.getWindow().getDecorView(), page("riverside", "invoices/pay/42") + ALICE);
    }

    @Test
    public void theLanguageIsAddedToAnEncodedQueryAsItIs() {
        // The already encoded query is kept byte for byte, and the language is joined with '&'
        // because a query is present.
        assertEquals("http://127.0.0.1/riverside/m/home/mobileLogin/cases?q=a%26b%20c&lang=en",
                Util.appendUri("http://127.0.0.1/riverside/m/home/mobileLogin/cases?q=a%26b%20c", "lang=en"));
    }

    /**
     * Passes only if the WebView was asked for the entry and fetching that same entry returns HTTP
     * 200.
     */
    private static void assertServed(View screen, String entry) throws Exception {
        assertPage(screen, entry);
        assertEquals(entry, 200, fetch(entry));
    }
}

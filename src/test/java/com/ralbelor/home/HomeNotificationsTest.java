/*
 * Robolectric tests of the home banner and the notification list, run against the test server.
 * Screens are checked through views, started intents and the pages that the PostingWebView shadow
 * records. The server side is checked directly: unreadOnServer asks the server for the user's
 * unread notifications over HTTP with the user's credentials. Tests can wait for a notification to
 * leave that list after the app acts on it.
 */
package com.ralbelor.home;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.home.HomeSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;
import com.ralbelor.R;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.NotificationActivity;
import com.ralbelor.activity.StartQuestionnaireActivity;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.asynctask.LoadNotificationTask;
import com.ralbelor.asynctask.LoadUnreadNotificationTask;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The home banner and the notification list, loaded from the server; a tap opens a notification by its action type. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeSupport.PostingWebView.class)
public class HomeNotificationsTest {
    @Test
    public void bannerShowsTheNewestUnreadAndATapOpensTheCaseAndMarksItRead() throws Exception {
        // Precondition: n-2 starts unread, so the wait at the end proves the tap marked it read.
        assertTrue(unreadOnServer("alice", "alice-pass-1", "n-2"));
        HomeActivity home = signInHome("alice", "alice-pass-1");
        TextView banner = home.findViewById(R.id.tvLatestNotification);
        waitFor("the banner", () -> banner.isShown() && banner.getText().toString().contains("Case #1 was reviewed."));
        // text() joins the shown TextViews with '|', so "View|Dismiss|" means both buttons are
        // shown, in that order.
        assertTrue(text(home.findViewById(R.id.buttonContainer)).contains("View|Dismiss|"));

        // The tap hides the banner and opens the case screen with the notification's id.
        click(home, R.id.notificationContainer);
        assertFalse(banner.isShown());
        Activity viewCase = next(home);
        assertTrue(viewCase instanceof ViewCaseActivity);
        assertEquals("n-2", viewCase.getIntent().getStringExtra("id"));
        // The case page is loaded by POST with the user's email and password as the form body, in
        // the "URL POST body" form that pages() reports.
        assertPage(viewCase.getWindow().getDecorView(), page("riverside", "cases/view/1") + " POST email=alice&password=alice-pass-1");
        // Marking read reaches the server later than the tap, so the test polls the server's
        // unread list.
        waitFor("n-2 read on the server", () -> !unreadOnServer("alice", "alice-pass-1", "n-2"));
    }

    @Test
    public void listShowsAllNotificationsAndATapOpensTheQuestionnaire() throws Exception {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        click(home, R.id.imgNotification);
        Activity notifications = next(home);
        assertTrue(notifications instanceof NotificationActivity);
        ListView list = notifications.findViewById(R.id.notification_listView);
        // Three notifications are expected, read ones included, not just the unread ones the
        // banner uses.
        waitFor("the list", () -> list.getAdapter().getCount() == 3);
        // getView with a null convertView inflates a fresh row for index 2, the third entry, which
        // is a read notification.
        TextView read = list.getAdapter().getView(2, null, list).findViewById(R.id.notificationItem_tvContent);
        assertEquals("You have a new message from the nurse desk.", read.getText().toString().trim());
        // A null typeface counts as style 0 (normal); a read row must not be bold.
        assertNotEquals(Typeface.BOLD, read.getTypeface() == null ? 0 : read.getTypeface().getStyle());

        clickRow(list, "New intake form available");
        Intent opened = Shadows.shadowOf(notifications).getNextStartedActivity();
        assertEquals(StartQuestionnaireActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101L, opened.getLongExtra("procedure_id", -1));
    }

    @Test
    public void aRewardOpensNothingAndStaysReadAfterTheNextLoad() throws Exception {
        HomeActivity home = signInHome("carol", "carol-pass-4");
        TextView banner = home.findViewById(R.id.tvLatestNotification);
        waitFor("the banner", () -> banner.isShown() && banner.getText().toString().contains("You earned a reward."));
        // Empties the recorded starts so the check below sees only what the banner tap starts.
        while (Shadows.shadowOf(home).getNextStartedActivity() != null) {
        }
        click(home, R.id.notificationContainer);
        // A reward notification opens no screen when tapped.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());

        // A one-element array lets the listener lambda set the flag.
        boolean[] loaded = {false};
        LoadNotificationTask load = new LoadUnreadNotificationTask(home);
        load.setOnLoadNotificationListener((list, e) -> loaded[0] = true);
        // A fresh unread load after the tap; the test waits for its listener before building a new
        // home screen.
        load.execute();
        waitFor("the next load", () -> loaded[0]);
        HomeActivity again = start(HomeActivity.class, new Intent(home.getIntent()));
        // A new home screen built from the same intent must not show the banner again, so the
        // tapped reward stays read after the reload.
        assertFalse("the reward shows again", again.findViewById(R.id.notificationContainer).isShown());
    }

    /** Whether the server lists the notification among the user's unread ones. */
    private static boolean unreadOnServer(String user, String password, String id) {
        try {
            // The server answers on the host given by customerId(); the request is a form POST
            // with the credentials.
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + server().customerId() + "/api/notifications").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // unread=1 asks for unread notifications only, and limit=100 caps the reply, so an
                // id beyond the first 100 would count as read.
                out.write(("username=" + user + "&password=" + password + "&unread=1&limit=100").getBytes());
            }
            // The "\\A" delimiter makes Scanner return the whole reply as one token; the id is
            // found by matching its JSON pair as plain text.
            return new Scanner(c.getInputStream()).useDelimiter("\\A").next().contains("\"notification_id\":\"" + id + "\"");
        } catch (java.io.IOException e) {
            // The IOException is wrapped unchecked so callers, waitFor conditions included, need
            // no throws clause.
            throw new IllegalStateException(e);
        }
    }
}

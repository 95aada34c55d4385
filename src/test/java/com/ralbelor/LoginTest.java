/*
 * Drives LoginActivity the way a user would and checks where each attempt ends: a started home
 * screen and its extras, a stored User row, an error on a field, a toast or a popup. appOnServer
 * returns the Context that gives the expected strings and the customer id setting.
 * ActivityUtil.setCustomerId chooses which server a sign-in reaches, which lets one test send the
 * login to a local HttpServer that gives bad replies and another check the id saved from the
 * settings screen. Network state is switched off to test a sign-in from data already on the
 * device.
 */
package com.ralbelor;

import static com.ralbelor.AccountTestSupport.*;
import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.ralbelor.activity.CustomerIdActivity;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.LoginActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.User;
import com.ralbelor.util.ActivityUtil;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void signInOnlineOpensHomeAndStoresTheUser() {
        HomeActivity home = signIn("alice", "alice-pass-1");
        assertEquals("alice", home.getIntent().getStringExtra("ralbelor.Username"));
        // An online sign-in stores the user locally, which a later offline sign-in needs.
        assertNotNull(User.getByUsernameOrEmail("alice"));
        assertEquals("not remembered: no copy of the password", "", UserInfo.getRememberPassword());
    }

    @Test
    public void emptyFieldsShowAnErrorAndSendNothing() {
        appOnServer();
        // A sign-in with one empty field puts its error on that field. The second call repeats
        // this with the other field.
        LoginActivity login = pressSignIn("", "alice-pass-1");
        assertEquals(login.getString(R.string.username_empty_error), error(login, R.id.username));
        login = pressSignIn("alice", "");
        assertEquals(login.getString(R.string.password_empty_error), error(login, R.id.password));
        idle();
        // No dialog and no home screen: nothing was sent and no sync started.
        assertNull("no sync started", ShadowDialog.getLatestDialog());
        assertNull(nextStarted(HomeActivity.class));
    }

    @Test
    public void aSyncedUserSignsInOfflineButNotWithAWrongPassword() {
        Context ctx = appOnServer();
        signIn("alice", "alice-pass-1");
        // The network goes off only after one online sign-in, so the user's data is already on the
        // device.
        network(false);

        // Offline, a wrong password is refused with the no-connection toast, not with a
        // login-failed popup, and the home screen does not open.
        pressSignIn("alice", "alice-pass-9");
        assertEquals(ctx.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(HomeActivity.class));

        pressSignIn("alice", "alice-pass-1");
        Intent home = nextStarted(HomeActivity.class);
        assertEquals("alice", home.getStringExtra("ralbelor.Username"));
        // The default is true, so a missing extra would fail this check as well. Only an explicit
        // false passes.
        assertFalse("signed in from the device's data", home.getBooleanExtra("isSynced", true));
    }

    @Test
    public void aWrongPasswordShowsTheServersLoginFailedPopup() {
        Context ctx = appOnServer();
        pressSignIn("alice", "alice-pass-9");
        String popup = waitForPopup("Login failed.");
        assertTrue(popup, popup.contains(ctx.getString(R.string.login_fail_message)));
        assertNull(nextStarted(HomeActivity.class));
        // After a refused login no User row is stored for that name.
        assertNull(User.getByUsernameOrEmail("alice"));
    }

    @Test
    public void aBadReplyFromTheServerShowsTheInvalidReplyError() throws Exception {
        Context ctx = appOnServer();
        // Two replies that are both refused: an HTML page, and a JSON body that the app still
        // treats as invalid.
        String[] replies = {"<html><body>Bad gateway</body></html>", "{\"code\":200,\"user\":{\"id\":1,\"username\":\"alice\"}}"};
        for (String reply : replies) {
            // Port 0 lets the system choose a free port, which is read back through
            // getAddress().getPort().
            HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            bad.createContext("/", ex -> {
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                // The exact body length is sent as the content length, and close ends the exchange
                // after the body is written.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            bad.start();
            try {
                // The customer id is set to host:port, so the sign-in goes to this server.
                ActivityUtil.setCustomerId(ctx, "127.0.0.1:" + bad.getAddress().getPort(), null);
                pressSignIn("alice", "alice-pass-1");
                waitForPopup(ctx.getString(R.string.sync_invalid_json));
                assertNull(reply, nextStarted(HomeActivity.class));
                assertNull(reply, User.getByUsernameOrEmail("alice"));
                // The popup is dismissed so the next reply's attempt starts with none showing.
                ShadowDialog.getLatestDialog().dismiss();
            } finally {
                // stop(0) runs in finally, so the port is released even when an assertion fails.
                bad.stop(0);
            }
        }
    }

    @Test
    public void theCustomerIdSavedFromTheLoginScreenIsTheServerSignInUses() throws Exception {
        Context ctx = appOnServer();
        // Another customer id is saved first, so the test can check that the settings screen shows
        // it and that saving replaces it.
        ActivityUtil.setCustomerId(ctx, "127.0.0.1:9", null);
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.imgSetting);
        assertNotNull(nextStarted(CustomerIdActivity.class));
        // A long click on tvSignIn also opens the customer id screen, filled with the saved id.
        login.findViewById(R.id.tvSignIn).performLongClick();
        Activity screen = next(login);
        assertTrue(screen instanceof CustomerIdActivity);
        assertEquals("127.0.0.1:9", text(screen, R.id.customerId_edtCustomerId));

        // An id of a single space is treated as empty: the error is shown and the screen stays
        // open.
        type(screen, R.id.customerId_edtCustomerId, " ");
        click(screen, R.id.customerId_btnSave);
        assertEquals(ctx.getString(R.string.screens_customer_id_empty), error(screen, R.id.customerId_edtCustomerId));
        assertFalse(screen.isFinishing());

        type(screen, R.id.customerId_edtCustomerId, server().customerId());
        click(screen, R.id.customerId_btnSave);
        assertTrue(screen.isFinishing());

        type(login, R.id.username, "alice");
        type(login, R.id.password, "alice-pass-1");
        click(login, R.id.login_button);
        waitFor("the home screen", () -> nextStarted(HomeActivity.class) != null);
        assertEquals("http://" + server().customerId() + "/", ActivityUtil.getCustomerUrl(ctx));
    }

    @Test
    public void theGoogleButtonOpensTheSignInHubWhoseCancelKeepsTheLoginScreen() throws Exception {
        appOnServer();
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.login_google_button);
        Activity hub = next(login);
        assertTrue(hub instanceof SignInHubActivity);
        // The hub returns RESULT_CANCELED, which is passed back to the login screen on the next
        // line as a cancelled sign-in.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(hub).getResultCode());
        shadowOf(login).receiveResult(hub.getIntent(), shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        idle();
        // After the cancel the login screen stays open, with no dialog and no home screen.
        assertFalse(login.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStarted(HomeActivity.class));
    }
}

/*
 * Exercises the settings screens against a server of its own: logout, profile editing, password
 * change, favourites and account deletion. openFromSettings signs in or takes a home screen, taps
 * the settings icon and, when given a row id, taps that row and returns the screen it opens.
 * assertLoggedOut holds the checks shared by every path that ends the session: the login screen
 * starts flagged as coming from logout, no user or token remains, and the screen that acted is
 * finishing.
 */
package com.ralbelor;

import static com.ralbelor.AccountTestSupport.*;
import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.LoginActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Favorite;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.stubs.server.Server;
import com.ralbelor.v2.setting.ChangePasswordActivity;
import com.ralbelor.v2.setting.EditProfileActivity;
import com.ralbelor.v2.setting.FavoritesActivity;
import com.ralbelor.v2.setting.SettingsActivity;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Server own = ownServer();

    @After
    public void stopServer() {
        own.stop();
    }

    /**
     * Signs in at this test's server first, then opens the settings screen or one of its rows.
     */
    private Activity openFromSettings(String user, String password, int row) throws Exception {
        return openFromSettings(signInAt(own, user, password), row);
    }

    private static Activity openFromSettings(HomeActivity home, int row) throws Exception {
        click(home, R.id.imgSetting);
        Activity settings = next(home);
        assertTrue(settings instanceof SettingsActivity);
        // A row of 0 means the caller wants the settings screen itself, so no row is tapped.
        if (row == 0) return settings;
        // row is the view id of a settings row, and the screen that row opens is returned.
        click(settings, row);
        return next(settings);
    }

    private static void assertLoggedOut(Activity from) {
        Intent login = nextStarted(LoginActivity.class);
        // The login screen must be started with the start_from_logout extra set to true.
        assertTrue(login.getBooleanExtra("start_from_logout", false));
        assertFalse(UserInfo.isUserLoggedIn());
        assertNull("no token sent any more", UserInfo.getAccessToken());
        assertTrue(from.isFinishing());
    }

    @Test
    public void logoutFromSettingsReturnsToTheLoginScreen() throws Exception {
        Activity settings = openFromSettings("alice", "alice-pass-1", 0);
        // The settings header shows the signed-in account's email.
        assertEquals("alice@riverside.test", text(settings, R.id.tvEmail));
        click(settings, R.id.grpLogout);
        assertLoggedOut(settings);
    }

    @Test
    public void editProfileLoadsTheAccountAndSavesTheChange() throws Exception {
        Activity edit = openFromSettings("alice", "alice-pass-1", R.id.grpProfile);
        assertTrue(edit instanceof EditProfileActivity);
        // The content view only becomes visible once the account details have loaded from the
        // server.
        waitFor("the account details", () -> edit.findViewById(R.id.vwContent).getVisibility() == View.VISIBLE);
        assertEquals("Dr", text(edit, R.id.tilTitle));
        assertEquals("Alice", text(edit, R.id.tilFirstName));
        assertEquals("Moreau", text(edit, R.id.tilLastName));
        assertEquals("5550101", text(edit, R.id.tilPhone));

        // A single space counts as empty and gives the required-field error on the phone field.
        fill(edit, R.id.tilPhone, " ");
        click(edit, R.id.btnSave);
        assertEquals(edit.getString(R.string.required_field_error), error(edit, R.id.tilPhone));
        // A save always ends in a toast, so no toast means no request went out.
        assertNull("nothing sent", ShadowToast.getTextOfLatestToast());

        fill(edit, R.id.tilPhone, "5550111");
        fill(edit, R.id.tilFirstName, "Alicia");
        click(edit, R.id.btnSave);
        waitFor("the saved profile", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(edit.getString(R.string.update_profile_success), ShadowToast.getTextOfLatestToast());
        // The stored name joins first and last name with a space: "Alicia" + " " + "Moreau".
        assertEquals("Alicia Moreau", UserInfo.getUserLoggedIn().name);
        waitFor("the screen to close", edit::isFinishing);

        // A fresh screen loads from the server again, so this shows the change was saved there and
        // not only on screen.
        Activity again = start(EditProfileActivity.class, new Intent());
        waitFor("the account details", () -> again.findViewById(R.id.vwContent).getVisibility() == View.VISIBLE);
        assertEquals("Alicia", text(again, R.id.tilFirstName));
        assertEquals("5550111", text(again, R.id.tilPhone));
    }

    @Test
    public void changedPasswordSignsInAndTheOldOneNoLonger() throws Exception {
        Activity change = openFromSettings("alice", "alice-pass-1", R.id.grpChangePassword);
        assertTrue(change instanceof ChangePasswordActivity);
        fill(change, R.id.tilCurrentPassword, "alice-pass-1");
        fill(change, R.id.tilNewPassword, "alice-new-22");
        // The confirmation differs from the new password in its last digit.
        fill(change, R.id.tilConfirmNewPassword, "alice-new-23");
        // The dialog count before saving is the baseline: a request would add a progress or result
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(change, R.id.btnSave);
        assertEquals(change.getString(R.string.password_not_match_error), error(change, R.id.tilConfirmNewPassword));
        assertEquals("nothing sent", dialogs, ShadowDialog.getShownDialogs().size());

        fill(change, R.id.tilConfirmNewPassword, "alice-new-22");
        click(change, R.id.btnSave);
        waitForPopup(change.getString(R.string.update_password_success));
        // button1 is the dialog's positive button. Accepting the success popup must log the user
        // out.
        pressPopup(android.R.id.button1);
        assertLoggedOut(change);

        HomeActivity home = signInAt(own, "alice", "alice-new-22");
        assertEquals("alice", home.getIntent().getStringExtra("ralbelor.Username"));
        // The old password must now fail with a popup, and the home screen must not start.
        pressSignIn("alice", "alice-pass-1");
        waitForPopup("Login failed.");
        assertNull(nextStarted(HomeActivity.class));
    }

    @Test
    public void favouritesListTheStoredOnesAndOneIsRemoved() throws Exception {
        HomeActivity home = signInAt(own, "alice", "alice-pass-1");
        int userId = UserInfo.getUserLoggedIn().userId;
        // The favourite for procedure 101 is stored on the device before the list opens, so the
        // list has something to load.
        Favorite favorite = new Favorite();
        favorite.userId = userId;
        favorite.procedureId = 101;
        favorite.updatedAt = new Date();
        favorite.save();

        Activity favorites = openFromSettings(home, R.id.grpFavorite);
        assertTrue(favorites instanceof FavoritesActivity);
        RecyclerView list = favorites.findViewById(R.id.rcvItems);
        // The list is complete once it has two children, and the favourite's row is the second
        // one.
        waitFor("the favourite's row", () -> list.getChildCount() == 2);
        View row = list.getChildAt(1);
        assertEquals("Patient intake", ((TextView) row.findViewById(com.ralbelor.dermutopia.R.id.tvTitle)).getText().toString());

        // The row's menu opens an AlertDialog whose first item must be the remove action.
        row.findViewById(R.id.tvMenu).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(favorites.getString(R.string.remove_from_favorite), menu.getListView().getAdapter().getItem(0).toString());
        Shadows.shadowOf(menu).clickOnItem(0);
        // Removing the only favourite must show the empty view and leave none stored for the user.
        waitFor("the empty list", () -> favorites.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        assertTrue(Favorite.getFavorites(userId).isEmpty());
    }

    @Test
    public void deletedAccountIsGoneFromTheServerAndLogsOut() throws Exception {
        Activity settings = openFromSettings("alice", "alice-pass-1", 0);
        click(settings, R.id.grpDeleteAccount);
        // Deletion takes two popups: a confirmation, and then the deleted status, each accepted
        // with the positive button.
        waitForPopup(settings.getString(R.string.confirm_delete_message));
        pressPopup(android.R.id.button1);
        waitForPopup(settings.getString(R.string.status_deleted));
        pressPopup(android.R.id.button1);
        assertLoggedOut(settings);

        // A direct login request with the old credentials checks the server side: the account is
        // gone, so the reply carries "Login failed.".
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("username", "alice"));
        form.add(new BasicNameValuePair("password", "alice-pass-1"));
        JSONRequest.Response reply = new JSONRequest(Uri.parse("http://" + own.customerId() + "/api/login"), form).go(settings);
        assertEquals("Login failed.", reply.json.optString("error"));
    }
}

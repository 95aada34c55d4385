package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.LoginActivity;
import com.ralbelor.db.model.User;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void signInOnlineOpensHomeAndStoresTheUser() {
        appOnServer();
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.username, "alice");
        type(login, R.id.password, "alice-pass-1");
        click(login, R.id.login_button);
        waitFor("home screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent home = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("alice", home.getStringExtra("ralbelor.Username"));
        assertTrue(login.isFinishing());
        assertNotNull(User.getByUsernameOrEmail("alice"));
    }
}

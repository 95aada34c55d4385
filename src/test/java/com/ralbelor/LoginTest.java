package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;

import com.ralbelor.activity.HomeActivity;
import com.ralbelor.db.model.User;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void signInOnlineOpensHomeAndStoresTheUser() {
        HomeActivity home = signIn("alice", "alice-pass-1");
        assertEquals("alice", home.getIntent().getStringExtra("ralbelor.Username"));
        assertNotNull(User.getByUsernameOrEmail("alice"));
    }
}

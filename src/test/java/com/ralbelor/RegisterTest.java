/*
 * Drives the invited-user registration end to end against a server of its own. The test goes from
 * the login screen into the register screen, then through its steps: invite code, organisation,
 * phone, a wrong and then the right verification code, a back step, the profile and the consents.
 * It finally hands the register screen's result back to the login screen, which must open the home
 * screen for the new user. Each step is detected by which view ids are present, because the steps
 * replace each other inside one activity.
 */
package com.ralbelor;

import static com.ralbelor.AccountTestSupport.*;
import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.LoginActivity;
import com.ralbelor.activity.RegisterActivity;
import com.ralbelor.stubs.server.Server;
import com.ralbelor.util.ActivityUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private final Server own = ownServer();

    @After
    public void stopServer() {
        own.stop();
    }

    @Test
    public void anInvitedUserRegistersStepByStepAndIsSignedIn() throws Exception {
        // Points the app at this test's server by its customer id, with no explicit URI.
        ActivityUtil.setCustomerId(appOnServer(), own.customerId(), null);
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.login_register);
        // The request is captured here, so the register screen's result can be handed back to the
        // login screen later.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(login).peekNextStartedActivityForResult();
        RegisterActivity register = (RegisterActivity) next(login);

        type(register, R.id.etCode, "RIVER-INVITE-7");
        click(register, R.id.btnNext);
        waitFor("the organisation step", () -> register.findViewById(R.id.tvThankful) != null);
        // The welcome text is the string resource formatted with the organisation name the server
        // returned for the code.
        assertEquals(register.getString(R.string.org_welcome_msg, "Riverside Clinic"), text(register, R.id.tvThankful));
        click(register, R.id.btnNext);

        waitFor("the phone step", () -> register.findViewById(R.id.etPhone) != null);
        type(register, R.id.etPhone, "5550199");
        click(register, R.id.btnNext);
        waitFor("the verification step", () -> register.findViewById(R.id.tvResendCode) != null);
        // The server keeps the code it sent to each phone number, so the test can type the real
        // one.
        String code = own.lastVerificationCode("5550199");
        assertNotNull("a code was sent to the phone", code);

        // Picks a code sure to be wrong: "1234", or "4321" if the real code happens to be "1234".
        type(register, R.id.etCode, code.equals("1234") ? "4321" : "1234");
        click(register, R.id.btnNext);
        waitForPopup("Invalid verification code.");
        // After the refusal the profile field must not appear, so the step did not advance.
        assertNull("still on the verification step", register.findViewById(R.id.etGivenName));

        type(register, R.id.etCode, code);
        click(register, R.id.btnNext);
        waitFor("the profile step", () -> register.findViewById(R.id.etGivenName) != null);
        // Back from the profile returns only one step, so neither the profile nor the phone fields
        // may be present.
        register.onBackPressed(); // back to the verification step alone, and on again
        idle();
        assertNull(register.findViewById(R.id.etGivenName));
        assertNull(register.findViewById(R.id.etPhone));
        type(register, R.id.etCode, code);
        click(register, R.id.btnNext);
        waitFor("the profile step", () -> register.findViewById(R.id.etGivenName) != null);
        // The username, given name and email come prefilled from the invitation.
        assertEquals("erin", text(register, R.id.etUsername));
        assertEquals("Erin", text(register, R.id.etGivenName));
        assertEquals("erin@riverside.test", text(register, R.id.etEmail));
        type(register, R.id.etPassword, "erin-pass-5");
        type(register, R.id.etConfirmPassword, "erin-pass-5");
        LinearLayout consents = register.findViewById(R.id.grpMessages);
        // Exactly two consent boxes are expected, and all of them are ticked before submitting.
        assertEquals(2, consents.getChildCount());
        for (int i = 0; i < consents.getChildCount(); i++) ((CheckBox) consents.getChildAt(i)).setChecked(true);
        click(register, R.id.btnNext);
        waitFor("the end of the registration", register::isFinishing);

        // Robolectric does not route activity results by itself, so the register screen's result
        // code and intent are given to the login screen by hand.
        Shadows.shadowOf(login).receiveResult(request.intent, Shadows.shadowOf(register).getResultCode(),
                Shadows.shadowOf(register).getResultIntent());
        // A one-element array lets the lambda keep the intent it found.
        Intent[] home = new Intent[1];
        waitFor("the home screen", () -> (home[0] = nextStarted(HomeActivity.class)) != null);
        assertEquals("erin", home[0].getStringExtra("ralbelor.Username"));
    }
}

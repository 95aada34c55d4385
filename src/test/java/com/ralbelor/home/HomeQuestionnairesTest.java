/*
 * Robolectric tests of the home tab's questionnaire list and of where each entry leads. They cover
 * the list's order and filtering, the questionnaire start screen, the member card, the air-quality
 * and video-call web pages, an external chat app, and a view-only form's external page. Entries
 * are reached by clicking rows with HomeSupport.clickRow and checked through started intents or
 * the pages the PostingWebView shadow records. Some tests build ProcedureModel entries directly
 * and open them through QuestionnaireHelper or StartQuestionnaireActivity.
 */
package com.ralbelor.home;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.home.HomeSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.ralbelor.R;
import com.ralbelor.activity.AirQualityActivity;
import com.ralbelor.activity.CallingActivity;
import com.ralbelor.activity.ExternalQuestionnaireActivity;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.MemberActivity;
import com.ralbelor.activity.StartQuestionnaireActivity;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.util.ActivityUtil;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** The home tab lists the questionnaires of the user's groups; a tap opens the screen the questionnaire needs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeSupport.PostingWebView.class)
public class HomeQuestionnairesTest {
    @Test
    public void homeListsTheFormsOfAlicesGroupsAndOpensOne() {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        ListView list = home.findViewById(R.id.questionnaires_listView);
        // groups 1 and 2 by order number, then title; the hidden table-row form and the dispensing group's are left out
        assertEquals(List.of("Clinical forms|", "Appointment|", "Request a consult|", "Video call|", "Patient intake|", "Skin assessment|",
                "My account|", "Air quality|", "Follow-up call|", "Member card|", "My profile|"), rows(list));

        // A plain form opens the questionnaire start screen with its procedure id and name as
        // extras.
        clickRow(list, "Patient intake");
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(StartQuestionnaireActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101L, opened.getLongExtra("procedure_id", -1));
        assertEquals("Patient intake", opened.getStringExtra("questionnaire_name"));
    }

    @Test
    public void memberCardShowsTheUsersPatientFields() throws Exception {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        // opens() taps the row and fails unless the started screen is a MemberActivity.
        Activity card = opens(home, "Member card", MemberActivity.class);
        assertEquals("Alice Moreau", ((TextView) card.findViewById(R.id.tvName)).getText().toString());
        assertEquals("M-5001", ((TextView) card.findViewById(R.id.tvMemberID)).getText().toString());
    }

    @Test
    public void airQualityAndTheVideoCallOpenTheirScreens() throws Exception {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        Activity airQuality = opens(home, "Air quality", AirQualityActivity.class);
        assertPage(airQuality.getWindow().getDecorView(), "https://www.airnow.gov/"); // an outside site: no credentials
        Activity call = opens(home, "Video call", CallingActivity.class);
        // The room page is the customer URL plus "videochat/" and the room name.
        String room = ActivityUtil.getCustomerUrl(home) + "videochat/riverside-room-1";
        assertPage(call.getWindow().getDecorView(), room);
        // The room entry has no spaces, so fetch() does a plain request with no body or token; 200
        // shows the server serves that page.
        assertEquals(200, fetch(room));
        // the camera and microphone go to the call's own page only
        WebChromeClient chrome = Shadows.shadowOf((WebView) call.findViewById(R.id.webView)).getWebChromeClient();
        // The customer origin is granted the camera, and any other origin is denied.
        assertEquals(Boolean.TRUE, answer(chrome, ActivityUtil.getCustomerUrl(home)));
        assertEquals(Boolean.FALSE, answer(chrome, "https://elsewhere.example/"));
    }

    /** The call screen's answer to a page of that origin asking for the camera: granted (true) or denied (false). */
    private static Boolean answer(WebChromeClient chrome, String origin) {
        // A one-element array lets the anonymous request record the answer. It stays null if the
        // client neither grants nor denies during the call, and both assertions then fail.
        Boolean[] granted = new Boolean[1];
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            // The request asks for video capture only.
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = true; }
            @Override public void deny() { granted[0] = false; }
        });
        return granted[0];
    }

    /**
     * The password extra goes to the chat app only when the chat package and this app carry the
     * same signature.
     */
    @Test
    public void theChatAppGetsThePasswordOnlyWhenSignedWithTheAppsKey() throws Exception {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        ShadowPackageManager pm = Shadows.shadowOf(home.getPackageManager());
        ComponentName chat = new ComponentName("com.ralbelor.hchat", "com.ralbelor.hchat.Main");
        // Registers a launcher activity under the chat package, so the app finds the chat app
        // installed.
        pm.addActivityIfNotPresent(chat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(chat, launcher);
        // The chat package is given a signature that this app's package does not yet have, so the
        // first open must carry no password.
        pm.getInternalMutablePackageInfo("com.ralbelor.hchat").signatures = new Signature[] {new Signature("0a0b")};
        ProcedureModel model = new ProcedureModel();
        model.title = "Chat";
        model.externalUrl = "clickchat://open";
        QuestionnaireHelper.openQuestionnaire(home, model, null, -1, null);
        assertNull(chatStarted(home).getStringExtra("password"));

        // Giving the app's own package the same signature makes the second open pass the signed-in
        // password.
        pm.getInternalMutablePackageInfo(home.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
        QuestionnaireHelper.openQuestionnaire(home, model, null, -1, null);
        assertEquals("alice-pass-1", chatStarted(home).getStringExtra("password"));
    }

    private static Intent chatStarted(Activity from) {
        // Skips started intents of other packages until one targets the chat package; null means
        // the chat app was never started.
        Intent opened;
        do opened = Shadows.shadowOf(from).getNextStartedActivity(); while (opened != null && !"com.ralbelor.hchat".equals(opened.getPackage()));
        assertNotNull("the chat app opened", opened);
        return opened;
    }

    /**
     * A view-only form opens an external page built from the stored patient and facility, not the
     * questionnaire itself.
     */
    @Test
    public void aViewOnlyFormForTheStoredPatientOpensItsFacilitysPage() {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        ProcedureModel view = new ProcedureModel();
        // The form is saved by hand under group 1 so StartQuestionnaireActivity can look it up by
        // procedure id 9802.
        view.procedureId = 9802;
        view.title = "Patient record";
        view.groupId = 1;
        view.viewOnly = true;
        view.save();
        // The page path is built from these stored values, so they must be saved before the screen
        // starts.
        ActivityUtil.savePatientId(home, "P-1001");
        ActivityUtil.saveFacilityId(home, 2);
        start(StartQuestionnaireActivity.class, new Intent().putExtra("procedure_id", 9802L));
        Intent page = nextStarted(ExternalQuestionnaireActivity.class);
        // Expected link: customer URL, then the org's mobile patient-view path, ending in facility
        // 2 and then 0.
        assertEquals(ActivityUtil.getCustomerUrl(home) + "m/riverside/home/mobileLogin/patients/view/2/0", page.getStringExtra("external_link"));
    }

    /** Taps the row of the home list and returns the screen it opened, which must be of that class. */
    private static Activity opens(HomeActivity home, String row, Class<? extends Activity> screen) throws Exception {
        // Takes the started screen through next(); assertion fails with the row and class names if
        // it is the wrong kind.
        clickRow(home.findViewById(R.id.questionnaires_listView), row);
        Activity opened = next(home);
        assertTrue(row + " opens " + screen.getSimpleName(), screen.isInstance(opened));
        return opened;
    }
}

package com.ralbelor.home;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.home.HomeSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.ralbelor.R;
import com.ralbelor.activity.AirQualityActivity;
import com.ralbelor.activity.CallingActivity;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.MemberActivity;
import com.ralbelor.activity.StartQuestionnaireActivity;
import com.ralbelor.util.ActivityUtil;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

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

        clickRow(list, "Patient intake");
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(StartQuestionnaireActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101L, opened.getLongExtra("procedure_id", -1));
        assertEquals("Patient intake", opened.getStringExtra("questionnaire_name"));
    }

    @Test
    public void memberCardShowsTheUsersPatientFields() throws Exception {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        clickRow(home.findViewById(R.id.questionnaires_listView), "Member card");
        Activity card = next(home);
        assertTrue(card instanceof MemberActivity);
        assertEquals("Alice Moreau", ((TextView) card.findViewById(R.id.tvName)).getText().toString());
        assertEquals("M-5001", ((TextView) card.findViewById(R.id.tvMemberID)).getText().toString());
    }

    @Test
    public void airQualityAndTheVideoCallOpenTheirScreens() throws Exception {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        clickRow(home.findViewById(R.id.questionnaires_listView), "Air quality");
        Activity airQuality = next(home);
        assertTrue(airQuality instanceof AirQualityActivity);
        assertPage(airQuality.getWindow().getDecorView(), "https://www.airnow.gov/"); // an outside site: no credentials
        clickRow(home.findViewById(R.id.questionnaires_listView), "Video call");
        Activity call = next(home);
        assertTrue(call instanceof CallingActivity);
        String room = ActivityUtil.getCustomerUrl(home) + "videochat/riverside-room-1";
        assertPage(call.getWindow().getDecorView(), room);
        assertEquals(200, fetch(room));
    }
}

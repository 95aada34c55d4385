/*
 * Robolectric tests sign a user in through the shared helpers, then check HomeActivity's tab bar,
 * the More list and the screens it opens, how the bar is rebuilt after the stored org config
 * changes, the redirect to a profile questionnaire, and the low-storage dialog. Each test starts
 * from signInHome. Pager positions are read from the activity's own views. Storage stats
 * registered on ShadowStatFs before an activity starts decide whether the warning dialog appears.
 */
package com.ralbelor.home;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.home.HomeSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import com.ralbelor.R;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.ProfileQuestionnaireActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.User;
import com.ralbelor.fragment.MoreTabFragment;
import com.ralbelor.fragment.NewCalendarFragment;
import com.ralbelor.fragment.PatientsFragment;
import com.ralbelor.sync.helper.EventSyncHelper;
import com.ralbelor.sync.helper.TaskSyncHelper;
import com.ralbelor.view.CustomViewPager;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The home tabs follow the organisation's nav_items; the gate of a profile to fill; the storage warning. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeSupport.PostingWebView.class)
public class HomeTabsTest {
    /**
     * Reads the action bar title, which each tab or More row replaces when it is chosen.
     */
    private static String title(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.actionBarTitle)).getText().toString();
    }

    @Test
    public void aliceGetsRiversideTabsWithAliasesAndMore() {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        // eleven nav items, uploads left out by HomeActivity, help added: four tabs and More
        assertEquals(List.of("Home", "Members", "Visits", "Cases", "More"), tabTitles(home));
        CustomViewPager pager = home.findViewById(R.id.viewpager);
        // The adapter maps pager positions to fragments, in the same order as the titles returned
        // by tabTitles.
        BaseHomeActivity.PagerAdapter tabs = (BaseHomeActivity.PagerAdapter) pager.getAdapter();
        clickTab(home, "Members");
        // "Members" is the second title, so it sits at position 1.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getItem(1) instanceof PatientsFragment);
        assertEquals("Members", title(home));

        clickTab(home, "More");
        ListView more = home.findViewById(R.id.listFragment_listView);
        // Rows are compared in the form rows() renders them, each followed by a '|'.
        assertEquals(List.of("Students|", "Chat|", "Profile|", "Calendar|", "Dashboard|", "Patients|", "Help|"), rows(more));
        clickRow(more, "Calendar");
        // "More" is the fifth title, which makes its fragment position 4.
        MoreTabFragment moreTab = (MoreTabFragment) tabs.getItem(4);
        // The calendar opens inside the More tab's child container, not as a tab or an activity of
        // its own.
        assertTrue(moreTab.getChildFragmentManager().findFragmentById(R.id.moreTab_childContainer) instanceof NewCalendarFragment);
        assertEquals("Calendar", title(home));
        // the calendar's event and task syncs end (their broadcasts handled) before it closes: Robolectric would still
        // hand a broadcast queued before the close to the receiver it unregisters, whose reload then finds no view
        waitFor("the calendar's syncs", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().equals(EventSyncHelper.class.getName()) || f.getClassName().equals(TaskSyncHelper.class.getName())));
        idle();
        clickTab(home, "More");
        assertTrue(more.isShown());
        // Clicking More again while the calendar is open brings back the list, and the More
        // fragment then holds no current child screen.
        assertNull(moreTab.getCurrentTab());
    }

    @Test
    public void aSyncThatDropsTabsRebuildsTheBarWhileMoreWasOpen() {
        HomeActivity signedIn = signInHome("alice", "alice-pass-1");
        // A second activity is built from the signed-in intent so that the test holds a controller
        // that can recreate it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, signedIn.getIntent()).setup();
        clickTab(home.get(), "More");
        User alice = UserInfo.getUserLoggedIn();
        // Two nav items plus the added Help give three tabs, which leaves no More entry in the
        // bar.
        alice.orgConfig = "{\"nav_items\":[\"home\",\"visits\"]}";
        alice.save();
        home.recreate(); // what checkUpdateTabs does after such a sync
        assertEquals(List.of("Home", "Visits", "Help"), tabTitles(home.get()));
    }

    @Test
    public void bobMustFillHisProfileBeforeHillviewTabs() throws Exception {
        HomeActivity home = signInHome("bob", "bob-pass-2");
        assertEquals(List.of("Home", "Calendar", "Patients", "Profile", "More"), tabTitles(home));
        // Bob's Home tab is the hillview calendar page, loaded with his credentials posted.
        assertPage(home.getWindow().getDecorView(), page("hillview", "event/calendar") + " POST email=bob&password=bob-pass-2");

        // The activity finishes itself and hands over to the questionnaire, carrying procedure 104
        // and the user name as the patient id.
        assertTrue(home.isFinishing());
        Intent gate = Shadows.shadowOf(home).peekNextStartedActivity();
        assertEquals(104L, gate.getLongExtra("procedure_id", -1));
        assertEquals("bob", gate.getStringExtra("ralbelor.PatientId"));
        android.app.Activity profile = next(home);
        assertTrue(profile instanceof ProfileQuestionnaireActivity);
        assertEquals("My profile", ((TextView) profile.findViewById(R.id.actionBarTitle)).getText().toString());
    }

    @Test
    public void lowStorageIsWarnedOf() {
        int plenty = 100_000;
        // Both directories are registered, so neither can read as low before the check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), plenty, plenty, plenty);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), plenty, plenty, plenty);
        HomeActivity home = signInHome("alice", "alice-pass-1");
        assertFalse(storageWarned());

        // Only the files directory drops, to 2000 free blocks. At ShadowStatFs's 4096-byte blocks
        // that is 8,192,000 bytes, while external storage keeps plenty.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), plenty, 2000, 2000); // 7.8 MB
        // A fresh HomeActivity, started from a copy of the intent, runs the storage check again at
        // startup.
        start(HomeActivity.class, new Intent(home.getIntent()));
        assertTrue(storageWarned());
    }

    /**
     * Only the latest dialog counts. The method returns false when no dialog exists or it has been
     * dismissed, and the title is compared as a string because getTitle returns a CharSequence.
     */
    private static boolean storageWarned() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && "Storage space low".equals(String.valueOf(Shadows.shadowOf(dialog).getTitle()));
    }
}

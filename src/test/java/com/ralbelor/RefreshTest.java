/*
 * Tests that the refresh service reruns the account sync when started from the daily alarm or by
 * the home screen, and that the sync's save and access check reject bad input. Each test signs in
 * through SyncTestSupport.signedIn, which gives it a server of its own and a WorkManager whose
 * workers run on a thread. The @After method cancels that work and stops the server.
 * refreshStarted drains Robolectric's queue of started services, so each call only sees services
 * started since the previous call.
 */
package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.SyncTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.service.UpdateQuestionnaireService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The account refresh: the daily alarm and the 12-hour check (UpdateQuestionnaireService), and the home screen's start-up sync. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    @After
    public void stopTheirWork() throws Exception {
        // Cancelling here keeps queued work from one test from running when a later test turns the
        // network back on.
        stopWork();
    }

    /**
     * Fully qualified class name, compared with the component of started service intents and of
     * alarm pending intents.
     */
    private static final String REFRESH = UpdateQuestionnaireService.class.getName();

    /**
     * Reports whether the refresh service was among the services started since the last drain.
     */
    private static boolean refreshStarted() {
        boolean started = false;
        Intent service;
        // The whole queue is consumed rather than stopping at the first match, so an earlier call
        // clears out starts that a later call must not count.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // With |=, a match anywhere in the queue makes the result true, and intents with no
            // component are skipped instead of failing.
            started |= service.getComponent() != null && REFRESH.equals(service.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void theDailyAlarmRerunsTheAccountSync() {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        ShadowAlarmManager.ScheduledAlarm daily = null;
        // Checks every alarm scheduled at sign-in and keeps the one whose pending intent targets
        // the refresh service.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (target != null && REFRESH.equals(target.getComponent().getClassName())) daily = alarm;
        }
        assertNotNull("the refresh alarm", daily);
        // The alarm must repeat daily, so its interval has to equal AlarmManager.INTERVAL_DAY
        // exactly.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());

        // Clearing procedures and zeroing the timestamp lets the run's effect show: afterwards the
        // timestamp is positive and the schedule is back.
        new Delete().from(ProcedureModel.class).execute(); // questionnaires out of date on the device
        UserInfo.setLastUpdatedQuestionnaire(0);
        // The service is built from the alarm's own saved intent, so it runs as the alarm would
        // start it, with start id 1.
        UpdateQuestionnaireService service = Robolectric.buildService(UpdateQuestionnaireService.class,
                shadowOf(daily.operation).getSavedIntent()).create().startCommand(0, 1).get();
        // The service stopping itself marks the end of its sync.
        waitFor("the account sync", () -> shadowOf(service).isStoppedBySelf());
        assertTrue(UserInfo.getLastUpdatedQuestionnaire() > 0);
        assertEquals("Appointment", ProcedureModel.getSchedule().title);
    }

    @Test
    public void aReplyWithAUserMissingAFieldIsAnErrorAndLeavesNoTransactionOpen() throws Exception {
        signedIn("alice", "alice-pass-1");
        // The user object has only an id and a username.
        JSONObject reply = new JSONObject().put("user", new JSONObject().put("id", 1).put("username", "alice"));
        assertNotNull(QuestionnaireSyncHelper.save(new JSONRequest.Response(reply)).error);
        // Even when save fails, the database must not be left inside a transaction.
        assertFalse(ActiveAndroid.getDatabase().inTransaction());
    }

    @Test
    public void aNameWithNoStoredUserMayOpenNoForm() {
        signedIn("alice", "alice-pass-1");
        // The schedule's procedure exists, but a name with no stored user must still be refused.
        assertFalse(ProcedureModel.canAccess("nobody@example.test", ProcedureModel.getSchedule().procedureId));
    }

    @Test
    public void homeShownAgainAfter12HoursStartsTheRefresh() {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        // This call also drains the starts made at sign-in, so the later check only sees the new
        // activity's starts.
        assertFalse("just synced at sign-in", refreshStarted());
        // Thirteen hours back is 46,800,000 ms, one hour past the 12-hour limit.
        UserInfo.setLastUpdatedQuestionnaire(System.currentTimeMillis() - 13 * 3600_000L);
        // setup() takes a new HomeActivity with the same intent through create, start and resume.
        Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup();
        assertTrue(refreshStarted());
    }

    @Test
    public void homeNotYetSyncedSyncsTheAccountOnStartOnlyOnline() {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        // The copy keeps the signed-in extras and only marks the account as not yet synced.
        Intent notSynced = new Intent(home.getIntent()).putExtra("isSynced", false);
        UserInfo.setLastUpdatedQuestionnaire(0);
        network(false);
        Robolectric.buildActivity(HomeActivity.class, notSynced).setup();
        idle();
        // Offline, the start-up sync must not run, so the timestamp stays at 0.
        assertEquals(0, UserInfo.getLastUpdatedQuestionnaire());

        network(true);
        // A second activity with the same intent, now online, must sync and set a positive
        // timestamp.
        Robolectric.buildActivity(HomeActivity.class, notSynced).setup();
        waitFor("the start-up sync", () -> UserInfo.getLastUpdatedQuestionnaire() > 0);
    }
}

/*
 * Covers the patient list that patient and case sync fill on the device. Each test signs in,
 * reaches the list through the More tab or starts a sync through SyncHelper or PatientSyncTask,
 * and then checks the names in the ListView, the counts of Patient and Case rows, the state of the
 * one-time work found by its unique name, and the screens a tap starts. A Sync row for each user
 * and sync type holds the page, page size and last update time between runs, so later runs ask the
 * server only for changes. Failure cases replace the access token or point the app at a server
 * that replies with HTML. The network is switched off to test a queued sync and the empty list's
 * message.
 */
package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.SyncTestSupport.*;
import static org.junit.Assert.*;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.work.WorkInfo;
import com.activeandroid.query.Select;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.QuestionnaireActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Patient;
import com.ralbelor.db.model.Sync;
import com.ralbelor.fragment.PatientListFragment;
import com.ralbelor.fragment.ViewCaseFragment;
import com.ralbelor.home.HomeSupport;
import com.ralbelor.sync.SyncHelper;
import com.ralbelor.v2.sync.task.PatientSyncTask;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The offline patient list: SyncPatientWorker then SyncCaseWorker fill it from api/patients and api/cases; search; a
 * patient's cases. The list is alice's Patients tab, under More.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientListTest {
    @After
    public void stopTheirWork() throws Exception {
        stopWork();
    }

    /**
     * The unique work name of the one-time patient sync, used with work() and finished() to look
     * up its WorkInfo.
     */
    private static final String PATIENT_SYNC = "sync_patient_one_time";

    private PatientListFragment showList(HomeActivity home) {
        HomeSupport.clickTab(home, "More");
        HomeSupport.clickRow(home.findViewById(R.id.listFragment_listView), "Patients");
        // findFragment returns the fragment whose view contains lvPatients, which is the
        // PatientListFragment on the Patients row.
        return FragmentManager.findFragment(home.findViewById(R.id.lvPatients));
    }

    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            // Only rows that are Patient objects are counted, so list rows of any other type are
            // not taken as names.
            if (lv.getItemAtPosition(i) instanceof Patient) names.add(((Patient) lv.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private static int count(Class<? extends com.activeandroid.Model> table) {
        return new Select().from(table).count();
    }

    @Test
    public void pullToRefreshSyncsPatientsThenCasesIntoTheList() throws Exception {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        network(true);
        PatientListFragment list = showList(home);
        ListView lv = list.getView().findViewById(R.id.lvPatients);
        pull(list.getView().findViewById(R.id.refreshLayout));
        // The case count is awaited after the names because the cases are synced after the
        // patients.
        waitFor("the synced patients", () -> names(lv).size() == 4);
        assertTrue(names(lv).containsAll(Arrays.asList("Maria Lopez", "Tom Becker", "Aiko Tanaka", "Alice Moreau")));
        waitFor("the case sync", () -> count(Case.class) == 4);
    }

    @Test
    public void syncPagesUntilAnEmptyPageThenAsksOnlyForChanges() {
        signedIn("alice", "alice-pass-1");
        network(true);
        Sync state = new Sync(UserInfo.getUserLoggedIn().userName, Sync.SYNC_TYPE_PATIENT);
        // With 3 per page, the 4 patients cannot arrive in one page, so the run has to page on
        // until a page comes back empty.
        state.setPageSize(3); // a page size the server gave before
        state.save();
        SyncHelper.startExpeditedSync();
        waitFor("the first sync", () -> finished(PATIENT_SYNC));
        assertEquals(4, count(Patient.class));
        Sync after = Sync.Companion.getByUserIdAndType(UserInfo.getUserLoggedIn().userName, Sync.SYNC_TYPE_PATIENT);
        // After a complete run the page is back to 0 and lastUpdatedAt is set, so the next run
        // starts from the first page and asks only for changes.
        assertEquals(0, after.getPage());
        assertNotNull(after.getLastUpdatedAt());

        // an older local copy stays as it is unless the server sends the patient as changed
        Patient maria = Patient.getByIdentifier("P-1001");
        maria.name = "Edited here";
        maria.updatedAt = new Date(0);
        maria.save();
        // The same unique work name is used again, so the first work's id is kept to tell the
        // second run apart from the first.
        UUID first = work(PATIENT_SYNC).getId();
        SyncHelper.startExpeditedSync();
        waitFor("the second sync", () -> !work(PATIENT_SYNC).getId().equals(first) && finished(PATIENT_SYNC));
        assertEquals(4, count(Patient.class));
        // The second run does not change the local edit, because it fetches only patients the
        // server reports as changed.
        assertEquals("Edited here", Patient.getByIdentifier("P-1001").getName());
    }

    @Test
    public void theWatermarkIsTheTimeBeforeTheFirstPage() {
        signedIn("alice", "alice-pass-1");
        network(true);
        // A one-element array lets the lambda write the time, since a captured local variable must
        // be effectively final.
        long[] afterFirstPage = {0};
        new PatientSyncTask((current, total) -> {
            afterFirstPage[0] = System.currentTimeMillis(); // a change on the server now is fetched by the next run
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return kotlin.Unit.INSTANCE;
        }, e -> kotlin.Unit.INSTANCE).sync();
        Sync after = Sync.Companion.getByUserIdAndType(UserInfo.getUserLoggedIn().userName, Sync.SYNC_TYPE_PATIENT);
        assertTrue(afterFirstPage[0] > 0);
        // The saved watermark is no later than the moment after the first page, so a change made
        // on the server during the run falls after it and comes with the next run.
        assertTrue(after.getLastUpdatedAt().getTime() <= afterFirstPage[0]);
    }

    @Test
    public void aStatusTickedThenCancelledIsNotKept() throws Exception {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        PatientListFragment list = showList(home);
        idle(); // a click right after another one is dropped
        list.getView().findViewById(R.id.vwStatus).performClick();
        android.app.AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // The first status is ticked and the dialog cancelled, so the tick must be dropped.
        filter.getListView().performItemClick(null, 0, 0);
        filter.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        list.getView().findViewById(R.id.vwStatus).performClick(); // then OK with nothing ticked
        // Each click builds a new dialog, so the cancelled dialog's tick cannot carry over.
        assertNotSame(filter, ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(); // a dialog's button runs its listener through the main looper
        // With nothing ticked and OK pressed, the status filter label stays hidden.
        assertEquals(View.GONE, list.getView().findViewById(R.id.tvFilterStatus).getVisibility());
    }

    @Test
    public void searchThenTapOpensTheCasesOrThePortalPage() throws Exception {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        network(true);
        PatientListFragment list = showList(home);
        ListView lv = list.getView().findViewById(R.id.lvPatients);
        EditText search = list.getView().findViewById(R.id.edtSearch);
        pull(list.getView().findViewById(R.id.refreshLayout));
        waitFor("the synced cases", () -> count(Case.class) == 4 && names(lv).size() == 4);

        search.setText("Becker");
        // The search runs on the IME search action, not on each change of the text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search result", () -> names(lv).equals(Arrays.asList("Tom Becker")));
        lv.performItemClick(null, 0, 0);
        android.app.Activity cases = next(home);
        ListView lvCases = cases.findViewById(R.id.lvCases);
        waitFor("Tom's case", () -> lvCases.getCount() == 1);
        // The adapter builds the row view so its title can be read, and the same view is passed to
        // the click.
        View row = lvCases.getAdapter().getView(0, null, lvCases);
        assertEquals("Request a consult", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        lvCases.performItemClick(row, 0, 0);
        Intent edit = Shadows.shadowOf(cases).getNextStartedActivity();
        assertEquals(QuestionnaireActivity.class.getName(), edit.getComponent().getClassName());
        // Tapping a case opens the questionnaire in edit mode for that case, its questionnaire and
        // its patient, all passed as extras.
        assertTrue(edit.getBooleanExtra("IS_EDIT_MODE", false));
        assertEquals(4L, edit.getLongExtra("case_id", 0));
        assertEquals(107L, edit.getLongExtra("procedure_id", 0));
        assertEquals("P-1002", edit.getStringExtra("ralbelor.PatientId"));

        // The app's Instrumentation is used to pause and resume the home activity by hand.
        Instrumentation app = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        app.callActivityOnPause(home); // back on the list: the home screen resumes
        app.callActivityOnResume(home);
        search.setText("Tanaka");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search result", () -> names(lv).equals(Arrays.asList("Aiko Tanaka")));
        lv.performItemClick(null, 0, 0);
        FragmentActivity portal = (FragmentActivity) next(home);
        waitFor("the patient's portal page", () -> portal.getSupportFragmentManager()
                .findFragmentById(R.id.fltContainer) instanceof ViewCaseFragment);
        // A patient reached this way opens a portal page fragment in fltContainer, and the page's
        // path is passed in its url argument.
        assertEquals("patients/view/2/3", portal.getSupportFragmentManager().findFragmentById(R.id.fltContainer)
                .getArguments().getString("url"));
    }

    @Test
    public void offlinePullWaitsForANetworkAndTheEmptyListAsksForWifi() throws Exception {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        network(false);
        PatientListFragment list = showList(home);
        // Offline, the empty list shows its error view with the turn-on-wifi message.
        waitFor("the error view", () -> list.getView().findViewById(com.ralbelor.dermutopia.R.id.vwError).getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.turn_on_wifi_to_sync),
                ((TextView) list.getView().findViewById(R.id.tvErrorMessage)).getText().toString());
        pull(list.getView().findViewById(R.id.refreshLayout));
        waitFor("the queued sync", () -> work(PATIENT_SYNC) != null);
        idle();
        // A pull while offline queues the patient sync, which stays ENQUEUED with no patients
        // stored.
        assertEquals(WorkInfo.State.ENQUEUED, work(PATIENT_SYNC).getState());
        assertEquals(0, count(Patient.class));

        // Once the network is back, the queued work runs and fills the list without another pull.
        network(true);
        ListView lv = list.getView().findViewById(R.id.lvPatients);
        waitFor("the synced patients", () -> names(lv).size() == 4);
    }

    @Test
    public void refusedTokenStopsTheSyncWithoutRetryOrCaseSync() {
        signedIn("alice", "alice-pass-1");
        network(true);
        UserInfo.getUserLoggedIn().accessToken = "revoked-token";
        // The replaced token is saved so the sync reads it from the stored user.
        UserInfo.getUserLoggedIn().save();
        SyncHelper.startExpeditedSync();
        waitFor("the patient sync", () -> finished(PATIENT_SYNC));
        // A refused token ends the work as SUCCEEDED, not retried. No patients are stored and the
        // case sync work is never queued.
        assertEquals(WorkInfo.State.SUCCEEDED, work(PATIENT_SYNC).getState());
        assertEquals(0, count(Patient.class));
        assertNull(work("sync_case_one_time"));
    }

    @Test
    public void unreadableReplyShowsTheSyncErrorAndIsRetried() throws Exception {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        network(true);
        // appOnOtherServer makes the app talk to a server that answers with an HTML page. finally
        // stops that server even when the wait fails.
        HttpServer junk = appOnOtherServer("<html>Down for maintenance</html>");
        try {
            SyncHelper.startExpeditedSync();
            // The wait ends after at least one attempt has run and stopped, so the state that is
            // read next is the outcome of that run.
            waitFor("a run", () -> work(PATIENT_SYNC) != null && work(PATIENT_SYNC).getRunAttemptCount() > 0
                    && work(PATIENT_SYNC).getState() != WorkInfo.State.RUNNING);
        } finally {
            junk.stop(0);
        }
        // ENQUEUED after a finished attempt means the worker asked to be retried.
        assertEquals("retried: " + work(PATIENT_SYNC), WorkInfo.State.ENQUEUED, work(PATIENT_SYNC).getState());
        assertEquals(0, count(Patient.class));
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = false;
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            // |= keeps the flag once any notification's text equals the sync error message,
            // whatever order the notifications come in.
            shown |= home.getString(R.string.sync_data_error).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue("the sync error is shown", shown);
    }
}

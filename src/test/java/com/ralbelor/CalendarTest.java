/*
 * Exercises the calendar tab as a signed-in user would, covering background sync of events and
 * tasks, the event questionnaire, editing events online, offline and against an unreachable
 * server, and marking tasks done. Events are created on the server directly over HTTP, and names
 * get a nanosecond suffix so that server and local lookups by name find only the current test's
 * event. The private helpers walk view trees and adapter rows to find what a user would see and
 * tap. The tests assert on three things: the local ActiveAndroid tables, the server's event list
 * through `own.events()`, and the WorkManager entries returned by `work`.
 */
package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.SyncTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import com.activeandroid.query.Select;
import com.ralbelor.activity.EditEventActivity;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.Task;
import com.ralbelor.fragment.MoreTabFragment;
import com.ralbelor.fragment.NewCalendarFragment;
import com.ralbelor.sync.adapter.SyncRecorder;
import com.ralbelor.sync.helper.EventSyncHelper;
import com.ralbelor.sync.helper.TaskSyncHelper;
import com.ralbelor.util.ActivityUtil;
import com.google.android.material.tabs.TabLayout;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The calendar tab (under More for riverside): events and tasks synced, a task done, events edited or made by a form. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @After
    public void stopTheirWork() throws Exception {
        // Runs after every test, so whatever `stopWork` stops does not outlive the test that
        // scheduled it.
        stopWork();
    }


    /** An event of the signed-in user for today, made on the server as another device of the user would. */
    private static String serverEventToday(String label) throws Exception {
        // The nanosecond suffix keeps the name distinct across tests, so `serverEvent` and
        // `localEvent` match only this event.
        String name = label + " " + System.nanoTime();
        // The reminder method is copied from the seeded event, so the edit test can compare it
        // before and after a save.
        FormBody form = new FormBody.Builder().add("event_name", name).add("event_type", "Other")
                .add("event_start_date", LocalDate.now().toString()).add("event_start_time", "10:00")
                .add("event_reminder_method", (String) serverEvent("Team meeting").get("event_reminder_method")).build();
        // The request is sent with the user's access token and bypasses the app's own code, so the
        // device learns of the event only through its sync.
        String url = ActivityUtil.getCustomerUrl(RuntimeEnvironment.getApplication(), "api/update_event");
        String reply = new OkHttpClient().newCall(new Request.Builder().url(url)
                .header("x-access-token", UserInfo.getAccessToken()).post(form).build()).execute().body().string();
        // The raw reply is the failure message, so a refused request shows what the server said.
        assertTrue(reply, new JSONObject(reply).getBoolean("success"));
        return name;
    }

    private static NewCalendarFragment openCalendar(HomeActivity home) {
        // Tab index 4 is the More tab that hosts the calendar.
        home.switchTab(4);
        idle();
        MoreTabFragment more = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // If several `MoreTabFragment` instances are attached, the last one in the manager's
            // list is kept.
            if (f instanceof MoreTabFragment) more = (MoreTabFragment) f;
        }
        ListView tabs = more.getView().findViewById(R.id.listFragment_listView);
        for (int i = 0; i < tabs.getCount(); i++) {
            // Entries are matched on the `TabInfo` id rather than on their visible label, and the
            // click is passed a null view.
            if ("Calendar".equals(((BaseHomeActivity.TabInfo) tabs.getItemAtPosition(i)).id)) tabs.performItemClick(null, i, i);
        }
        idle();
        // The calendar is read from the More tab's child container after the click has been idled
        // through.
        return (NewCalendarFragment) more.getChildFragmentManager().findFragmentById(R.id.moreTab_childContainer);
    }

    /** The rows of a list as the user sees them. */
    @SuppressWarnings("unchecked")
    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        // Each position gets a freshly created and bound holder instead of a laid-out child, so
        // rows that are off screen or not yet laid out are still returned.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    private static View row(RecyclerView list, String text) {
        for (View row : rows(list)) {
            // Only visible text counts, so a hidden label holding the same text does not match.
            if (texts(row).contains(text)) return row;
        }
        return null;
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : views(root)) if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        return out;
    }

    private static EditText input(View root, String text) {
        // Returns the first field whose current text equals `text`; with "" this is the first
        // empty field.
        for (View v : views(root)) if (v instanceof EditText && text.equals(((EditText) v).getText().toString())) return (EditText) v;
        return null;
    }

    private static Map<String, Object> serverEvent(String name) {
        for (Map<String, Object> e : own.events()) {
            if (name.equals(e.get("event_name"))) return e;
        }
        return null;
    }

    private static Event localEvent(String name) {
        return new Select().from(Event.class).where("event_name = ?", name).executeSingle();
    }

    @Test
    public void signInSchedulesTheCalendarSyncThatStoresTheUsersEventsAndTasks() {
        signedIn("alice", "alice-pass-1");
        assertNotNull("the periodic calendar sync", work("sync_calendar_periodic"));
        network(true);
        // Tasks 5 and 3 belong to the signed-in user; task 4, checked below, belongs to another
        // user and must not be stored.
        waitFor("alice's tasks", () -> Task.getById(5) != null && Task.getById(3) != null);
        waitFor("alice's events", () -> localEvent("Team meeting") != null && localEvent("Maria Lopez follow-up") != null);
        assertNull("bob's task", Task.getById(4));
        assertNull("bob's event", localEvent("Samuel Osei call"));
        assertEquals("[Untitled]", Task.getById(3).taskName);
    }

    @Test
    public void aSyncAfterACancelledOneRunsToItsEnd() {
        signedIn("alice", "alice-pass-1");
        network(true);
        String email = UserInfo.getUserLoggedIn().email;
        waitFor("the calendar sync", () -> SyncRecorder.getSyncTime(email, SyncRecorder.EVENT) > 0
                && SyncRecorder.getSyncTime(email, SyncRecorder.TASK) > 0);
        // Waits until no thread has a frame in either sync helper, so the earlier run cannot write
        // its own sync time after the reset below.
        waitFor("its end", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().equals(EventSyncHelper.class.getName()) || f.getClassName().equals(TaskSyncHelper.class.getName())));
        SyncRecorder.saveSyncTime(email, SyncRecorder.EVENT, 0); // all of them again, so the first page is not empty
        SyncRecorder.saveSyncTime(email, SyncRecorder.TASK, 0);
        // Each helper is cancelled and then synced again on the test thread. Because both times
        // were reset to 0, a positive time afterwards shows that the second run saved its result
        // and was not left cancelled.
        EventSyncHelper.getInstance().cancel();
        TaskSyncHelper.getInstance().cancel();
        EventSyncHelper.getInstance().sync(RuntimeEnvironment.getApplication(), email);
        TaskSyncHelper.getInstance().sync(RuntimeEnvironment.getApplication(), email);
        assertTrue(SyncRecorder.getSyncTime(email, SyncRecorder.EVENT) > 0);
        assertTrue(SyncRecorder.getSyncTime(email, SyncRecorder.TASK) > 0);
    }

    @Test
    public void anEventEditorWithNoStoredEventCloses() {
        signedIn("alice", "alice-pass-1");
        // An empty `Intent` carries no event, and the editor must finish at once.
        assertTrue(start(EditEventActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void theCalendarQuestionnaireCreatesAnEvent() throws Exception {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        network(true);
        NewCalendarFragment calendar = openCalendar(home);
        calendar.onContextItemSelected(new RoboMenuItem(0)); // "New event"
        Activity start = next(home);
        // The id screen takes a patient number before the form itself opens.
        type(start, R.id.edtPhoneNumber, "P-1001");
        click(start, R.id.procedure_begin);
        Activity form = next(start);
        String name = "Dressing change " + System.nanoTime();
        input(form.findViewById(android.R.id.content), "").setText(name);
        for (View v : views(form.findViewById(android.R.id.content))) {
            // The date field is found by its hint. Accepting the picker's default date gives
            // today, which the assert on `startDate` below expects.
            if (v instanceof TextView && form.getString(R.string.element_select_date).equals(String.valueOf(((TextView) v).getHint()))) {
                v.performClick();
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
                break;
            }
        }
        idle(); // the picker hands its date on through the main looper
        click(form, R.id.procedure_done_upload);
        waitFor("the event on the device", () -> localEvent(name) != null);
        // A positive local id is the condition this test treats as the event having been sent.
        waitFor("the event sent", () -> localEvent(name).id > 0);
        // Exactly one server copy shows that the upload was not repeated.
        assertEquals("one event on the server", 1, own.events().stream().filter(e -> name.equals(e.get("event_name"))).count());
        assertEquals(LocalDate.now().toString(), localEvent(name).startDate);
        RecyclerView events = calendar.getView().findViewById(R.id.rcvEvents);
        // The pull-to-refresh reloads the list so that it includes the new event.
        pull(calendar.getView().findViewById(R.id.refreshLayoutEvent));
        waitFor("the new event in the calendar", () -> row(events, name) != null);
    }

    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Finds today's event in the calendar, opens it and types a new name: the form. */
    private static Activity editTodaysEvent(HomeActivity home, NewCalendarFragment calendar, String name, String newName)
            throws Exception {
        RecyclerView events = calendar.getView().findViewById(R.id.rcvEvents);
        // The event was made on the server, so its row shows up only after the calendar's sync has
        // stored it.
        waitFor("today's event", () -> row(events, name) != null);
        row(events, name).performClick();
        Activity edit = next(home);
        input(edit.findViewById(R.id.container), name).setText(newName);
        return edit;
    }

    @Test
    public void eventsOfTheDayAreListedAndAnEditIsSentToTheServer() throws Exception {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        network(true);
        String name = serverEventToday("Ward round");
        Activity edit = editTodaysEvent(home, openCalendar(home), name, name + " moved");
        click(edit, com.ralbelor.dermutopia.R.id.btnSave);
        // The toast appears immediately on save, whether or not the upload succeeds.
        assertEquals(edit.getString(R.string.event_is_saved), ShadowToast.getTextOfLatestToast());
        waitFor("the change on the server", () -> serverEvent(name + " moved") != null);
        assertEquals("the seed's reminder method kept", serverEvent("Team meeting").get("event_reminder_method"),
                serverEvent(name + " moved").get("event_reminder_method"));
        // `pendingUpdate` is cleared once the server has the change.
        waitFor("the change marked sent", () -> !localEvent(name + " moved").pendingUpdate);
    }

    @Test
    public void anEditTheServerDidNotGetIsTriedAgain() throws Exception {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        network(true);
        String name = serverEventToday("Clinic");
        Activity edit = editTodaysEvent(home, openCalendar(home), name, name + " later");
        // Called after the form is open and before the save, so the upload fails. The worker must
        // then show one run attempt and be back in `ENQUEUED`, the edit must stay pending, and the
        // server must lack the new name.
        appOnOtherServer(null);
        click(edit, com.ralbelor.dermutopia.R.id.btnSave);
        waitFor("a retry", () -> work("UpdateEventWorker") != null && work("UpdateEventWorker").getRunAttemptCount() == 1
                && work("UpdateEventWorker").getState() == WorkInfo.State.ENQUEUED);
        assertTrue(localEvent(name + " later").pendingUpdate);
        assertNull(serverEvent(name + " later"));
    }

    @Test
    public void anEditSavedOfflineStaysOnTheDeviceMarkedUnsent() throws Exception {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        network(true);
        String name = serverEventToday("Visit");
        Thread.sleep(1100); // the sync asks for changes since a time in whole seconds
        NewCalendarFragment calendar = openCalendar(home);
        Activity edit = editTodaysEvent(home, calendar, name, name + " offline");
        // The network is turned off only after the event has synced and the editor is open, so
        // only the save is offline.
        network(false);
        click(edit, com.ralbelor.dermutopia.R.id.btnSave);
        assertTrue(localEvent(name + " offline").pendingUpdate);
        // The server still holds the old name.
        assertNotNull(serverEvent(name));
        RecyclerView events = calendar.getView().findViewById(R.id.rcvEvents);
        pull(calendar.getView().findViewById(R.id.refreshLayoutEvent));
        // After the refresh, the edited row must show the offline marker.
        waitFor("the unsent mark", () -> row(events, name + " offline") != null
                && row(events, name + " offline").findViewById(R.id.imgOffline).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aTaskIsMarkedDoneOnTheServerAndARefusedOneStaysOpen() {
        HomeActivity home = signedIn("alice", "alice-pass-1");
        network(true);
        // Saved only locally, with status Open and the user's id, so it is listed but the server
        // cannot mark it done.
        Task gone = new Task(); // a task the server no longer has
        gone.id = 9999;
        gone.taskName = "Task deleted on the server";
        gone.taskStatus = "Open";
        gone.userId = UserInfo.getUserLoggedIn().userId;
        gone.save();
        NewCalendarFragment calendar = openCalendar(home);
        TabLayout tabs = calendar.getView().findViewById(R.id.tabLayout);
        // Tab 1 holds the task list, `rcvTasks`.
        tabs.getTabAt(1).select();
        RecyclerView tasks = calendar.getView().findViewById(R.id.rcvTasks);
        waitFor("the task without due date", () -> row(tasks, "Restock the dressing cart") != null);

        tick(row(tasks, "Restock the dressing cart"));
        waitFor("the task done", () -> "Done".equals(Task.getById(5).taskStatus));
        // The row is rebound after the status changes, so the checkbox must read checked.
        waitFor("the task shown done", () -> ((CheckBox) row(tasks, "Restock the dressing cart").findViewById(R.id.cbTask)).isChecked());

        tick(row(tasks, "Task deleted on the server"));
        // The refused task brings up an error dialog, and its status stays Open.
        waitFor("the error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.mark_task_done_error)));
        assertEquals("Open", Task.getById(9999).taskStatus);
    }

    /** Ticks a task's box and confirms. */
    private static void tick(View row) {
        ((CheckBox) row.findViewById(R.id.cbTask)).setChecked(true);
        // Checking the box posts a confirmation dialog; idling first makes it the latest dialog.
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirmed action run before the caller checks its result.
        idle();
    }
}

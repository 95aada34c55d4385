package com.ralbelor.tables;

import static com.ralbelor.AppTestSupport.*;

import android.app.*;
import android.content.*;
import android.net.*;
import android.view.*;
import android.widget.*;
import androidx.fragment.app.FragmentActivity;
import com.ralbelor.R;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.fragment.questionnaire.BaseQuestionnaireFragment;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.procedure.*;
import java.util.*;
import java.util.function.Predicate;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Opening a form as the app does and finding what a user sees in it (the tables group's helpers). */
final class Forms {
    private Forms() {
    }

    /** Opens a stored questionnaire for a patient and facility, as the list of forms does. */
    static Activity open(Activity from, int procedureId, String patientId, int facilityId) throws Exception {
        QuestionnaireHelper.openQuestionnaire(from, ProcedureModel.getById(procedureId), patientId, facilityId, null);
        launched(from); // the same start, kept for results
        return shown(from);
    }

    /** Stores a questionnaire of group 1 on the device, as the sync stores the server's. */
    static void store(int id, String questions) {
        ProcedureModel form = new ProcedureModel();
        form.procedureId = id;
        form.title = "Form " + id;
        form.groupId = 1;
        form.procedure = questions;
        form.save();
    }

    static BaseQuestionnaireFragment form(Activity a) {
        return (BaseQuestionnaireFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("questionnaire_fragment");
    }

    /** The element of a question once the form is built, with its view made. */
    @SuppressWarnings("unchecked")
    static <T extends ProcedureElement> T element(Activity a, int id) {
        waitFor("the form", () -> form(a) != null && form(a).getProcedureHelper() != null);
        idle();
        T element = (T) form(a).getProcedureHelper().getProcedurePage(id).element;
        element.getView();
        return element;
    }

    static View view(Activity a, int id) {
        return ((ProcedureElement) element(a, id)).getView();
    }

    /** The text field of an input question. */
    static EditText field(Activity a, int id) {
        return ((TextEntryElement) element(a, id)).getEditText();
    }

    /** The first case on the server whose value under key reads with this text in it, or null. */
    static Map<String, Object> caseWith(String key, String text) {
        return server().cases().stream().filter(c -> String.valueOf(c.get(key)).contains(text)).findFirst().orElse(null);
    }

    /** The first shown view (depth first) that matches. */
    static View find(View root, Predicate<View> what) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (what.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every shown view (depth first) that matches. */
    static List<View> all(View root, Predicate<View> what) {
        List<View> found = new ArrayList<>();
        find(root, v -> {
            if (what.test(v)) found.add(v);
            return false;
        });
        return found;
    }

    /** The shown view whose text is text, or null. */
    static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static void tap(View root, String text) {
        TextView v = text(root, text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"");
        v.performClick();
        idle();
    }

    /** Presses the shown view with this id (each tab of a form has its own bar of buttons). */
    static void press(Activity a, int id) {
        View v = find(a.getWindow().getDecorView(), x -> x.getId() == id);
        if (v == null) throw new AssertionError("no shown " + a.getResources().getResourceEntryName(id));
        v.performClick();
        idle();
    }

    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** The intent the activity started for a result last (passing over permission requests), or null. */
    static Intent launched(Activity a) {
        ShadowActivity.IntentForResult next;
        do next = Shadows.shadowOf(a).getNextStartedActivityForResult(); while (next != null && PERMISSIONS.equals(next.intent.getAction()));
        return next == null ? null : next.intent;
    }

    /** The intent of the screen the activity started last (passing over permission requests). */
    static Intent started(Activity from) {
        Intent next;
        do next = Shadows.shadowOf(from).getNextStartedActivity(); while (next != null && PERMISSIONS.equals(next.getAction()));
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        return next;
    }

    /** The screen the activity started last, shown. */
    static Activity shown(Activity from) throws Exception {
        Intent next = started(from);
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The started activity hands its result back, as when it finishes. */
    static void reply(Activity a, Intent request, int code, Intent data) {
        Shadows.shadowOf(a).receiveResult(request, code, data);
        idle();
    }

    static void returnResult(Activity to, Intent request, Activity from) {
        reply(to, request, Shadows.shadowOf(from).getResultCode(), Shadows.shadowOf(from).getResultIntent());
    }

    /** Submits the form and lets its upload run. */
    static void submit(Activity form) {
        press(form, R.id.procedure_done_upload);
        waitFor("the answers saved", form::isFinishing);
        network(true);
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}

package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;

import android.app.*;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.ralbelor.activity.QuestionnaireActivity;
import com.ralbelor.adapter.PagerAdapter;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;
import com.ralbelor.procedure.ProcedureElement;
import java.util.HashMap;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Drives an open questionnaire through its views, as a user would. */
final class FormDriver {
    final QuestionnaireActivity activity;
    final QuestionnaireFragment form;

    FormDriver(Activity activity) {
        this.activity = (QuestionnaireActivity) activity;
        form = (QuestionnaireFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("questionnaire_fragment");
        waitFor("the form", () -> form.getProcedureHelper() != null);
        idle();
    }

    /** Opens a questionnaire for a patient at facility 1 (with launch fields to prefill), as QuestionnaireHelper does. */
    static FormDriver open(Activity home, long procedureId, String patient, HashMap<String, String> fields) {
        return new FormDriver(start(QuestionnaireActivity.class, new Intent().putExtras(home.getIntent())
                .putExtra("procedure_id", procedureId).putExtra("ralbelor.PatientId", patient)
                .putExtra("ralbelor.FacilityId", 1).putExtra("ralbelor.Fields", fields)));
    }

    static FormDriver open(Activity home, long procedureId, String patient) {
        return open(home, procedureId, patient, null);
    }

    /** Taps the questionnaire in the home list and returns the screen it opens. */
    static Activity fromList(Activity home, int procedureId) throws ClassNotFoundException {
        ListView list = home.findViewById(R.id.questionnaires_listView);
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof ProcedureModel && ((ProcedureModel) row).procedureId == procedureId) list.performItemClick(null, i, i);
        }
        return next(home);
    }

    /** Stores a questionnaire of group 1 on the device, as the sync stores the server's. */
    static void store(int id, String questions) {
        ProcedureModel form = new ProcedureModel();
        form.procedureId = id;
        form.title = "Form " + id;
        form.author = "test";
        form.groupId = 1;
        form.procedure = questions;
        form.save();
    }

    static String patient() {
        return "F-" + Long.toString(System.nanoTime(), 36).toUpperCase();
    }

    ProcedureElement element(int id) {
        return form.getProcedureHelper().getProcedurePage(id).element;
    }

    /** The question's answer item as "answer", "answerId:answer" or "answerId:answer,answerId:answer". */
    String answer(int id) throws Exception {
        return format(element(id).contentsToJSON());
    }

    static String format(JSONObject item) throws Exception {
        JSONArray texts = item.optJSONArray("answers");
        if (texts == null) return (item.optInt("answerId", -1) > 0 ? item.getInt("answerId") + ":" : "") + item.optString("answer");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < texts.length(); i++) s.append(i > 0 ? "," : "").append(item.getJSONArray("answerIds").get(i)).append(':').append(texts.get(i));
        return s.toString();
    }

    /** Asserts answers given as "id=answer" (as answer(int) gives them). */
    FormDriver expect(String... answers) throws Exception {
        for (String a : answers) {
            int id = Integer.parseInt(a.substring(0, a.indexOf('=')));
            org.junit.Assert.assertEquals("answer of " + id, a.substring(a.indexOf('=') + 1), answer(id));
        }
        return this;
    }

    FormDriver type(int id, String text) {
        find(element(id).getView(), EditText.class, v -> true).setText(text);
        idle();
        return this;
    }

    /** Taps the radio button, check box (or other view) of the question showing this text. */
    FormDriver tap(int id, String text) {
        tapIn(element(id).getView(), text);
        return this;
    }

    FormDriver select(int id, String row) {
        Spinner s = find(element(id).getView(), Spinner.class, v -> true);
        for (int i = 0; i < s.getCount(); i++) {
            if (search(s.getAdapter().getView(i, null, s), TextView.class, t -> row.contentEquals(t.getText())) != null) {
                s.setSelection(i);
                idle();
                return this;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** Taps the date/time field, then sets and confirms the pickers that open: y, m, d and/or h, min. */
    FormDriver pick(int id, int... v) {
        find(element(id).getView(), TextView.class, View::hasOnClickListeners).performClick();
        idle();
        if (v.length != 2) {
            DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
            d.updateDate(v[0], v[1] - 1, v[2]);
            d.getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        if (v.length != 3) {
            TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
            t.updateTime(v[v.length - 2], v[v.length - 1]);
            t.getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        return this;
    }

    /** In the open sub-question dialog: types text into its field (unless null) and presses the button. */
    FormDriver dialog(String text, String button) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (text != null) find(root, EditText.class, v -> true).setText(text);
        tapIn(root, button);
        return this;
    }

    int currentTab() {
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem();
    }

    /** Presses a button of the given tab (Next, Submit, Save draft ...). */
    FormDriver press(int tab, int buttonId) {
        ((PagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter()).getFragments().get(tab)
                .getView().findViewById(buttonId).performClick();
        idle();
        return this;
    }

    /** The message of the dialog shown last, when it is showing. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    static void tapIn(View root, String text) {
        find(root, TextView.class, v -> text.contentEquals(v.getText())).performClick();
        idle();
    }

    static <T extends View> T find(View root, Class<T> cls, Predicate<T> ok) {
        T found = search(root, cls, ok);
        if (found == null) throw new AssertionError("no such " + cls.getSimpleName());
        return found;
    }

    /** The first shown view of the class that is ok, depth first. */
    @SuppressWarnings("unchecked")
    static <T extends View> T search(View root, Class<T> cls, Predicate<T> ok) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (cls.isInstance(root) && ok.test((T) root)) return (T) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = search(((ViewGroup) root).getChildAt(i), cls, ok);
            if (found != null) return found;
        }
        return null;
    }
}

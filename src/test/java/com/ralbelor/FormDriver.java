package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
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
        form = (QuestionnaireFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("questionnaire_fragment");
        waitFor("the form", () -> form.getProcedureHelper() != null);
        idle();
    }

    /** Opens a questionnaire for a patient at facility 1, as QuestionnaireHelper does when both are known. */
    static FormDriver open(Activity home, long procedureId, String patient) {
        return open(home, procedureId, patient, null);
    }

    /** The same with launch fields (field name to value) to prefill. */
    static FormDriver open(Activity home, long procedureId, String patient, HashMap<String, String> fields) {
        Intent i = new Intent().putExtras(home.getIntent()).putExtra("procedure_id", procedureId)
                .putExtra("ralbelor.PatientId", patient).putExtra("ralbelor.FacilityId", 1).putExtra("ralbelor.Fields", fields);
        return new FormDriver(start(QuestionnaireActivity.class, i));
    }

    /** Taps the questionnaire in the home list and returns the screen it opens. */
    static Activity fromList(Activity home, int procedureId) throws ClassNotFoundException {
        ListView list = home.findViewById(R.id.questionnaires_listView);
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof ProcedureModel && ((ProcedureModel) row).procedureId == procedureId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return next(home);
    }

    static String patient() {
        return "F-" + Long.toString(System.nanoTime(), 36).toUpperCase();
    }

    ProcedureElement element(int id) {
        return form.getProcedureHelper().getProcedurePage(id).element;
    }

    JSONObject item(int id) throws Exception {
        return element(id).contentsToJSON();
    }

    /** The question's answer item as "answer", "answerId:answer" or "answerId:answer,answerId:answer". */
    String answer(int id) throws Exception {
        JSONObject item = item(id);
        JSONArray texts = item.optJSONArray("answers");
        if (texts == null) return (item.optInt("answerId", -1) > 0 ? item.getInt("answerId") + ":" : "") + item.optString("answer");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < texts.length(); i++) s.append(i > 0 ? "," : "").append(item.getJSONArray("answerIds").get(i)).append(':').append(texts.get(i));
        return s.toString();
    }

    FormDriver type(int id, String text) {
        find(element(id).getView(), EditText.class, v -> true).setText(text);
        idle();
        return this;
    }

    /** Taps the radio button, check box (or any view) of the question showing this text. */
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

    /** Taps the date/time field, then sets and confirms each picker that opens. */
    FormDriver pick(int id, int... ymdhm) {
        find(element(id).getView(), TextView.class, v -> v.hasOnClickListeners()).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (ymdhm.length != 2) {
            ((DatePicker) find(d.getWindow().getDecorView(), DatePicker.class, v -> true)).updateDate(ymdhm[0], ymdhm[1] - 1, ymdhm[2]);
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            d = ShadowDialog.getLatestDialog();
        }
        if (ymdhm.length != 3) {
            android.app.TimePickerDialog t = (android.app.TimePickerDialog) d;
            t.updateTime(ymdhm[ymdhm.length - 2], ymdhm[ymdhm.length - 1]);
            t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
        if (found == null) throw new AssertionError("no " + cls.getSimpleName() + " there");
        return found;
    }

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

/*
 * Helpers that read and drive the screens under Robolectric. Popups are read through ShadowDialog
 * and their text is gathered from the dialog's view tree. Form fields are read the same way
 * whether the id belongs to a TextInputLayout or to a plain TextView.
 */
package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import org.robolectric.shadows.ShadowDialog;

/** Steps the account tests share (sign-in, settings): a private server, popups, form fields. */
final class AccountTestSupport {
    private AccountTestSupport() {
    }

    /** The texts of the popup shown last (not a progress dialog), or null when none shows. */
    static String popupText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A progress dialog, or a popup that has been dismissed, counts as no popup.
        if (d == null || d instanceof ProgressDialog || !d.isShowing()) return null;
        StringBuilder out = new StringBuilder();
        collect(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    static String waitForPopup(String containing) {
        // Runs the main looper through waitFor, for up to 20 s, until the text appears, then reads
        // it once more to return it.
        waitFor("a popup with " + containing, () -> popupText() != null && popupText().contains(containing));
        return popupText();
    }

    /** Presses a button of the popup shown last (android.R.id.button1 = positive, button2 = negative). */
    static void pressPopup(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    private static void collect(View v, StringBuilder out) {
        // Depth first, so the texts come in view-tree order; buttons are TextViews too, so their
        // labels are included.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static TextInputLayout field(android.app.Activity a, int id) {
        return a.findViewById(id);
    }

    static void fill(android.app.Activity a, int id, String text) {
        field(a, id).getEditText().setText(text);
    }

    static String text(android.app.Activity a, int id) {
        View v = a.findViewById(id);
        return String.valueOf(v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText().getText() : ((TextView) v).getText());
    }

    static String error(android.app.Activity a, int id) {
        View v = a.findViewById(id);
        // A field with no error gives null, not an empty string.
        CharSequence e = v instanceof TextInputLayout ? ((TextInputLayout) v).getError() : ((TextView) v).getError();
        return e == null ? null : e.toString();
    }
}

/*
 * Builds an editable text field for a typed answer and keeps the field and the answer in step both
 * ways. A text watcher copies each differing edit into the answer and reports it, while updateView
 * copies a differing answer back into the field. Subclasses override getInputType and
 * validateRange to change the keyboard and add a range check, and validate runs that check before
 * the superclass's validate.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question answered with typed text: one line for "input", several lines for "entry". The answer
 * is the text as typed.
 */
public class TextEntryElement extends InputElement implements ITextEntryElement {

    private final boolean multipleLine;

    public TextEntryElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        // Only the type "entry" gives several lines; every other type stays single-line.
        multipleLine = "entry".equals(type);
    }

    @Override
    protected View createView() {
        et = new EditText(mContext);
        et.setBackgroundResource(R.drawable.rounded_corner_edit_text);
        int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.edit_text_padding);
        et.setPadding(padding, padding, padding, padding);
        setTextSize(et);
        // Uses the overridable hook, so a subclass's keyboard type is in place before the text and
        // listener are set.
        et.setInputType(getInputType());
        if (multipleLine) {
            et.setMinLines(3);
            et.setGravity(Gravity.TOP | Gravity.START);
        }
        et.setEnabled(!viewOnly);
        // The watcher is added only after this, so showing the stored answer reports no change.
        et.setText(answer.getAnswer());
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text equal to the answer was put back from the answer itself (restore,
                // prepopulation), so only a difference is the user's input.
                String text = s.toString();
                if (!text.equals(answer.getAnswer())) {
                    isUserInput = true;
                    answer.setAnswer(text);
                    onAnswerChanged();
                }
            }
        });
        return encapsulateQuestion(et);
    }

    protected int getInputType() {
        if (multipleLine) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    }

    @Override
    public void updateView() {
        // Comparing first avoids resetting text the field already shows, which would move the
        // cursor; the watcher then sees equal text and does not count it as user input.
        if (et != null && !et.getText().toString().equals(answer.getAnswer())) {
            et.setText(answer.getAnswer());
        }
    }

    @Override
    protected int getLayoutOrientation() {
        return multipleLine ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
    }

    /**
     * A value out of range fails even when the question is not required.
     */
    @Override
    public boolean validate() {
        // A range message fails the answer before the superclass's checks run.
        if (validateRange() != null) {
            return false;
        }
        return super.validate();
    }

    /**
     * Plain text has no range.
     */
    @Override
    public String validateRange() {
        return null;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean isInputQuestion() {
        return true;
    }
}

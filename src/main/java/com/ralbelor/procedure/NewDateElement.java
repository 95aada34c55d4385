package com.ralbelor.procedure;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.ralbelor.R;
import com.ralbelor.custom.DateEditText;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.DateUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A date typed as MM/DD/YYYY ("date_entry": true) instead of picked. The answer is the date as
 * "yyyy-MM-dd", and stays empty while the typed date is incomplete or invalid.
 */
public class NewDateElement extends InputElement {

    public NewDateElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
    }

    @Override
    protected View createView() {
        DateEditText dateEditText = new DateEditText(mContext);
        et = dateEditText;
        et.setBackgroundResource(R.drawable.rounded_corner_edit_text);
        int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.edit_text_padding);
        et.setPadding(padding, padding, padding, padding);
        setTextSize(et);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setHint(R.string.element_date_entry_hint);
        et.setEnabled(!viewOnly);
        updateView();
        dateEditText.setListener(date -> {
            String value = date == null ? "" : DateUtil.formatDate(date, DateUtil.DATE_FORMAT);
            // Putting the answer back into the field reports the same date again, which is no
            // change.
            if (!value.equals(answer.getAnswer())) {
                isUserInput = true;
                answer.setAnswer(value);
                onAnswerChanged();
            }
        });
        return encapsulateQuestion(et);
    }

    /**
     * Shows the answer's date when it differs from the typed one. An empty answer clears only a
     * complete date, so a date being typed is left alone.
     */
    @Override
    public void updateView() {
        if (et == null) {
            return;
        }
        String typed = et.getText().toString().replaceAll("[^\\d]", "");
        if (TextUtils.isEmpty(answer.getAnswer())) {
            if (typed.length() == 8) {
                et.setText("");
            }
            return;
        }
        Date date = DateUtil.stringToDateWithoutTimeZone(answer.getAnswer(), DateUtil.DATE_FORMAT);
        if (date != null) {
            String digits = DateUtil.formatDate(date, "MMddyyyy");
            if (!digits.equals(typed)) {
                et.setText(digits);
            }
        }
    }

    @Override
    public boolean isInputQuestion() {
        return true;
    }
}

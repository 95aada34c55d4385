/*
 * Reads the subtype once in the constructor into two flags and the matching format. Tapping the
 * field runs pick: it seeds one Calendar from the answer and opens the date dialog, the time
 * dialog, or both in a chain, passing that same Calendar along. setValue then formats the Calendar
 * and stores only a changed value. That format is the one pick parses with, so an answer written
 * here reads back into the pickers.
 */
package com.ralbelor.procedure;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.ViewUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A date, time or date and time picked from the system pickers. The subtype decides which:
 * "datetime" gives "yyyy-MM-dd HH:mm", "time" gives "HH:mm", anything else (type "date", subtype
 * "date") gives "yyyy-MM-dd". The answer is that text, in the device's time zone.
 */
public class DateTimeElement extends ProcedureElement {
    private static final String TIME_FORMAT = "HH:mm";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private final boolean pickDate;
    private final boolean pickTime;
    private final String format;
    private TextView tvValue;

    public DateTimeElement(Context context, Procedure procedure, JSONObject question, String subtype) throws JSONException {
        super(context, procedure, question);
        // Traced: "time" gives pickDate false and pickTime true; "datetime" gives both true;
        // "date", null or any other subtype gives only pickDate.
        pickDate = !"time".equals(subtype);
        pickTime = "time".equals(subtype) || "datetime".equals(subtype);
        // The three flag cases map to three patterns, and the same one is used for both parsing
        // and formatting, so a stored answer and a fresh pick always match in shape.
        format = pickDate ? (pickTime ? DATE_TIME_FORMAT : DateUtil.DATE_FORMAT) : TIME_FORMAT;
    }

    @Override
    protected View createView() {
        tvValue = new TextView(mContext);
        tvValue.setBackgroundResource(R.drawable.rounded_corner_edit_text);
        // The padding is applied only to the sides; the background drawable's top and bottom
        // padding are kept.
        int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.edit_text_padding);
        tvValue.setPadding(padding, tvValue.getPaddingTop(), padding, tvValue.getPaddingBottom());
        tvValue.setMinHeight((int) ViewUtils.convertDpToPixel(44.0F, mContext));
        tvValue.setGravity(Gravity.CENTER_VERTICAL);
        tvValue.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setTextSize(tvValue);
        tvValue.setHint(pickDate ? (pickTime ? R.string.element_select_date_time : R.string.element_select_date) : R.string.element_select_time);
        // A view-only question still shows its answer but gets no listener, so no picker can open.
        if (!viewOnly) {
            tvValue.setOnClickListener(v -> pick());
        }
        // Fills in a restored or prepopulated answer as soon as the view exists.
        updateView();
        return encapsulateQuestion(tvValue);
    }

    /**
     * The pickers open on the current answer, or on now when there is none or it does not parse.
     */
    private void pick() {
        final Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(answer.getAnswer())) {
            // An answer written in another pattern fails to parse, and the pickers then open on
            // now.
            Date current = DateUtil.stringToDateWithoutTimeZone(answer.getAnswer(), format);
            if (current != null) {
                calendar.setTime(current);
            }
        }
        if (pickDate) {
            new DatePickerDialog(mContext, (view, year, month, dayOfMonth) -> {
                // Only the date fields are set, so the hour and minute from the answer (or now)
                // stay and become the time dialog's starting values.
                calendar.set(year, month, dayOfMonth);
                if (pickTime) {
                    pickTime(calendar);
                } else {
                    setValue(calendar);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        } else {
            pickTime(calendar);
        }
    }

    private void pickTime(final Calendar calendar) {
        new TimePickerDialog(mContext, (view, hourOfDay, minute) -> {
            // Seconds are left as they were, but no format includes them, so they never reach the
            // answer.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            setValue(calendar);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(mContext)).show();
    }

    private void setValue(Calendar calendar) {
        String value = DateUtil.formatDate(calendar.getTime(), format);
        // Picking the value already stored neither marks user input nor notifies listeners.
        if (!value.equals(answer.getAnswer())) {
            isUserInput = true;
            answer.setAnswer(value);
            updateView();
            onAnswerChanged();
        }
    }

    @Override
    public void updateView() {
        if (tvValue != null) {
            // An empty answer clears the text, which brings back the hint set in createView.
            tvValue.setText(answer.getAnswer());
        }
    }

    @Override
    public boolean isInputQuestion() {
        return true;
    }
}

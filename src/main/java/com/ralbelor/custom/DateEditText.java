/*
 * Masked date field for MM/DD/YYYY entry. A text watcher, attached in every constructor, reformats
 * the text after each edit: it strips everything but digits, checks the month, day and year as
 * they arrive, and rewrites the text with grey placeholder letters for the part still missing. A
 * complete valid date is parsed into the date field and reported to the OnDateChangedListener.
 * Incomplete or rejected entries set date to null and report that instead. The watcher remembers
 * the last text it wrote so that its own setText call does not start another pass.
 */
package com.ralbelor.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.ralbelor.util.NumberUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateEditText extends AppCompatEditText {

    /**
     * Inclusive range of accepted years; an eight-digit entry with a year outside it is flagged as
     * an error.
     */
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2999;

    private OnDateChangedListener listener;
    /**
     * Last parsed date, or null while the entry is incomplete or rejected; passed to the listener
     * after each reformat.
     */
    private Date date;

    public DateEditText(Context context) {
        super(context);
        init();
    }

    public DateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new MMTextWatcher());
    }

    /**
     * Called after each reformat even when date is null, so listeners also learn when a date is
     * cleared.
     */
    private void onDateSet() {
        if (listener != null)
            listener.onDateChanged(date);
    }

    public void setListener(OnDateChangedListener listener) {
        this.listener = listener;
    }

    public interface OnDateChangedListener {
        void onDateChanged(Date date);
    }

    private class MMTextWatcher implements TextWatcher {

        /**
         * Text the watcher last wrote; onTextChanged compares against it so the setText it
         * performs itself is ignored.
         */
        private String current = "";
        /**
         * Placeholder template; the part past the digits typed fills the unused positions, e.g.
         * three digits take "DYYYY".
         */
        private String mmddyyyy = "MMDDYYYY";
        private String format = "MMddyyyy";
        /**
         * Used only to find how many days the entered month has in the entered year.
         */
        private Calendar cal = Calendar.getInstance();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(current)) {
                // Only digits and dots count as input; slashes and placeholder letters are
                // dropped, so the digit string is rebuilt from scratch on each edit.
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");
                int cl = clean.length();
                // Cursor position is one step per digit plus one per slash passed, added once at
                // two digits and again at four; e.g. 5 digits give 7, just after the first year
                // digit in 12/31/2YYY.
                int sel = cl;
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                // digits unchanged means a separator was deleted: step the cursor back
                if (clean.equals(cleanC)) sel--;
                boolean hasError = false;
                // Only the longest complete part is checked: the whole date at eight or more
                // digits, the day at four to seven, the month at two or three. On failure the
                // digits are cut back to that part and the cursor set after it (10, 5 or 2).
                if (clean.length() >= 8) {
                    int year = NumberUtil.parseInt(clean.substring(4, 8), 0);
                    if (year < MIN_YEAR || year > MAX_YEAR) {
                        hasError = true;
                        setError("Please enter a valid date");
                        // Cutting to eight digits discards a ninth keystroke while the rejected
                        // date stays on screen with the error.
                        clean = clean.substring(0, 8);
                        cl = clean.length();
                        sel = cl + 2;
                    } else {
                        int month = NumberUtil.parseInt(clean.substring(0, 2), 0);
                        int day = NumberUtil.parseInt(clean.substring(2, 4), 0);
                        // Month is clamped into 1..12 only for the day-count lookup; the digits
                        // shown keep what was typed.
                        if (month > 12) month = 12;
                        if (month < 1) month = 1;
                        // Month and year set together so getActualMaximum knows leap years:
                        // 02/29/2023 exceeds 28 and errors. Day 1 first, so today's 30th or 31st
                        // does not roll the month over.
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.MONTH, month - 1);
                        cal.set(Calendar.YEAR, year);
                        if (day > cal.getActualMaximum(Calendar.DATE)) {
                            hasError = true;
                            setError("Please enter a valid date");
                            clean = clean.substring(0, 8);
                            cl = clean.length();
                            sel = cl + 2;
                        }
                    }
                } else if (clean.length() >= 4) {
                    int day = NumberUtil.parseInt(clean.substring(2, 4), 0);
                    // Coarse day check at this stage; the month-specific limit is applied once the
                    // year is known.
                    if (day < 1 || day > 31) {
                        hasError = true;
                        setError("Please enter a valid date");
                        clean = clean.substring(0, 4);
                        cl = clean.length();
                        sel = cl + 1;
                    }
                } else if (clean.length() >= 2) {
                    int month = NumberUtil.parseInt(clean.substring(0, 2), 0);
                    if (month < 1 || month > 12) {
                        hasError = true;
                        setError("Please enter a valid date");
                        clean = clean.substring(0, 2);
                        cl = clean.length();
                        sel = cl;
                    }
                }
                String formattedText;
                // A valid full date is rebuilt from the first eight digits, so extra digits are
                // dropped, and the error is cleared.
                if (clean.length() >= 8 && !hasError) {
                    int month = NumberUtil.parseInt(clean.substring(0, 2), 0);
                    int day = NumberUtil.parseInt(clean.substring(2, 4), 0);
                    int year = NumberUtil.parseInt(clean.substring(4, 8), 0);
                    formattedText = String.format(Locale.ENGLISH, "%02d%02d%02d",
                            month, day, year);
                    setError(null);
                    try {
                        // A ParseException is only printed, leaving date unchanged and the
                        // listener not called.
                        date = new SimpleDateFormat(format, Locale.ENGLISH).parse(formattedText);
                        onDateSet();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Incomplete or rejected input is padded with the template's remaining
                    // letters, e.g. "123" becomes "123DYYYY", shown as 12/3D/YYYY.
                    formattedText = clean + mmddyyyy.substring(clean.length());
                    date = null;
                    onDateSet();
                }
                String display = String.format("%s/%s/%s", formattedText.substring(0, 2),
                        formattedText.substring(2, 4),
                        formattedText.substring(4, 8));
                sel = Math.max(sel, 0);
                // Stored before setText so the nested onTextChanged call sees identical text and
                // returns at once.
                current = display;
                Spannable spannable = new SpannableString(current);
                // Placeholder letters are drawn light grey so the typed digits stand out.
                for (int i = 0; i < current.length(); i++) {
                    if (current.charAt(i) == 'D' || current.charAt(i) == 'M' || current.charAt(i) == 'Y' || current.charAt(i) == 'A') {
                        spannable.setSpan(new ForegroundColorSpan(Color.LTGRAY), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                setText(spannable);
                // Clamped to the text length, since the computed position can run past the end.
                setSelection(Math.min(sel, current.length()));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clears the error once every digit has been deleted.
            if (TextUtils.isEmpty(s.toString().replaceAll("[^\\d.]", ""))) {
                setError(null);
            }
        }
    }

}

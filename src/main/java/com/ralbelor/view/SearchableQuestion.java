/*
 * A row of a label and an AutoCompleteTextView, split 5:5 by weight, plus a small progress bar
 * shown while options load. showResult installs the options and enables the field; select writes
 * the chosen item's translated text and reports its en value. A value given to setSelectedOption
 * before its option is loaded is kept in pendingOption and applied by the next showResult.
 * settingText marks text written by code, so the watcher clears a choice only on user edits.
 */
package com.ralbelor.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.procedure.SeriesV2Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A series question answered by typing: the field suggests the loaded options with a word that
 * starts with what is typed (a tap lists them all), and picking one selects it. Changing the text
 * of a chosen option clears the choice.
 */
public class SearchableQuestion extends SeriesQuestion {
    private final AutoCompleteTextView field;
    private final ProgressBar pgbLoading;
    /**
     * Options from the last showResult; empty before loading and after reset, which keeps a tap
     * from opening an empty list.
     */
    private List<LocalizedItem> options = new ArrayList<>();
    private LocalizedItem selected;
    /**
     * Set by setSelectedOption when no loaded option matches; the next showResult consumes it
     * once.
     */
    private String pendingOption;
    /**
     * True only around code-driven setText calls, so afterTextChanged does not treat them as
     * edits.
     */
    private boolean settingText;

    public SearchableQuestion(Context context, SeriesV2Element.Question question, String region) {
        super(context, question, region);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setWeightSum(10);
        int paddingVertical = context.getResources().getDimensionPixelOffset(R.dimen.dropdown_padding_vertical);
        int paddingHorizontal = context.getResources().getDimensionPixelOffset(R.dimen.dropdown_padding_horizontal);
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        TextView label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.question_text_size));
        label.setTextColor(context.getResources().getColor(R.color.procedure_text_color));
        label.setText(question.getQuestion());
        addView(label, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));

        field = new AutoCompleteTextView(context);
        field.setSingleLine(true);
        field.setThreshold(1);
        field.setHint(TextUtils.isEmpty(question.getHelperText()) ? context.getString(R.string.choose_option) : question.getHelperText());
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.question_text_size));
        field.setBackgroundResource(R.drawable.rounded_corner_edit_text);
        // Stays disabled until showResult delivers at least one option.
        field.setEnabled(false);
        field.setOnClickListener(v -> {
            if (!options.isEmpty()) {
                field.showDropDown();
            }
        });
        field.setOnItemClickListener((parent, view, position, id) -> select((LocalizedItem) parent.getItemAtPosition(position), true));
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only text that differs from the chosen option's translation drops the choice;
                // retyping the same text keeps it.
                if (!settingText && selected != null && !s.toString().equals(selected.getTranslated())) {
                    selected = null;
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onNothingSelected(SearchableQuestion.this);
                    }
                }
            }
        });
        addView(field, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));

        pgbLoading = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        pgbLoading.setVisibility(GONE);
        addView(pgbLoading, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void select(LocalizedItem item, boolean notify) {
        selected = item;
        settingText = true;
        // With filter false the text is set without filtering, so the drop-down does not reopen.
        field.setText(item.getTranslated(), false);
        settingText = false;
        field.dismissDropDown();
        // The listener gets the English value, not the shown translation; notify is false when
        // setSelectedOption restores a value.
        if (notify && onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, item.en, true, true);
        }
    }

    @Override
    public void setSelectedOption(String option) {
        for (LocalizedItem item : options) {
            if (item.en.equals(option)) {
                select(item, false);
                return;
            }
        }
        // Either options are still loading or none matches; the raw value is shown as text
        // meanwhile.
        pendingOption = option;
        settingText = true;
        field.setText(option, false);
        settingText = false;
    }

    @Override
    protected void showLoading() {
        pgbLoading.setVisibility(VISIBLE);
    }

    @Override
    protected void stopLoading() {
        pgbLoading.setVisibility(GONE);
    }

    @Override
    protected void showResult(List<LocalizedItem> options) {
        this.options = options;
        field.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, options));
        field.setEnabled(!options.isEmpty());
        // Cleared before matching, so an unmatched value is dropped, not retried on a later load.
        if (pendingOption != null) {
            String option = pendingOption;
            pendingOption = null;
            for (LocalizedItem item : options) {
                if (item.en.equals(option)) {
                    // A deferred match is reported, unlike an immediate one in setSelectedOption.
                    select(item, true);
                    return;
                }
            }
        }
        // A lone option is chosen and reported automatically unless a pending value already
        // matched; it also replaces an unmatched pending text.
        if (options.size() == 1) {
            select(options.get(0), true);
        }
    }

    @Override
    protected void showError() {
        field.setEnabled(false);
    }

    @Override
    public void reset() {
        // Returns to the freshly built state: no options, choice or pending value, and an empty,
        // disabled field.
        super.reset();
        options = new ArrayList<>();
        selected = null;
        pendingOption = null;
        settingText = true;
        field.setText("", false);
        settingText = false;
        field.setAdapter(null);
        field.setEnabled(false);
    }
}

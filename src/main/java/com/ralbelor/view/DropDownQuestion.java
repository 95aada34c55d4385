/*
 * Shows one questionnaire question as an optional label beside a spinner, in single-choice or
 * multiple-choice form. Options arrive through setOptions, also reached from showResult and reset.
 * In single-choice mode a helper row is put at index 0, so spinner position p maps to options
 * index p-1, and each pick is reported to the inherited onItemSelectedListener with the option's
 * en value. In multiple-choice mode a tap opens a checkbox dialog whose isSelected flags feed a
 * two-row summary adapter. A value given before any options exist is kept in selectedOption or
 * becomes a one-item option list.
 */
package com.ralbelor.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.custom.ClickableSpinner;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.procedure.SeriesV2Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DropDownQuestion extends SeriesQuestion implements AdapterView.OnItemSelectedListener{

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
        void onNothingSelected();
    }

    private ClickableSpinner spnOptions;
    private ProgressBar pgbLoading;
    private String title;
    private String textHelper;
    /**
     * Reset each time the dialog opens and set by any toggle in it; the dialog's cancel handler
     * rebuilds the summary only when it is true.
     */
    private boolean hasChange;
    /**
     * Value remembered before options are set; setOptions compares its en with each option's en to
     * preselect one.
     */
    private LocalizedItem selectedOption;
    private List<LocalizedItem> options;
    private Map<String, Questionnaire> districtQuestionnaires;



    public DropDownQuestion(Context context,
                            SeriesV2Element.Question question,
                            String region) {
        super(context, question, region);
        init(context);
    }

    public DropDownQuestion(Context context,
                            String question, String region){
        // With a null question, init adds no label and no dialog, and setOptions takes the
        // single-choice path, so this form is a full-width single-choice spinner.
        super(context, null, region);
        // title is needed by init() as the helper text
        this.title = question;
        init(context);
    }

    private void init(Context context) {
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER);
        // With a weight sum of 10, the label and the spinner each take weight 5, so they split the
        // row in half.
        this.setWeightSum(10);

        int paddingVertical = context.getResources().getDimensionPixelOffset(R.dimen.dropdown_padding_vertical);
        int paddingHorizontal = context.getResources().getDimensionPixelOffset(R.dimen.dropdown_padding_horizontal);
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        if (question != null && !TextUtils.isEmpty(question.question)) {
            TextView textView = new TextView(context);
            //add question text
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.question_text_size));
            textView.setTextColor(textView.getResources().getColor(R.color.procedure_text_color));
            
            if (question != null) {
                textView.setText(question.question);
            }
            addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5));

        }
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Not attached here, so the layout params passed to addView below decide its width.
        View view = inflater.inflate(R.layout.view_dropdown, this, false);
        spnOptions = view.findViewById(R.id.spnOption);
        pgbLoading = view.findViewById(com.ralbelor.dermutopia.R.id.pgbLoading);
        
        view.setBackgroundResource(R.drawable.rounded_corner_edit_text);

        // Same test as for the label: half width next to a label, otherwise the whole row.
        if (question != null && !TextUtils.isEmpty(question.question)) {
            addView(view, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        }
        else {
            addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // A value stored before the spinner existed is applied now; spnOptions is set and options
        // is still null, so setSelectedOption turns it into a one-item option list.
        if (selectedOption != null) {
            setSelectedOption(selectedOption.en);
        }
        // For multiple option, show dialog
        if (question != null && question.isMultiple) {
            // Multiple-choice questions open the checkbox dialog on tap instead of using the
            // spinner's own list.
            spnOptions.setOnSpinnerClickListener(v -> showMultipleChoiceDialog());
        }

        // Helper row text comes from the question, else from the title given to the second
        // constructor, else from the choose_option string.
        textHelper = question != null ? question.getHelperText() : title;

        if(TextUtils.isEmpty(textHelper))
            textHelper = getContext().getString(R.string.choose_option);
    }

    public void setOptions(List<LocalizedItem> options) {
        // A null list is treated as empty, which in single-choice mode leaves only the helper row
        // and a disabled spinner.
        if (options == null) {
            options = new ArrayList<>();
        }
        this.options = options;
        //if multiple question, show each option with a check_box, with selectedOptions selected by default
        if (this.question != null && this.question.isMultiple) {
            if (selectedOption != null) {
                // Only the first option whose en matches is checked.
                for (LocalizedItem option : options) {
                    if (option.en.equals(selectedOption.en)) {
                        option.isSelected = true;
                        break;
                    }
                }
            }
            //also auto select when there is only one item in options
            if (options.size() == 1) {
                options.get(0).isSelected = true;
            }
            updateMultipleAdapter(false);
        }
        else {

            // Copied so that inserting the helper row at index 0 leaves the caller's list
            // unchanged.
            List<LocalizedItem> data = new ArrayList<>(options);
            data.add(0, new LocalizedItem(textHelper));
            OptionAdapter optionAdapter = new OptionAdapter(getContext(), data);
            spnOptions.setAdapter(optionAdapter);
            spnOptions.setEnabled(options.size() > 0);
            //also auto select when there is only one item in options
            if (options.size() == 1) {
                // The listener is attached only at the end, so the lone option is reported by a
                // direct call; for options [x], data is [helper, x], position 1 is selected and
                // options.get(0).en is sent.
                spnOptions.setSelection(1);
                this.onItemSelected(spnOptions, spnOptions, 1, 1);
            }
            else if (selectedOption != null) {
                // This search runs over data, which already includes the helper row, so i is the
                // spinner position itself with no offset.
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).en.equals(selectedOption.en)) {
                        spnOptions.setSelection(i);
                        break;
                    }
                }
            }
            spnOptions.setOnItemSelectedListener(this);

        }
    }

    /**
     * Rebuilds the two-row summary adapter from the isSelected flags. With noticeAction, or with
     * items checked, the listener gets the en values joined by "," without spaces; for example,
     * items a and b give "a,b". The shown row instead joins the items' toString() with ", ".
     */
    private void updateMultipleAdapter(boolean noticeAction) {

        // Row 0 is the helper text and row 1, when anything is checked, is the joined summary, so
        // the adapter never holds more than two rows.
        List<LocalizedItem> data = new ArrayList<>();
        data.add(new LocalizedItem(textHelper));
        List<LocalizedItem> selectedOptions = new ArrayList<>();
        for (LocalizedItem option : options) {
            if (option.isSelected) {
                selectedOptions.add(option);
            }
        }
        if (!selectedOptions.isEmpty()) {
            String optionName;
            optionName = TextUtils.join(", ", selectedOptions);
            data.add(new LocalizedItem(optionName));
        }

        OptionAdapter optionAdapter = new OptionAdapter(getContext(), data);
        spnOptions.setAdapter(optionAdapter);

        if (data.size() > 1) {
            spnOptions.setSelection(1);
            // The preselected items are reported as a toggle is, with their joined values.
            noticeAction = true;
        }

        // When the dialog ends with everything unchecked, noticeAction is still true and data has
        // one row, so the listener gets onNothingSelected.
        if (noticeAction && onItemSelectedListener != null) {
            if (!selectedOptions.isEmpty()) {
                List<CharSequence> values = new ArrayList<>();
                for (LocalizedItem item : selectedOptions) {
                    values.add(item.en);
                }
                onItemSelectedListener.onItemSelected(this, TextUtils.join(",", values), true, true);
            }
            else {
                onItemSelectedListener.onNothingSelected(this);
            }
        }
    }

    private void showMultipleChoiceDialog() {
        if (options == null) {
            options = new ArrayList<>();

        }
        hasChange = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Both arrays follow the order of options, so the dialog's which index is also the options
        // index.
        CharSequence[] items = new CharSequence[options.size()];
        boolean[] selectedItems = new boolean[options.size()];
        for (int i = 0; i < options.size(); i++) {
            items[i] = options.get(i).getTranslated();
            selectedItems[i] = options.get(i).isSelected;
        }
        // The dialog is only opened from the click listener set in init when question is non-null
        // and multiple, so question is set here.
        builder.setTitle(question.question);
        builder.setMultiChoiceItems(items, selectedItems, (dialog, which, isChecked) -> {
            //set selected item on selecting
            options.get(which).isSelected = isChecked;
            hasChange = true;
        });
        // OK calls cancel(), so both OK and back reach the cancel listener below, which rebuilds
        // the summary and notifies the listener.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel());

        builder.setOnCancelListener(dialog -> {
            if (hasChange) {
                updateMultipleAdapter(true);
            }
        });
        builder.show();
    }

    @Override
    public void setSelectedOption(String selectedOption) {
        // Position i + 1 skips the helper row; for options [a, b] and value "b" the spinner
        // selects 2. A value that matches nothing leaves the selection unchanged.
        if (spnOptions != null && options != null && !options.isEmpty()) {
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).en.equals(selectedOption)) {
                    spnOptions.setSelection(i + 1);
                    break;
                }
            }
        }
        else if (spnOptions != null) {
            // The value becomes the sole option; setOptions then selects and reports it, because a
            // one-item list is auto-selected.
            if (options == null || options.isEmpty()) {
                List<LocalizedItem> localizedItems = new ArrayList<>();
                this.selectedOption = new LocalizedItem(selectedOption);
                localizedItems.add(this.selectedOption);
                setOptions(localizedItems);
            }
        }
        else {
            // The spinner is not built yet, so the value is only stored until init applies it.
            this.selectedOption = new LocalizedItem(selectedOption);
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (onItemSelectedListener != null) {
            // Position 0 is the helper row, and any position beyond the options is treated the
            // same way, as no selection.
            if (position <= 0 || options == null || position > options.size()) {
                onItemSelectedListener.onNothingSelected(this);
            }
            else {
                onItemSelectedListener.onItemSelected(this, options.get(position - 1).en, true, true);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void showLoading() {
        // INVISIBLE rather than GONE keeps the spinner's space, so the row does not change size
        // while loading.
        pgbLoading.setVisibility(VISIBLE);
        spnOptions.setVisibility(INVISIBLE);
    }

    @Override
    protected void stopLoading() {
        pgbLoading.setVisibility(INVISIBLE);
        spnOptions.setVisibility(VISIBLE);
    }

    @Override
    protected void showResult(List<LocalizedItem> options) {
        setOptions(options);
    }

    @Override
    protected void showError() {
        
    }

    @Override
    public void reset() {
        super.reset();
        // The empty list leaves the spinner with only its helper row.
        setOptions(new ArrayList<>());
        setEnabled(false);
    }

    static class OptionAdapter extends ArrayAdapter<LocalizedItem> {

        private Context context;
        private List<LocalizedItem> items;

        public OptionAdapter(Context context, List<LocalizedItem> items) {
            // Resource 0 is passed because both view methods inflate their own row layout.
            super(context, 0, items);
            this.context = context;
            this.items = items;
        }

        // This view is shown in the spinner view
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder; // view lookup cache stored in tag

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dropdown_spinner_row, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.single_select_text);
                styleItem(holder.textView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Styling is applied on every bind because a recycled row may have shown another
            // position; only position 0, the helper row, is gray italic.
            updateSpinner(holder.textView, position != 0);
            holder.textView.setText(items.get(position).getTranslated());

            return convertView;
        }

        private void updateSpinner(TextView textView, boolean isSelectOption) {
            if (!isSelectOption) {
                textView.setTextColor(Color.GRAY);
                textView.setTypeface(null, Typeface.ITALIC);

            } else {
                textView.setTextColor(Color.BLACK);
                textView.setTypeface(null, Typeface.NORMAL);
            }
        }

        /**
         * The color set here is replaced by updateSpinner on every bind, so only the text size
         * lasts.
         */
        private void styleItem(TextView singleSelectText) {
            singleSelectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.question_text_size));
            singleSelectText.setTextColor(singleSelectText.getResources().getColor(R.color.procedure_text_color));
        }

        // The view is shown in the dropdown list
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder; // view lookup cache stored in tag

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dropdown_spinner_row, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.single_select_text);
                styleItem(holder.textView);
                // Open dropdown rows may wrap onto several lines, while the row shown in the
                // closed spinner keeps the layout's line setting.
                holder.textView.setSingleLine(false);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            updateSpinner(holder.textView, position != 0);
            holder.textView.setText(items.get(position).getTranslated());

            return convertView;
        }

        static class ViewHolder {
            TextView textView;
        }
    }

}

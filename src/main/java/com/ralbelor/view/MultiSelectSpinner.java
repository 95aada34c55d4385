package com.ralbelor.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A spinner whose tap opens a list of check boxes. Item 0 is the "nothing chosen" entry: checking
 * it clears the others, and it is checked again when nothing else is. The spinner shows the
 * chosen items joined with ", ".
 */
public class MultiSelectSpinner extends Spinner {
    private List<String> items = new ArrayList<>();
    private List<String> originalItems = new ArrayList<>();
    private boolean[] selected = new boolean[0];
    private final ArrayAdapter<String> adapter;

    public MultiSelectSpinner(Context context) {
        this(context, null);
    }

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
    }

    /**
     * The items offered; the selection is cleared.
     */
    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        selected = new boolean[this.items.size()];
        refresh();
    }

    /**
     * The full list the offered items were taken from.
     */
    public void setOriginalItems(List<String> originalItems) {
        this.originalItems = new ArrayList<>(originalItems);
    }

    /**
     * True when fewer items are offered than the full list holds.
     */
    public boolean isShrink() {
        return items.size() < originalItems.size();
    }

    /**
     * Chooses only the item at index.
     */
    @Override
    public void setSelection(int index) {
        Arrays.fill(selected, false);
        if (index >= 0 && index < selected.length) {
            selected[index] = true;
        }
        refresh();
    }

    /**
     * Chooses the items with these texts (compared trimmed); other texts are ignored.
     */
    public void setSelection(String[] selection) {
        Arrays.fill(selected, false);
        for (String s : selection) {
            int index = items.indexOf(s.trim());
            if (index >= 0) {
                selected[index] = true;
            }
        }
        refresh();
    }

    /**
     * The chosen items other than item 0, joined with ","; "" when only item 0 is chosen.
     */
    public String buildSelectedItemString() {
        List<String> chosen = new ArrayList<>();
        for (int i = 1; i < items.size(); i++) {
            if (selected[i]) {
                chosen.add(items.get(i));
            }
        }
        return TextUtils.join(",", chosen);
    }

    @Override
    public boolean performClick() {
        final boolean[] checked = selected.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new CharSequence[0]), checked, (dialog, which, isChecked) -> {
                    checked[which] = isChecked;
                    if (isChecked) {
                        // item 0 and the other items exclude each other
                        if (which == 0) {
                            Arrays.fill(checked, 1, checked.length, false);
                        } else {
                            checked[0] = false;
                        }
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        for (int i = 0; i < checked.length; i++) {
                            alertDialog.getListView().setItemChecked(i, checked[i]);
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    System.arraycopy(checked, 0, selected, 0, selected.length);
                    refresh();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    private void refresh() {
        boolean any = false;
        for (int i = 1; i < selected.length; i++) {
            any |= selected[i];
        }
        if (!any && selected.length > 0) {
            selected[0] = true;
        }
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                chosen.add(items.get(i));
            }
        }
        adapter.clear();
        adapter.add(TextUtils.join(", ", chosen));
        adapter.notifyDataSetChanged();
    }
}

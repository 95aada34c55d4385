package com.ralbelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A spinner that reports every selection, also a pick of the item already selected. The listener
 * hears each setSelection call (the drop-down's picks go through setSelection too), and nothing
 * else: the first layout does not report the initial item.
 */
public class ReselectSpinner extends Spinner {
    private AdapterView.OnItemSelectedListener listener;

    public ReselectSpinner(Context context) {
        super(context);
    }

    public ReselectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        notifySelected(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);
        notifySelected(position);
    }

    private void notifySelected(int position) {
        if (listener != null && getAdapter() != null && position >= 0 && position < getAdapter().getCount()) {
            listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
        }
    }
}

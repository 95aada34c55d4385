/*
 * Lets a caller take over the spinner's click: performClick hands it to the listener set by
 * setOnSpinnerClickListener and reports it as handled, so the dropdown does not open. With no
 * listener set, the normal AppCompatSpinner behaviour runs.
 */
package com.ralbelor.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner whose click can be taken over by a listener set through setOnSpinnerClickListener.
 */
public class ClickableSpinner extends AppCompatSpinner {

    private OnClickListener onClickListener;

    public ClickableSpinner(Context context) {
        super(context);
    }

    public ClickableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableSpinner(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public void setOnSpinnerClickListener( OnClickListener listener) {
        this.onClickListener = listener;
    }

    @Override
    public boolean performClick() {
        // Passing null to setOnSpinnerClickListener brings back the default dropdown.
        if (this.onClickListener != null) {
            this.onClickListener.onClick(this);
            return true;
        } else {
            return super.performClick();
        }
    }
}

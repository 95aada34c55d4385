package com.ralbelor.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The app's button class for layouts; it behaves as a plain AppCompat button.
 */
public class CMButton extends AppCompatButton {

    public CMButton(Context context) {
        super(context);
    }

    public CMButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CMButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

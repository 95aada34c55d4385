/*
 * Text entry whose input is formatted by an input-mask listener, built from the question's "mask"
 * string; each formatted text becomes the answer.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ralbelor.model.Procedure;
import com.redmadrobot.inputmask.MaskedTextChangedListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MaskInputElement extends TextEntryElement {

    private String mask;
    private MaskedTextChangedListener listener;

    public MaskInputElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        if (question.has("mask") && !question.isNull("mask")) {
            String jsonMask = question.getString("mask");
            StringBuilder mask = new StringBuilder();
            // Starting from any non-'x' value means the first 'x' opens a bracket; each run of 'x'
            // becomes a bracketed run of digit slots, so "xxx-xx" becomes "[000]-[00]".
            char prevChar = 'k';
            for (int i = 0; i<jsonMask.length(); ++i) {
                char c = jsonMask.charAt(i);
                if (c == 'x') {
                    if (prevChar != 'x') mask.append('[');
                    mask.append('0');
                }
                else {
                    if (prevChar == 'x') mask.append(']');
                    mask.append(c);
                }
                prevChar = c;
            }
            // Closes the last digit group when the mask ends with 'x'.
            if (prevChar == 'x') mask.append(']');
            this.mask = mask.toString();
        }
    }

    @Override
    protected View createView() {
        View rootView = super.createView();
        if (!TextUtils.isEmpty(mask)) {
            // From here on, every text change stores the formatted value as the answer, and the
            // hint shows the mask's placeholder.
            listener = MaskedTextChangedListener.Companion.installOn(et, mask, (maskFilled, extractedValue, formattedValue) -> answer.setAnswer(formattedValue));
            et.setHint(listener.placeholder());
        }
        return rootView;
    }

    @Override
    public void updateView() {
        // An empty answer leaves the field untouched, and any exception is swallowed.
        try {
            if (!TextUtils.isEmpty(answer.getAnswer())) {
                et.setText(answer.getAnswer());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the mask listener so the field stops writing answers after destruction.
        if (listener != null) {
            et.removeTextChangedListener(listener);
        }
    }
}

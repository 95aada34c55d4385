package com.ralbelor.procedure;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A number typed in ("input" with subtype "numeric"). "digits" is the most decimal places allowed
 * (0 for whole numbers), "range_min" and "range_max" bound the value; each may be absent or null.
 */
public class NumericElement extends TextEntryElement {

    private final int digits;
    private final double rangeMin;
    private final double rangeMax;

    public NumericElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        // optInt/optDouble give the fallback for an absent key and for JSON null alike.
        digits = question.optInt("digits", -1);
        rangeMin = question.optDouble("range_min");
        rangeMax = question.optDouble("range_max");
    }

    @Override
    protected int getInputType() {
        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (digits != 0) {
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        if (Double.isNaN(rangeMin) || rangeMin < 0) {
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        return inputType;
    }

    /**
     * An empty answer is in range; whether it is needed is the required check's business.
     */
    @Override
    public String validateRange() {
        String text = answer.getAnswer().trim();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        double value;
        try {
            value = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return mContext.getString(R.string.element_number_invalid);
        }
        if (digits >= 0) {
            int dot = text.indexOf('.');
            int decimals = dot < 0 ? 0 : text.length() - dot - 1;
            if (decimals > digits) {
                return mContext.getString(R.string.element_number_decimals, digits);
            }
        }
        boolean belowMin = !Double.isNaN(rangeMin) && value < rangeMin;
        boolean aboveMax = !Double.isNaN(rangeMax) && value > rangeMax;
        if (belowMin || aboveMax) {
            if (!Double.isNaN(rangeMin) && !Double.isNaN(rangeMax)) {
                return mContext.getString(R.string.element_number_range, format(rangeMin), format(rangeMax));
            } else if (belowMin) {
                return mContext.getString(R.string.element_number_min, format(rangeMin));
            } else {
                return mContext.getString(R.string.element_number_max, format(rangeMax));
            }
        }
        return null;
    }

    /**
     * 10.0 reads "10", 2.5 reads "2.5".
     */
    private static String format(double number) {
        return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
    }
}

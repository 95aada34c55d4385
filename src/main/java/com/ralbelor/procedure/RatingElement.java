package com.ralbelor.procedure;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rating of whole stars ("rating") out of "max" (5 when absent). The answer is the number of
 * stars, "" while none is given.
 */
public class RatingElement extends ProcedureElement {
    private final int max;
    private RatingBar ratingBar;

    public RatingElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        int max = question.optInt("max", 5);
        this.max = max > 0 ? max : 5;
    }

    @Override
    protected View createView() {
        ratingBar = new RatingBar(mContext);
        ratingBar.setNumStars(max);
        ratingBar.setMax(max);
        ratingBar.setStepSize(1);
        ratingBar.setIsIndicator(viewOnly);
        updateView();
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (!fromUser) {
                return;
            }
            String value = rating > 0 ? String.valueOf(Math.round(rating)) : "";
            if (!value.equals(answer.getAnswer())) {
                isUserInput = true;
                answer.setAnswer(value);
                onAnswerChanged();
            }
        });
        // A rating bar shows numStars only at its own width, so it is not stretched.
        LinearLayout wrapper = new LinearLayout(mContext);
        wrapper.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return encapsulateQuestion(wrapper, LinearLayout.VERTICAL);
    }

    /**
     * An answer that is not a number shows no stars.
     */
    @Override
    public void updateView() {
        if (ratingBar == null) {
            return;
        }
        float rating = 0;
        try {
            rating = Float.parseFloat(answer.getAnswer());
        } catch (NumberFormatException ignored) {
        }
        ratingBar.setRating(rating);
    }

    @Override
    public boolean isInputQuestion() {
        return true;
    }
}

package com.ralbelor.procedure;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.model.Procedure;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A timed step ("countdown") of "duration" seconds. The tab showing it starts the count when it is
 * shown and cancels it when it is left; the tab cannot be passed until the count has run out.
 * When it runs out the answer becomes the duration and the form moves on to the next tab.
 */
public class CountDownElement extends ProcedureElement {
    private final int duration;
    private CountDownTimer timer;
    private boolean finished;
    private TextView tvTime;

    public CountDownElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        duration = Math.max(question.optInt("duration"), 0);
    }

    @Override
    protected View createView() {
        tvTime = new TextView(mContext);
        setTextSize(tvTime);
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTime.getTextSize() * 2);
        tvTime.setTypeface(null, Typeface.BOLD);
        tvTime.setGravity(Gravity.CENTER);
        showTime(isCountDownFinished() ? 0 : duration);
        return encapsulateQuestion(tvTime, LinearLayout.VERTICAL);
    }

    @Override
    public void updateView() {
        if (tvTime != null && isCountDownFinished()) {
            showTime(0);
        }
    }

    private void showTime(int seconds) {
        if (tvTime != null) {
            tvTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
        }
    }

    /**
     * Counts the whole duration again after a cancel; does nothing once finished or while running.
     */
    public void startCounter() {
        if (isCountDownFinished() || timer != null) {
            return;
        }
        timer = new CountDownTimer(duration * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                showTime((int) Math.ceil(millisUntilFinished / 1000.0));
            }

            @Override
            public void onFinish() {
                timer = null;
                finished = true;
                showTime(0);
                answer.setAnswer(String.valueOf(duration), false);
                onAnswerChanged();
                procedureManager.goNextQuestion();
            }
        }.start();
    }

    public void cancelCounter() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            showTime(duration);
        }
    }

    /**
     * A restored answer means the count ran out in an earlier session.
     */
    public boolean isCountDownFinished() {
        return finished || !TextUtils.isEmpty(answer.getAnswer());
    }

    @Override
    public boolean isAnswered() {
        return isCountDownFinished();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

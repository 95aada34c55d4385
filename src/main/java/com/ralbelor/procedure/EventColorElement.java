/*
 * Builds one round swatch per colour in the resource array and wraps the row in a horizontal
 * scroll. A tap goes through pick, which stores the colour string and then redraws every swatch
 * through updateView. updateView finds the swatch for colors[i] as child i, so the row must keep
 * the array's order and hold nothing else.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The colour of a calendar event ("event_color"), picked from a row of swatches. The answer is the
 * colour as "#rrggbb"; the chosen swatch has a thick dark ring.
 */
public class EventColorElement extends ProcedureElement {
    private final String[] colors;
    private LinearLayout swatches;

    public EventColorElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        // Each entry must be a colour string that Color.parseColor accepts, since updateView
        // parses every entry on each redraw.
        colors = context.getResources().getStringArray(R.array.element_event_colors);
    }

    @Override
    protected View createView() {
        swatches = new LinearLayout(mContext);
        swatches.setOrientation(LinearLayout.HORIZONTAL);
        int size = (int) ViewUtils.convertDpToPixel(32, mContext);
        int margin = (int) ViewUtils.convertDpToPixel(6, mContext);
        for (final String color : colors) {
            View swatch = new View(mContext);
            // Each listener captures its own colour string from the loop.
            swatch.setOnClickListener(v -> pick(color));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            swatches.addView(swatch, params);
        }
        // Runs after every swatch has been added, because updateView reaches the swatches by child
        // index.
        updateView();
        HorizontalScrollView scrollView = new HorizontalScrollView(mContext);
        scrollView.addView(swatches);
        return encapsulateQuestion(scrollView, LinearLayout.VERTICAL);
    }

    private void pick(String color) {
        // View-only swatches still receive taps; this check is what makes them do nothing.
        // Matching ignores case, so "#AABBCC" and "#aabbcc" count as the same answer.
        if (viewOnly || color.equalsIgnoreCase(answer.getAnswer())) {
            return;
        }
        isUserInput = true;
        answer.setAnswer(color);
        updateView();
        onAnswerChanged();
    }

    @Override
    public void updateView() {
        if (swatches == null) {
            return;
        }
        // An unselected swatch gets a 1 dp grey ring and the selected one a 3 dp black ring.
        int thin = (int) ViewUtils.convertDpToPixel(1, mContext);
        int thick = (int) ViewUtils.convertDpToPixel(3, mContext);
        for (int i = 0; i < colors.length; i++) {
            // An answer that equals no array entry leaves every swatch unselected.
            boolean selected = colors[i].equalsIgnoreCase(answer.getAnswer());
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.parseColor(colors[i]));
            drawable.setStroke(selected ? thick : thin, selected ? Color.BLACK : Color.GRAY);
            swatches.getChildAt(i).setBackground(drawable);
        }
    }

    @Override
    public boolean isInputQuestion() {
        return true;
    }
}

/*
 * Stand-in for SegmentedControl (segmented_control.widget.custom.android.com.segmentedcontrol), written from the
 * app's calls, because no registry serves it.
 */
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentSelectedListener;

/**
 * A row of text segments of equal width, one of them selected (filled with the theme's accent color). There are no
 * XML attributes here: give the texts with the framework attribute android:entries="@array/x" on the element, or in
 * code with addSegments(...). A click selects a segment; setSelectedSegment(i) does the same from code (a selection
 * asked for before the segments exist is applied when they are added).
 */
public class SegmentedControl extends LinearLayout {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final List<SegmentViewHolder> segments = new ArrayList<>();
    private final List<OnSegmentSelectedListener> listeners = new ArrayList<>();
    private final int accentColor;
    private int selected = -1;
    private int pendingSelection = -1;

    public SegmentedControl(Context context) {
        this(context, null);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentedControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        TypedValue value = new TypedValue();
        accentColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : 0xFF3F51B5;
        int entries = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0);
        if (entries != 0) addSegments(context.getResources().getTextArray(entries));
    }

    /** Adds segments with these texts after the existing ones. */
    public void addSegments(CharSequence... texts) {
        float density = getResources().getDisplayMetrics().density;
        for (CharSequence text : texts) {
            TextView view = new TextView(getContext());
            view.setText(text);
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
            int padding = Math.round(8 * density);
            view.setPadding(padding, padding / 2, padding, padding / 2);
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            SegmentViewHolder holder = new SegmentViewHolder(segments.size(), view);
            segments.add(holder);
            view.setOnClickListener(v -> setSelectedSegment(holder.getSectionPosition()));
        }
        for (SegmentViewHolder holder : segments) style(holder);
        if (pendingSelection >= 0 && pendingSelection < segments.size()) {
            int position = pendingSelection;
            pendingSelection = -1;
            setSelectedSegment(position);
        }
    }

    public void addOnSegmentSelectListener(OnSegmentSelectedListener listener) {
        listeners.add(listener);
    }

    /** Selects the segment at the position and tells the listeners (the one selected before is told first). */
    public void setSelectedSegment(int position) {
        if (position < 0 || position >= segments.size()) {
            pendingSelection = position;
            return;
        }
        if (position == selected) {
            for (OnSegmentSelectedListener l : new ArrayList<>(listeners)) l.onSegmentSelected(segments.get(position), true, true);
            return;
        }
        SegmentViewHolder old = selected >= 0 ? segments.get(selected) : null;
        SegmentViewHolder now = segments.get(position);
        selected = position;
        if (old != null) {
            old.setSelected(false);
            style(old);
        }
        now.setSelected(true);
        style(now);
        if (old != null) {
            for (OnSegmentSelectedListener l : new ArrayList<>(listeners)) l.onSegmentSelected(old, false, false);
        }
        for (OnSegmentSelectedListener l : new ArrayList<>(listeners)) l.onSegmentSelected(now, true, false);
    }

    private void style(SegmentViewHolder holder) {
        float density = getResources().getDisplayMetrics().density;
        float r = 6 * density;
        int position = holder.getSectionPosition();
        boolean first = position == 0;
        boolean last = position == segments.size() - 1;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadii(new float[]{first ? r : 0, first ? r : 0, last ? r : 0, last ? r : 0,
                last ? r : 0, last ? r : 0, first ? r : 0, first ? r : 0});
        background.setStroke(Math.max(1, Math.round(density)), accentColor);
        background.setColor(holder.isSelected() ? accentColor : Color.TRANSPARENT);
        TextView view = holder.getSegmentView();
        view.setBackground(background);
        view.setTextColor(holder.isSelected() ? Color.WHITE : accentColor);
    }
}

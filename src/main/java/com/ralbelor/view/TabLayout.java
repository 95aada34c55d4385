/*
 * Builds the tab bar's views by hand, so the other methods depend on the shape that init leaves
 * behind. Each tab is a vertical LinearLayout holding an icon frame (the icon, then the badge) and
 * a title. setSelectedTab marks the tab views themselves, and their children take that selected
 * state, which drives both the icon selector and the title colours. init must run before
 * setSelectedTab or setBadgeCount, since both look tabs up by child index.
 */
package com.ralbelor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralbelor.R;
import com.ralbelor.activity.base.BaseHomeActivity;

import java.util.List;

/**
 * The home screen's bottom tab bar: one tab per TabInfo, each showing the tab's icon (a selector
 * drawable, drawn by the selected state) above its title, with a count badge on the icon. A tap on
 * a tab, or setSelectedTab, selects it and tells the listener, also when it was already selected.
 */
public class TabLayout extends LinearLayout {

    /**
     * Called with the index passed to setSelectedTab, on every call, repeats included.
     */
    public interface OnTabChangedListener {
        void onTabChanged(int tabIndex);
    }

    private OnTabChangedListener onTabChangedListener;

    public TabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Starts with removeAllViews, so a second call replaces the tabs rather than adding to them;
     * the listener stays set.
     */
    public void init(List<BaseHomeActivity.TabInfo> tabs) {
        removeAllViews();
        // A ColorStateList uses the first state set that matches, and the empty set matches every
        // state, so the selected entry must come first or titles would always get the normal
        // colour.
        ColorStateList titleColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{ContextCompat.getColor(getContext(), R.color.widgets_tab_selected),
                        ContextCompat.getColor(getContext(), R.color.widgets_tab_normal)});
        for (int i = 0; i < tabs.size(); i++) {
            BaseHomeActivity.TabInfo tab = tabs.get(i);
            LinearLayout tabView = new LinearLayout(getContext());
            tabView.setOrientation(VERTICAL);
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(0, dp(6), 0, dp(6));

            FrameLayout iconFrame = new FrameLayout(getContext());
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(tab.icon);
            iconFrame.addView(icon, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
            TextView badge = new TextView(getContext());
            badge.setTextColor(ContextCompat.getColor(getContext(), R.color.widgets_badge_text));
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(dp(16));
            badge.setPadding(dp(3), 0, dp(3), 0);
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setCornerRadius(dp(8));
            badgeBackground.setColor(ContextCompat.getColor(getContext(), R.color.widgets_badge));
            badge.setBackground(badgeBackground);
            badge.setVisibility(GONE);
            // Added second, so it is child 1 of the frame, the index setBadgeCount reads; TOP|END
            // puts it over the top right of the 40x30 dp frame, beside the centred 26 dp icon.
            iconFrame.addView(badge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.END));
            tabView.addView(iconFrame, new LayoutParams(dp(40), dp(30)));

            TextView title = new TextView(getContext());
            title.setText(tab.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            title.setTextColor(titleColors);
            title.setSingleLine(true);
            title.setGravity(Gravity.CENTER);
            tabView.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // A copy for the lambda, which can only capture an effectively final variable, not the
            // loop counter.
            final int index = i;
            tabView.setOnClickListener(v -> setSelectedTab(index));
            // Zero width with weight 1 gives every tab an equal share of the bar's width.
            addView(tabView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        this.onTabChangedListener = listener;
    }

    /**
     * An index matching no tab deselects all tabs, yet the listener is still told that index.
     */
    public void setSelectedTab(int tabIndex) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == tabIndex);
        }
        if (onTabChangedListener != null) {
            onTabChangedListener.onTabChanged(tabIndex);
        }
    }

    /**
     * A count of zero or less hides the badge.
     */
    public void setBadgeCount(int tabIndex, int count) {
        // tabIndex must be a tab built by init; the casts rely on init's order of children.
        FrameLayout iconFrame = (FrameLayout) ((LinearLayout) getChildAt(tabIndex)).getChildAt(0);
        TextView badge = (TextView) iconFrame.getChildAt(1);
        // The text is set even when the badge is hidden, so the last count stays in it.
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    /**
     * Rounds to whole pixels; for example, at density 2.75, dp(6) = 16.5 rounds to 17.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

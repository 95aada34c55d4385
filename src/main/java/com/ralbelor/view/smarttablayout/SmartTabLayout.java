package com.ralbelor.view.smarttablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralbelor.R;

/**
 * Scrollable strip of page titles for a ViewPager, with a line under the current page's title.
 * A tap on a title asks the OnTabClickListener first; the page changes only if it agrees. Single
 * tabs can be hidden and shown again.
 */
public class SmartTabLayout extends HorizontalScrollView {

    public interface OnTabClickListener {
        /**
         * @return true to move the pager to the tapped tab
         */
        boolean onTabClicked(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private OnTabClickListener onTabClickListener;

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        ColorStateList titleColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{ContextCompat.getColor(getContext(), R.color.widgets_tab_selected),
                        ContextCompat.getColor(getContext(), R.color.widgets_tab_normal)});
        int padding = dp(16);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTextColor(titleColors);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(padding, dp(12), padding, dp(12));
            final int position = i;
            tab.setOnClickListener(v -> {
                if (onTabClickListener == null || onTabClickListener.onTabClicked(position)) {
                    this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        selectTab(viewPager.getCurrentItem());
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.onTabClickListener = listener;
    }

    public int getTabCount() {
        return tabStrip.getChildCount();
    }

    /**
     * A position with no tab is neither shown nor gone: it gives INVISIBLE.
     */
    public int getTabVisibility(int position) {
        if (position < 0 || position >= tabStrip.getChildCount()) {
            return View.INVISIBLE;
        }
        return tabStrip.getChildAt(position).getVisibility();
    }

    /**
     * A position with no tab (e.g. the strip of a single-page pager, which is never filled) is left
     * alone.
     */
    public void setTabVisibility(int position, int visibility) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            tab.setVisibility(visibility);
            tabStrip.invalidate();
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        tabStrip.invalidate();
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // After a layout pass the tab has its place; scroll so it is in view.
            post(() -> smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0));
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Row of tabs that draws the indicator line under the selected tab.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
            indicatorPaint.setColor(ContextCompat.getColor(context, R.color.widgets_tab_selected));
            indicatorHeight = Math.round(3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (tab.isSelected() && tab.getVisibility() == VISIBLE) {
                    canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
                }
            }
        }
    }
}

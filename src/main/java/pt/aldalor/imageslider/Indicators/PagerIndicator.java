/*
 * Draws one oval dot per page of a ViewPager, using plain child Views with GradientDrawable
 * backgrounds. setViewPager hooks page selection and adapter data changes to refresh. refresh adds
 * or removes children until their number matches the page count, then restyles every dot. The
 * current page's dot gets the selected size in opaque white, and the others get the unselected
 * size in half-transparent white. The size setters store pixels and refresh at once, so they work
 * before or after a pager is attached.
 */
package pt.aldalor.imageslider.Indicators;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** A row of dots, one per page of a ViewPager, with the current page's dot drawn selected. */
public class PagerIndicator extends LinearLayout {

    /** Whether the dots are shown. */
    public enum IndicatorVisibility { Visible, Invisible }

    /** Unit of the sizes given to the setters. */
    public enum Unit { DP, Px }

    /**
     * These are ARGB colours; the alpha of 0x80 makes unselected dots about half-opaque white.
     */
    private static final int SELECTED_COLOR = 0xFFFFFFFF;
    private static final int UNSELECTED_COLOR = 0x80FFFFFF;
    /**
     * All four sizes are kept in pixels, converted by toPx when they are set.
     */
    private float selectedWidth, selectedHeight, unselectedWidth, unselectedHeight;
    private final int spacing;
    private ViewPager pager;

    public PagerIndicator(Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Both states default to 6dp dots; on a density-2 screen that gives 12px.
        selectedWidth = selectedHeight = unselectedWidth = unselectedHeight = toPx(6, Unit.DP);
        spacing = Math.round(toPx(3, Unit.DP));
    }

    /** Follows pager: one dot per page, rebuilt when its adapter changes. The adapter must already be set. */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Each call adds a new listener to the given pager.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refresh();
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gets no data observer, so later page-count changes would
        // never refresh the dots.
        if (adapter != null) {
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    refresh();
                }
            });
        }
        refresh();
    }

    public void setDefaultSelectedIndicatorSize(float width, float height, Unit unit) {
        selectedWidth = toPx(width, unit);
        selectedHeight = toPx(height, unit);
        refresh();
    }

    public void setDefaultUnselectedIndicatorSize(float width, float height, Unit unit) {
        unselectedWidth = toPx(width, unit);
        unselectedHeight = toPx(height, unit);
        refresh();
    }

    private void refresh() {
        // With no pager or no adapter the count is zero, and the loops below remove every dot.
        int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        while (getChildCount() > count) removeViewAt(getChildCount() - 1);
        while (getChildCount() < count) addView(new View(getContext()));
        int current = pager == null ? 0 : pager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            boolean selected = i == current;
            // A fresh drawable is built for each dot on every refresh, since each child needs its
            // own background.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
            LayoutParams lp = new LayoutParams(
                    Math.round(selected ? selectedWidth : unselectedWidth),
                    Math.round(selected ? selectedHeight : unselectedHeight));
            lp.gravity = Gravity.CENTER_VERTICAL;
            // The margin goes on both sides, so with the default 3dp spacing neighbouring dots sit
            // 6dp apart.
            lp.setMargins(spacing, 0, spacing, 0);
            View child = getChildAt(i);
            child.setBackground(dot);
            child.setLayoutParams(lp);
        }
    }

    /**
     * Px sizes pass through unchanged, while DP sizes are scaled by display density; for example,
     * 6dp at density 3 becomes 18px.
     */
    private float toPx(float size, Unit unit) {
        return unit == Unit.DP
                ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics())
                : size;
    }
}

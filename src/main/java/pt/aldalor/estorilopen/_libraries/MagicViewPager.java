package pt.aldalor.estorilopen._libraries;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A ViewPager as tall as its current page, as last given to measureCurrentView. */
public class MagicViewPager extends ViewPager {

    private View currentView;

    public MagicViewPager(Context context) {
        super(context);
    }

    public MagicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes view as the current page and resizes the pager to its height; null keeps the layout's own height. */
    public void measureCurrentView(View view) {
        currentView = view;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentView != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            int childWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? widthMeasureSpec
                    : MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY);
            currentView.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = currentView.getMeasuredHeight();
            if (height > 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

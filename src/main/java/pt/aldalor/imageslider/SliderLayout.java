package pt.aldalor.imageslider;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.imageslider.Indicators.PagerIndicator;
import pt.aldalor.imageslider.SliderTypes.BaseSliderView;
import pt.aldalor.imageslider.Tricks.ViewPagerEx;

/** An image slider: a pager of slides with a dot indicator, cycling to the next slide every few seconds until stopped. */
public class SliderLayout extends FrameLayout {

    private static final long CYCLE_DELAY_MS = 4000;

    private final List<BaseSliderView> sliders = new ArrayList<>();
    private final ViewPagerEx pager;
    private final PagerIndicator indicator;
    private final SlideAdapter adapter = new SlideAdapter();
    private boolean cycling = true;
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            if (sliders.size() > 1) moveNextPosition(true);
            scheduleCycle();
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pager = new ViewPagerEx(context);
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new PagerIndicator(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = Math.round(10 * getResources().getDisplayMetrics().density);
        addView(indicator, lp);
        indicator.setViewPager(pager);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children declared in XML are added above the pager; the dots stay on top of them.
        indicator.bringToFront();
    }

    public void addSlider(BaseSliderView slider) {
        sliders.add(slider);
        adapter.notifyDataSetChanged();
    }

    /** Removes every slide and restores swiping and the dots, so the slider can be filled anew. */
    public void removeAllSliders() {
        sliders.clear();
        adapter.notifyDataSetChanged();
        pager.setTouchEnabled(true);
        indicator.setVisibility(VISIBLE);
    }

    public int getSliderCount() {
        return sliders.size();
    }

    /** Index of the slide showing, 0 when there is none. */
    public int getCurrentPosition() {
        return sliders.isEmpty() ? 0 : pager.getCurrentItem();
    }

    /** Shows the next slide, wrapping from the last to the first. */
    public void moveNextPosition(boolean smooth) {
        if (sliders.isEmpty()) return;
        pager.setCurrentItem((pager.getCurrentItem() + 1) % sliders.size(), smooth);
    }

    /** Shows the previous slide, wrapping from the first to the last. */
    public void movePrevPosition(boolean smooth) {
        if (sliders.isEmpty()) return;
        pager.setCurrentItem((pager.getCurrentItem() - 1 + sliders.size()) % sliders.size(), smooth);
    }

    public void startAutoCycle() {
        cycling = true;
        scheduleCycle();
    }

    public void stopAutoCycle() {
        cycling = false;
        removeCallbacks(cycle);
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        indicator.setVisibility(visibility == PagerIndicator.IndicatorVisibility.Visible ? VISIBLE : INVISIBLE);
    }

    public PagerIndicator getPagerIndicator() {
        return indicator;
    }

    /** Stops swiping and slide clicks; touches on the slides then go to the views behind the slider. */
    public void disableInteractions() {
        pager.setTouchEnabled(false);
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch restarts the wait, so the slider does not move under the user's finger.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) scheduleCycle();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleCycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    private void scheduleCycle() {
        removeCallbacks(cycle);
        if (cycling) postDelayed(cycle, CYCLE_DELAY_MS);
    }

    /** Pages are the views built by each slide. */
    private final class SlideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return sliders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = sliders.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}

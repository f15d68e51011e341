package pt.aldalor.imageslider.Tricks;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** The slider's ViewPager: its touch handling can be switched off, and it names the slider's page-change callback. */
public class ViewPagerEx extends ViewPager {

    /** Page-change callback that SliderLayout users implement; it is a plain ViewPager listener. */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
        @Override
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        @Override
        void onPageSelected(int position);

        @Override
        void onPageScrollStateChanged(int state);
    }

    private boolean touchEnabled = true;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** When false the pager and its pages ignore touches, which then fall through to the views behind it. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return touchEnabled && super.dispatchTouchEvent(ev);
    }
}

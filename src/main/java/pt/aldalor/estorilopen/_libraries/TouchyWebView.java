package pt.aldalor.estorilopen._libraries;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.webkit.WebView;

/** A WebView that keeps drags from its parents (such as a pager) while touched and tells a listener when it does. */
public class TouchyWebView extends WebView {

    /** Told to turn the host pager's paging off while the web view holds a drag, and back on after. */
    public interface ViewPagerListener {
        void setPagingEnabled(boolean enabled);
    }

    private ViewPagerListener listener;
    private final int touchSlop;
    private float downX, downY;
    private boolean holding;

    public TouchyWebView(Context context) {
        this(context, null);
    }

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(ViewPagerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                hold(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // A vertical drag the page cannot scroll itself is handed back to the parents.
                float dy = event.getY() - downY;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(event.getX() - downX)
                        && !canScrollVertically(dy < 0 ? 1 : -1)) {
                    hold(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hold(false);
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void hold(boolean hold) {
        if (hold == holding) return;
        holding = hold;
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(hold);
        if (listener != null) listener.setPagingEnabled(!hold);
    }
}

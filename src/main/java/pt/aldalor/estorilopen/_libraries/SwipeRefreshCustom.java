package pt.aldalor.estorilopen._libraries;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/** A SwipeRefreshLayout whose pull-to-refresh starts only once a chosen scrollable view is at its top. */
public class SwipeRefreshCustom extends SwipeRefreshLayout {

    private View myScrollableView;

    public SwipeRefreshCustom(Context context) {
        super(context);
    }

    public SwipeRefreshCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getMyScrollableView() {
        return myScrollableView;
    }

    /** The view whose scroll position decides the pull; null falls back to the layout's own child. */
    public void setMyScrollableView(View view) {
        myScrollableView = view;
    }

    @Override
    public boolean canChildScrollUp() {
        if (myScrollableView != null) {
            return myScrollableView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}

package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/** One slide of a SliderLayout: its image source, scale type and click listener; subclasses build its view. */
public abstract class BaseSliderView {

    /** Called when the slide is tapped. */
    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    /** How the image fills the slide. */
    public enum ScaleType { CenterCrop, CenterInside }

    protected final Context context;
    private String url;
    private int res;
    private int placeholderRes;
    private int errorRes;
    private ScaleType scaleType = ScaleType.CenterCrop;
    private OnSliderClickListener listener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    /** Shows the image at url, with placeholder while it loads and error if it fails (0 for none). */
    public BaseSliderView setUrl(String url, int placeholder, int error) {
        this.url = url;
        this.res = 0;
        this.placeholderRes = placeholder;
        this.errorRes = error;
        return this;
    }

    /** Shows a drawable or color resource. */
    public BaseSliderView image(int res) {
        this.res = res;
        this.url = null;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public void setOnSliderClickListener(OnSliderClickListener listener) {
        this.listener = listener;
    }

    /** Builds a new view for this slide; SliderLayout calls it each time the page is created. */
    public abstract View getView();

    /** Makes slideView report taps to the listener and loads the image into target. */
    protected void bindEventAndShow(View slideView, ImageView target) {
        if (listener != null) {
            slideView.setOnClickListener(v -> listener.onSliderClick(this));
        }
        target.setScaleType(scaleType == ScaleType.CenterInside
                ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
        if (url != null) {
            RequestOptions options = new RequestOptions();
            if (placeholderRes != 0) options = options.placeholder(placeholderRes);
            if (errorRes != 0) options = options.error(errorRes);
            Glide.with(context).load(url).apply(options).into(target);
        } else if (res != 0) {
            target.setImageResource(res);
        }
    }
}

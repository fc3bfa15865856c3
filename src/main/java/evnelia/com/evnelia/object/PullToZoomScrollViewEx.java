/*
 * A scroll view whose single child is a vertical column holding a header frame and then the
 * content view. Pulling down at the top of the scroll grows the header from its height at
 * touch-down, and those moves are consumed so nothing scrolls. On release the header returns to
 * headerHeight, and the scroll view receives the gesture's end as a cancel. While parallax is on,
 * scrolling shifts the zoom view down by half the scroll distance.
 */
package evnelia.com.evnelia.object;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A ScrollView with a header (the zoom view) above its content. Pulled down while at the top,
 * the header grows with the pull (zoom) and springs back on release; with parallax the zoom
 * view scrolls at half the content's speed.
 */
public class PullToZoomScrollViewEx extends ScrollView {

    private LinearLayout root;
    private FrameLayout header;
    private View contentView;
    /**
     * Resting height that a release restores; it stays WRAP_CONTENT until setHeaderLayoutParams
     * gives another.
     */
    private int headerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean zoomEnabled = true;
    private boolean parallax = true;
    /**
     * True only from the first zooming move to the end of that gesture, so only zooming gestures
     * have their release changed.
     */
    private boolean zooming;
    private float startY;
    private int startHeight;

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        header = new FrameLayout(context);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
        addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setZoomView(View zoomView) {
        // The header holds at most one child, the one onScrollChanged moves for parallax.
        header.removeAllViews();
        header.addView(zoomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setScrollContentView(View contentView) {
        // Removing the old content keeps the header as root's first child and the new content as
        // its second.
        if (this.contentView != null) {
            root.removeView(this.contentView);
        }
        this.contentView = contentView;
        root.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setHeaderLayoutParams(LinearLayout.LayoutParams params) {
        headerHeight = params.height;
        header.setLayoutParams(params);
    }

    public void setParallax(boolean parallax) {
        this.parallax = parallax;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (parallax && header.getChildCount() > 0) {
            // Shifting down by half the scroll makes the zoom view move up at half speed: at t =
            // 200 it sits 100 px lower than plain scrolling would put it.
            header.getChildAt(0).setTranslationY(t / 2f);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (zoomEnabled) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startY = ev.getY();
                    startHeight = header.getHeight();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Half the finger travel, e.g. a 300 px drag down grows the header by 150 px.
                    int pull = (int) ((ev.getY() - startY) / 2);
                    // Zooms only at the top of the scroll and while the finger is below its
                    // touch-down point; otherwise the move passes through and scrolls normally.
                    if (getScrollY() == 0 && pull > 0) {
                        zooming = true;
                        setHeaderHeight(startHeight + pull);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (zooming) {
                        zooming = false;
                        setHeaderHeight(headerHeight);
                        // Turning the up into a cancel before super stops the scroll view from
                        // flinging and its children from taking the release as a click.
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.height = height;
        header.setLayoutParams(params);
    }
}

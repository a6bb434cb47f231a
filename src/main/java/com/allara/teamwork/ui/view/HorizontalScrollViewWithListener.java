/*
 * Passes every scroll position change of a horizontal scroll view on to one listener, with the new
 * and old offsets in the order onScrollChanged receives them.
 */
package com.allara.teamwork.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports each scroll change to its listener.
 */
public class HorizontalScrollViewWithListener extends HorizontalScrollView {

    public interface OnScrollListener {
        void onScroll(int l, int t, int oldl, int oldt);
    }

    private OnScrollListener onScrollListener;

    public HorizontalScrollViewWithListener(Context context) {
        super(context);
    }

    public HorizontalScrollViewWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is kept; a new one replaces the old, and null stops the reports.
     */
    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The scroll view's own handling runs first, so the listener sees the view already at its
        // new offset.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(l, t, oldl, oldt);
        }
    }
}

/*
 * Overlays a header view that is not one of the list's children. onMeasure sizes the header with
 * the list's specs, onLayout places it at the top and calls configureHeaderView, and dispatchDraw
 * paints it after the rows so it sits on top. configureHeaderView asks the adapter which of three
 * states applies at a position, lets the adapter fill the header with a given alpha, and slides
 * the header up when the next section pushes it. headerVisible carries the result through to
 * drawing.
 */
package com.allara.teamwork.ui.view.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section at the top of the list drawn over the first
 * rows. The adapter implements PinnedHeaderAdapter and, as the list's scroll listener, calls
 * configureHeaderView with the first visible position.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * These are the values getPinnedHeaderState returns; any other value leaves the header's
     * visibility as it was.
     */
    public interface PinnedHeaderAdapter {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter adapter;
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    private boolean transparencyChanges = true;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fading edges are turned off while a header is set, and the new layout pass measures and
     * places the header.
     */
    public void setPinnedHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    public void setEnableHeaderTransparencyChanges(boolean enable) {
        transparencyChanges = enable;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // When the adapter does not implement PinnedHeaderAdapter, this field is null and
        // configureHeaderView does nothing.
        this.adapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // measureChild uses the list's own specs, so the header can be as wide as the list.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            // Running the state check after every layout keeps the header in step with the rows
            // even without a scroll.
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Shows, hides or pushes up the pinned header for the section of the given position.
     */
    public void configureHeaderView(int position) {
        if (headerView == null || adapter == null) {
            return;
        }
        switch (adapter.getPinnedHeaderState(position)) {
            case PinnedHeaderAdapter.PINNED_HEADER_GONE:
                headerVisible = false;
                break;
            case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
                adapter.configurePinnedHeader(headerView, position, MAX_ALPHA);
                // The header is laid out again only if it was moved before, which returns a
                // pushed-up header to the top.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
                View firstView = getChildAt(0);
                int bottom = firstView != null ? firstView.getBottom() : headerHeight;
                // y is how far the header slides up. With a header 60 high and a first row whose
                // bottom is at 45, y is -15; a bottom at 60 or beyond, or no row at all, keeps y
                // at 0.
                int y = bottom < headerHeight ? bottom - headerHeight : 0;
                int alpha = MAX_ALPHA;
                if (transparencyChanges && headerHeight > 0) {
                    // Alpha falls with the share of the header still visible: in the same case,
                    // 255 * 45 / 60 gives 191. With transparency changes disabled, or a header
                    // height of 0, alpha stays at 255.
                    alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
                }
                adapter.configurePinnedHeader(headerView, position, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // The header is drawn after the rows so it covers them; drawChild uses the header's
            // current layout, including a negative top.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}

/*
 * Caps how large a LinearLayout may measure by rewriting the measure specs before the normal
 * measuring runs. setBound stores the caps and asks for a new layout, and onMeasure applies them
 * on each pass.
 */
package com.allara.teamwork.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose measured width and height never exceed the bounds given to setBound. A
 * bound of 0 or less means no limit on that side.
 */
public class BoundedLinearLayout extends LinearLayout {

    private int boundedWidth;
    private int boundedHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * requestLayout makes the new bound take effect on the next measure pass; without it the old
     * size stays until something else triggers a layout.
     */
    public void setBound(int width, int height) {
        this.boundedWidth = width;
        this.boundedHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The cap replaces the spec when it is tighter or when the parent gave size 0; UNSPECIFIED
        // becomes AT_MOST so the cap acts as a ceiling, while EXACTLY and AT_MOST keep their mode.
        // Example: bound 300 with parent AT_MOST 500 gives AT_MOST 300; parent EXACTLY 200 is left
        // alone.
        if (boundedWidth > 0 && (width == 0 || boundedWidth < width)) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth,
                    MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                            ? MeasureSpec.AT_MOST : MeasureSpec.getMode(widthMeasureSpec));
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (boundedHeight > 0 && (height == 0 || boundedHeight < height)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight,
                    MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                            ? MeasureSpec.AT_MOST : MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

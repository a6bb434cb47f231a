/*
 * Scales the image so it covers the whole view and pins it to the top-left corner, recomputing the
 * image matrix whenever the view's frame is set.
 */
package com.allara.teamwork.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that scales its image to fill the width and keeps the top edge, cropping the
 * bottom.
 */
public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable drawable = getDrawable();
        // Drawables without an intrinsic size keep the previous matrix.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float viewWidth = r - l;
            float viewHeight = b - t;
            // The larger ratio makes the image cover both sides, and with no translation the
            // overflow is cut at the bottom or the right. Example: a 540-pixel square in a 1080 by
            // 600 view scales by 2 and loses its lower 480 pixels; in a 100 by 400 view it scales
            // by 4 and loses its right side.
            float scale = Math.max(viewWidth / drawable.getIntrinsicWidth(),
                    viewHeight / drawable.getIntrinsicHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }
}

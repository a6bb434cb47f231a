package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A {@link android.support.v7.widget.RecyclerView.ItemDecoration} that can be used as a divider
 * between items of a {@link android.support.v7.widget.LinearLayoutManager}.
 * It supports both {@link #HORIZONTAL} and {@link #VERTICAL} orientations.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Reads the theme's android:listDivider drawable.
     */
    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };

    public static final int HORIZONTAL = 0;

    public static final int VERTICAL   = 1;

    private Drawable divider;

    private int orientation;

    /**
     * DividerDecoration class constructor
     *
     * @param context     The {@link android.content.Context} from which this class should take the {@link android.graphics.drawable.Drawable} from
     * @param orientation The {@link #orientation} of this {@link android.support.v7.widget.RecyclerView.ItemDecoration}
     */
    public DividerDecoration(Context context, int orientation) {
        TypedArray attributes = context.obtainStyledAttributes(ATTRS);
        this.divider = attributes.getDrawable(0);
        // The TypedArray must be recycled once read; the drawable taken from it is kept.
        attributes.recycle();
        setOrientation(orientation);
    }

    /**
     * Sets the {@link #orientation} of this {@link android.support.v7.widget.RecyclerView.ItemDecoration}
     *
     * @param orientation Either {@link #HORIZONTAL} or {@link #VERTICAL}
     */
    public void setOrientation(int orientation) {
        // The constructor also goes through this check, so an invalid orientation fails at
        // construction.
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    /**
     * @see RecyclerView.ItemDecoration#onDraw(Canvas, RecyclerView)
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Adds the {@link #divider} on the {@link #VERTICAL} orientation
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        // The divider spans the parent's width inside its horizontal padding.
        final int left  = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Only attached children are visited, so only laid-out rows get a divider.
        for (int i = 0; i < childCount; i++) {
            final View             child  = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Example: a child bottom of 200, a bottom margin of 8 and an intrinsic height of 2
            // give bounds from 208 to 210.
            final int              top    = child.getBottom() + params.bottomMargin;
            final int              bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Adds the {@link #divider} on the {@link #HORIZONTAL} orientation
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top    = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View             child  = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each divider starts just after the child's right margin.
            final int              left   = child.getRight() + params.rightMargin;
            final int              right  = left + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * @see RecyclerView.ItemDecoration#getItemOffsets(Rect, int, RecyclerView)
     */
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // Every item, including the last, reserves room for one divider: below it when vertical,
        // to its right when horizontal.
        if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}

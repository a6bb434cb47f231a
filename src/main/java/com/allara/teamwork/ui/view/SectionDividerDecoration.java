/*
 * Marks section ends in a RecyclerView: getItemOffsets reserves a gap after each listed row, and
 * onDraw paints the divider drawable into those gaps before the rows are drawn. Both look up the
 * row's adapter position in the shared positions list each time.
 */
package com.allara.teamwork.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

/**
 * Leaves a gap of the given size after each row whose adapter position is in the positions list
 * (the last row of each section), and fills it with the divider drawable when one is given. The
 * list is read on every layout, so callers may change it in place.
 */
public class SectionDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Any orientation other than VERTICAL is handled as horizontal, with the gap on the row's
     * right.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int orientation;
    private int size;
    private Drawable divider;
    private ArrayList<Integer> positions;

    /**
     * Without a drawable, only the gaps are left, and onDraw returns at once.
     */
    public SectionDividerDecoration(Context context, int orientation, int size, ArrayList<Integer> positions) {
        this.orientation = orientation;
        this.size = size;
        this.positions = positions;
    }

    public SectionDividerDecoration(Context context, int orientation, int size, int dividerRes, ArrayList<Integer> positions) {
        this(context, orientation, size, positions);
        this.divider = ContextCompat.getDrawable(context, dividerRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views being removed have no adapter position and get no gap; a null list gives no gaps
        // at all. contains is a linear scan, once per row on each layout.
        if (position != RecyclerView.NO_POSITION && positions != null && positions.contains(position)) {
            if (orientation == VERTICAL) {
                // VERTICAL lists put the gap under the row: with size 16, a listed row gets 16
                // pixels of space below it.
                outRect.set(0, 0, 0, size);
            } else {
                outRect.set(0, 0, size, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null || positions == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !positions.contains(position)) {
                continue;
            }
            if (orientation == VERTICAL) {
                // The divider spans the list's width inside its padding and fills the size pixels
                // just below the row, the same strip that getItemOffsets reserved.
                divider.setBounds(parent.getPaddingLeft(), child.getBottom(),
                        parent.getWidth() - parent.getPaddingRight(), child.getBottom() + size);
            } else {
                divider.setBounds(child.getRight(), parent.getPaddingTop(),
                        child.getRight() + size, parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }
}

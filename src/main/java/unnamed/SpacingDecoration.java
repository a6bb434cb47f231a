/*
 * Gives each item a left and bottom offset equal to spacing and leaves the top and right offsets
 * untouched.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int gutter;

    public SpacingDecoration(int spacing, int gutter) {
        this.spacing = spacing;
        this.gutter = gutter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.bottom = spacing;
    }
}

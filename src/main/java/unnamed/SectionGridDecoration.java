/*
 * Sets item offsets for a grid with header rows at the positions registered through
 * addHeaderPosition. Headers get bottom spacing, plus top spacing at position 0; other items get
 * left and right offsets by their column, counted from the nearest header at or before them.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

public class SectionGridDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private ArrayList<Integer> headerPositions;

    public SectionGridDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.headerPositions = new ArrayList<>();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        if (isHeaderPosition(position)) {

            Logger.debug("ItemDeco", "Header Position: " + position);
            if (position == 0) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }
        else {
            // Example: headers [0, 5] and spanCount 3 put position 7 at true position 1, column 1,
            // a middle column with half spacing on both sides.
            int previousHeader = findHeaderBefore(position);
            int truePosition = position - previousHeader - 1;
            int column = truePosition % spanCount;

            // Both branches set the same left and right values; includeEdge only decides whether
            // bottom spacing and the debug log are added.
            if (includeEdge) {
                if (column == 0) {
                outRect.left = spacing;
                outRect.right = spacing / 2;
                }
                else if (column == spanCount - 1) {
                    outRect.left = spacing / 2;
                    outRect.right = spacing;
                }
                else {
                    outRect.left = spacing / 2;
                    outRect.right = spacing / 2;
                }
                Logger.debug("ItemDeco", "H: " + headerPositions.size() + " P: " + position + " TP: " + truePosition + " C: " + column + " L: " + outRect.left + " R: " + outRect.right);
                outRect.bottom = spacing;
            }
            else {
                if (column == 0) {
                    outRect.left = spacing;
                    outRect.right = spacing / 2;
                }
                else if (column == spanCount - 1) {
                    outRect.left = spacing / 2;
                    outRect.right = spacing;
                }
                else {
                    outRect.left = spacing / 2;
                    outRect.right = spacing / 2;
                }
            }
        }
    }

    /**
     * Positions must be added in ascending order for findHeaderBefore; duplicates are kept.
     */
    public void addHeaderPosition(int position) {
        headerPositions.add(position);
    }

    public boolean isHeaderPosition(int position) {
        return headerPositions.contains(position);
    }

    /**
     * Stops at the first header past the position, so it relies on ascending order; returns 0 when
     * no header precedes.
     */
    public int findHeaderBefore(int position) {
        int previous = 0;
        for (Integer i : headerPositions) {
            if (i > position) break;
            previous = i;
        }
        return previous;
    }
}

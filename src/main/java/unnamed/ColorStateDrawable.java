/*
 * StateListDrawable that tints itself with a multiply color filter chosen from the current view
 * state. It falls back to the default color when no mapped state is active.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import java.util.HashMap;

public class ColorStateDrawable extends StateListDrawable {

    private HashMap<Integer, Integer> colorByState;
    private int defaultColor;

    public ColorStateDrawable(Drawable drawable, int colorInt) {
        this.defaultColor = colorInt;
        this.colorByState = new HashMap<>();
        addState(StateSet.WILD_CARD, drawable);
    }

    public void addStateColor(int state, Drawable drawable, int colorInt) {
        addState(new int[]{state}, drawable);
        colorByState.put(state, colorInt);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        Integer mappedColor = null;
        // When several active states have colors, the one that comes last in stateSet wins. With
        // states A then B, both mapped, the tint is B's color.
        for (int i=0; i < stateSet.length; i++) {
            int state = stateSet[i];
            Integer currentColor = colorByState.get(state);
            if (currentColor != null) {
                mappedColor = currentColor;
            }
        }

        if (mappedColor != null) {
            super.setColorFilter(mappedColor, PorterDuff.Mode.MULTIPLY);
        } else {
            super.setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
        }

        return super.onStateChange(stateSet);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}

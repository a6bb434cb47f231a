package com.allara.teamwork.ui.multimedia;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer {

    /**
     * Pages never shrink below 85%. Alpha then runs from 1 at full size down to 1 - ALPHA_FACTOR =
     * 0.5 at MIN_SCALE.
     */
    private static final float MIN_SCALE = 0.85f;
    private static final float ALPHA_FACTOR = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Example: position 0.1 on a 1000x1000 page gives scale 0.9, margins 50 and 50, and
            // translation 50 - 25 = 25.
            float verticalMargin = pageHeight * (1 - scaleFactor) / 2;
            float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;
            // Pages on the left shift right and pages on the right shift left, pulling shrunken
            // neighbours toward the centre.
            if (position < 0) {
                view.setTranslationX(horizontalMargin - verticalMargin / 2);
            } else {
                view.setTranslationX(-horizontalMargin + verticalMargin / 2);
            }

            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            view.setAlpha((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * ALPHA_FACTOR + (1 - ALPHA_FACTOR));

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}

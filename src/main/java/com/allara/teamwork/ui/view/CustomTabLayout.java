/*
 * Gives each custom tab view in fixed mode a minimum width equal to the available width divided by
 * the count set through setTabCount, just before the tab layout measures itself.
 */
package com.allara.teamwork.ui.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

/**
 * A TabLayout told how many tabs it will hold, so that in fixed mode each tab takes an equal share
 * of the width.
 */
public class CustomTabLayout extends TabLayout {

    private int tabCount;

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Nothing changes until a positive count is set, and scrollable mode is left as it is. The
        // share uses the declared count, not getTabCount: 1080 pixels with a count of 4 gives each
        // tab 270, whatever number of tabs is present.
        if (tabCount > 0 && getTabMode() == MODE_FIXED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMinimumWidth(0);
            for (int i = 0; i < getTabCount(); i++) {
                Tab tab = getTabAt(i);
                // Tabs without a custom view keep their own minimum width.
                if (tab != null && tab.getCustomView() != null) {
                    tab.getCustomView().setMinimumWidth(width / tabCount);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

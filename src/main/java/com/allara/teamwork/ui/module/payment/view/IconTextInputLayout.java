/*
 * Widens the area where a TextInputLayout draws its floating hint once it has collapsed above the
 * field. At construction it uses reflection to reach the layout's private text helper, that
 * helper's collapsed-bounds Rect and its no-argument recalculate method. After every layout pass
 * it moves the Rect's right edge to the EditText's right edge plus its right padding, then asks
 * the helper to recompute. If any reflective lookup fails, all three references are cleared and
 * the adjustment is skipped.
 */
package com.allara.teamwork.ui.module.payment.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.VisibleForTesting;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 带图标的[{@link android.support.design.widget.TextInputLayout}] <br/>
 * 每次布局后通过反射修改内部折叠提示文本的右边界，并触发其重新计算
 */
public class IconTextInputLayout extends TextInputLayout {
    private static final String COLLAPSING_HELPER_FIELD = "mCollapsingTextHelper";
    private static final String COLLAPSED_BOUNDS_FIELD = "mCollapsedBounds";
    private static final String RECALCULATE_METHOD = "recalculate";

    /**
     * Set by initReflection; null means reflection failed, and adjustCollapsedBounds then does
     * nothing.
     */
    @VisibleForTesting Object collapsingTextHelper;
    /**
     * This is the same Rect object the helper holds, so writing to it changes the helper's bounds
     * directly.
     */
    @VisibleForTesting Rect collapsedBounds; // 文本靠左上角的范围边界
    @VisibleForTesting Method recalculateMethod; // 重新计算文本位置的函数

    public IconTextInputLayout(Context context){
        this(context, null);
    }

    public IconTextInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must follow super so that the private helper field is already populated when it is read.
        initReflection();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after the superclass layout so that this right edge is applied again on every pass.
        adjustCollapsedBounds();
    }

    @VisibleForTesting
    void initReflection() {
        try {
            // 使mCollapsingTextHelper可操作
            Field helperField = TextInputLayout.class.getDeclaredField(COLLAPSING_HELPER_FIELD);
            helperField.setAccessible(true);
            collapsingTextHelper = helperField.get(this);  // 取得TextInputLayout中的mCollapsingTextHelper

            // 使collapsing:mCollapsedBounds 区域可操作
            Field boundsField = collapsingTextHelper.getClass().getDeclaredField(COLLAPSED_BOUNDS_FIELD);
            boundsField.setAccessible(true);
            collapsedBounds = (Rect) boundsField.get(collapsingTextHelper);   // 拿到这个文本【左上角】显示范围属性

            // 拿到重新计算的方法
            recalculateMethod = collapsingTextHelper.getClass().getDeclaredMethod(RECALCULATE_METHOD);
        } catch (Exception e) {
            // All three are cleared together because adjustCollapsedBounds checks only the helper
            // before using the other two.
            collapsingTextHelper = null;
            collapsedBounds = null;
            recalculateMethod = null;
            e.printStackTrace();
        }
    }

    /**
     * 将 [IconTextInputLayout#collapsedBounds.right] 调整到输入框的右边缘并触发重新计算
     */
    private void adjustCollapsedBounds() {
        if (collapsingTextHelper != null && getEditText() != null) {
            try {
                // 调整collapsedBounds.right(调整的是右标尺)
                collapsedBounds.right = getEditText().getRight() + getEditText().getPaddingRight();
                // 触发TextInputLayout内部的重新计算
                recalculateMethod.invoke(collapsingTextHelper);
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }


}

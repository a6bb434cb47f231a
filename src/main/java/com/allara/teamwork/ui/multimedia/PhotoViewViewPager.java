/*
 * Wraps both touch entry points in the same catch, so a failing event is simply not handled.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that holds zoomable PhotoView pages. A page zoomed by two fingers can make the
 * pager's touch handling throw IllegalArgumentException (pointer index out of range); such an
 * event is dropped instead of crashing.
 */
public class PhotoViewViewPager extends ViewPager {

    public PhotoViewViewPager(Context context) {
        super(context);
    }

    public PhotoViewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Not intercepting lets the events keep going to the page view instead of the pager.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The event is reported as unhandled.
            return false;
        }
    }
}

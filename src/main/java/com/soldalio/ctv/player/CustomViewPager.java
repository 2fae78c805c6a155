/*
 * A ViewPager whose swiping stays off until setPagingEnabled(true); while off, touches are neither
 * intercepted nor handled, so they go to the child views.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled;

    public CustomViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        this.pagingEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {    
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;     
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }
    
    /**
     * Applies from the next touch event; pages can still change from code while swiping is off.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

}

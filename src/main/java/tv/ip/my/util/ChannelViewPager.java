/*
 * Adds a switch for swiping to ViewPager: while pagingEnabled is false both touch hooks return
 * false, so the pager neither intercepts nor handles swipes.
 */
package tv.ip.my.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The channel screen's tab pager; swiping between pages can be turned off (full-screen chat,
 * hidden toolbar).
 */
public class ChannelViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public ChannelViewPager(Context context) {
        super(context);
    }

    public ChannelViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets child views keep the whole gesture instead of the pager taking over
        // a horizontal drag.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}

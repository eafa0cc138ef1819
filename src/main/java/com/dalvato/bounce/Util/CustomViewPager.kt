/*
 * Extends ViewPager with one flag; when it is cleared, both touch handlers report the event
 * unhandled, so no swipe can start.
 */
package com.dalvato.bounce.Util

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be turned off with setPagingEnabled(false); pages then change only
 * through setCurrentItem.
 */
class CustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    /**
     * Starts true, so the pager swipes like a plain ViewPager until setPagingEnabled(false) is
     * called.
     */
    private var pagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // With paging off, && short-circuits: super never sees the event and false is returned.
        return pagingEnabled && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false here keeps the pager from taking touch streams away from its child
        // pages.
        return pagingEnabled && super.onInterceptTouchEvent(ev)
    }
}

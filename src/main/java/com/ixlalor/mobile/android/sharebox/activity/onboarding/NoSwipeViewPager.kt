/*
 * A ViewPager that ignores swipes and key navigation, so pages change only when code sets
 * currentItem directly.
 */
package com.ixlalor.mobile.android.sharebox.activity.onboarding

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent

class NoSwipeViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    /**
     * Returns performClick's result, which is always false, so touches are never consumed and
     * never scroll pages.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = performClick()

    override fun executeKeyEvent(event: KeyEvent): Boolean = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = false

    @SuppressLint("ClickableViewAccessibility")
    override fun performClick() = false

}

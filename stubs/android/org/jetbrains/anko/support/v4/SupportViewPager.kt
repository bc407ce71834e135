// Stand-in for Anko (not served by Maven Central): only the members this app calls.
package org.jetbrains.anko.support.v4

import android.support.v4.view.ViewPager

/** Page-change callbacks registered through [onPageChangeListener]. */
class PageChangeListener : ViewPager.SimpleOnPageChangeListener() {
    private var selected: ((Int) -> Unit)? = null

    fun onPageSelected(listener: (position: Int) -> Unit) {
        selected = listener
    }

    override fun onPageSelected(position: Int) {
        selected?.invoke(position)
    }
}

fun ViewPager.onPageChangeListener(init: PageChangeListener.() -> Unit) =
        addOnPageChangeListener(PageChangeListener().apply(init))

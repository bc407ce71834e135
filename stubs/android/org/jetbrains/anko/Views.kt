// Stand-in for Anko (not served by Maven Central): only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

@Suppress("UNCHECKED_CAST")
fun <T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

/** [value] density-independent pixels in whole pixels of this display. */
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

fun TextView.setTextResource(resId: Int) = setText(resId)

/** ImageView's own member of this name is what callers reach; this forwards to it. */
fun ImageView.setImageResource(resId: Int) = setImageResource(resId)

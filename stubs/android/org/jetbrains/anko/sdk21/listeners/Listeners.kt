// Stand-in for Anko (not served by Maven Central): only the members this app calls.
package org.jetbrains.anko.sdk21.listeners

import android.view.View

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener(l)

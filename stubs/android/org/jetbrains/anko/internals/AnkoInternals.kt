// Stand-in for Anko (not served by Maven Central): only the members this app calls.
package org.jetbrains.anko.internals

import android.content.Context
import android.content.Intent
import org.jetbrains.anko.bundleOf

object AnkoInternals {
    /** An explicit intent for [clazz] carrying [params] as extras. */
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent =
            Intent(ctx, clazz).apply { if (params.isNotEmpty()) putExtras(bundleOf(*params)) }
}

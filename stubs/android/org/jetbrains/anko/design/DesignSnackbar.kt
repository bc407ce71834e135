// Stand-in for Anko (not served by Maven Central): only the members this app calls.
package org.jetbrains.anko.design

import android.support.design.widget.Snackbar
import android.view.View

fun View.snackbar(message: Int): Snackbar = Snackbar.make(this, message, Snackbar.LENGTH_SHORT).apply { show() }

fun View.snackbar(message: CharSequence): Snackbar = Snackbar.make(this, message, Snackbar.LENGTH_SHORT).apply { show() }

fun View.longSnackbar(message: Int): Snackbar = Snackbar.make(this, message, Snackbar.LENGTH_LONG).apply { show() }

fun View.longSnackbar(message: CharSequence): Snackbar = Snackbar.make(this, message, Snackbar.LENGTH_LONG).apply { show() }

fun View.longSnackbar(message: Int, actionText: Int, action: (View) -> Unit): Snackbar =
        Snackbar.make(this, message, Snackbar.LENGTH_LONG).setAction(actionText, action).apply { show() }

fun View.longSnackbar(message: CharSequence, actionText: CharSequence, action: (View) -> Unit): Snackbar =
        Snackbar.make(this, message, Snackbar.LENGTH_LONG).setAction(actionText, action).apply { show() }

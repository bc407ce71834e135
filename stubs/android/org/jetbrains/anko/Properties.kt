// Stand-in for Anko (not served by Maven Central): only the members this app calls.
package org.jetbrains.anko

import android.widget.TextView

/** Write-only: sets the text from a string resource; a shown text has no resource id to read back. */
var TextView.textResource: Int
    get() = throw UnsupportedOperationException("TextView.textResource cannot be read")
    set(value) = setText(value)

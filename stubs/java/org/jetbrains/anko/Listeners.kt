// Stand-in for anko's View.onClick extension (org.jetbrains.anko, not served): a small replacement
// that sets a plain click listener calling the lambda with the clicked view.
package org.jetbrains.anko

import android.view.View

fun View.onClick(l: (v: View?) -> Unit) {
    setOnClickListener { v -> l(v) }
}

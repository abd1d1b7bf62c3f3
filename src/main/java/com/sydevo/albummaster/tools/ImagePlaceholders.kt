/*
 * Toggles a view between shown and gone, and gone also gives up the view's layout space, unlike
 * invisible.
 */
package com.sydevo.albummaster.tools

import android.view.View

/** Shows a view where there is something to show, hides it where there is nothing. */
object ImagePlaceholders {
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    fun hide(view: View) {
        view.visibility = View.GONE
    }
}

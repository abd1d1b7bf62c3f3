/*
 * Inflates the popup view once; showing adds it to a parent and hiding removes it, so isShowing is
 * simply whether it has a parent.
 */
package com.sydevo.albummaster.pop

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** A popup laid over a screen's container; its layout's root covers the container and takes the touches. */
open class BasePop(context: Context, layoutId: Int) {
    protected val view: View = LayoutInflater.from(context).inflate(layoutId, null)

    val isShowing: Boolean
        get() = view.parent != null

    fun show(parent: ViewGroup) {
        // A view can have only one parent, so it is removed first; showing again moves it to the
        // new parent.
        dismiss()
        parent.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun dismiss() {
        (view.parent as? ViewGroup)?.removeView(view)
    }
}

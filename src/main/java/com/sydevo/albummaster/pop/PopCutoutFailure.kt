/*
 * Popup with a single button whose caption the caller sets on each show; tapping it only removes
 * the popup.
 */
package com.sydevo.albummaster.pop

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import com.sydevo.albummaster.R

/** Says that no face was found; its button closes it so another photo can be taken or picked. */
class PopCutoutFailure(activity: Activity) : BasePop(activity, R.layout.pop_cutout_failure) {
    private val button = view.findViewById<TextView>(R.id.tv_failure_btn).apply { setOnClickListener { dismiss() } }

    fun show(parent: ViewGroup, buttonText: String) {
        button.text = buttonText
        show(parent)
    }
}

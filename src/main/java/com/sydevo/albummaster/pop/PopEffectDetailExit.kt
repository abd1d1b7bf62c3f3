/*
 * Confirmation popup: confirm closes it and calls the activity's onExit, and cancel only closes
 * it.
 */
package com.sydevo.albummaster.pop

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sydevo.albummaster.R
import com.sydevo.albummaster.bean.BeanEffectPageItem

/** Asks before leaving an effect's detail screen. */
class PopEffectDetailExit(activity: Activity) : BasePop(activity, R.layout.pop_effect_detail_exit) {
    interface ExitListener {
        fun onExit()
    }

    init {
        // The cast happens at tap time, so an activity without ExitListener fails only when
        // confirm is pressed.
        view.findViewById<View>(R.id.tv_exit_confirm).setOnClickListener {
            dismiss()
            (activity as ExitListener).onExit()
        }
        view.findViewById<View>(R.id.tv_exit_cancel).setOnClickListener { dismiss() }
    }

    fun show(parent: ViewGroup, item: BeanEffectPageItem) {
        // The title is the resource string with the item's title on a second line.
        view.findViewById<TextView>(R.id.tv_exit_title).text = view.context.getString(R.string.effect_exit_title) + "\n" + item.title
        show(parent)
    }
}

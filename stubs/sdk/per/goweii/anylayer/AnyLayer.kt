// Small working replacement for the AnyLayer dialog library (not served by any registry): a dialog
// laid over the activity's window, with the members this app calls.
package per.goweii.anylayer

import android.app.Activity
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

object AnyLayer {
    fun dialog(activity: Activity) = DialogLayer(activity)
}

abstract class Layer {
    interface OnClickListener {
        fun onClick(layer: Layer, v: View)
    }

    abstract fun show(): Layer

    abstract fun dismiss()
}

class DialogLayer(private val activity: Activity) : Layer() {
    private val overlay = FrameLayout(activity)
    private var content: View? = null
    private var gravity = Gravity.CENTER
    private var cancelableOnTouchOutside = true
    private var cancelableOnClickKeyBack = true
    private val clicks = mutableListOf<Pair<Int, OnClickListener?>>()

    fun contentView(@LayoutRes layoutId: Int) = apply {
        content = LayoutInflater.from(activity).inflate(layoutId, overlay, false)
    }

    fun backgroundColorRes(@ColorRes colorId: Int) = apply {
        overlay.setBackgroundColor(ContextCompat.getColor(activity, colorId))
    }

    fun gravity(gravity: Int) = apply { this.gravity = gravity }

    fun cancelableOnTouchOutside(cancelable: Boolean) = apply { cancelableOnTouchOutside = cancelable }

    fun cancelableOnClickKeyBack(cancelable: Boolean) = apply { cancelableOnClickKeyBack = cancelable }

    /** Taps on these views close the dialog. */
    fun onClickToDismiss(vararg viewIds: Int) = apply { viewIds.forEach { clicks.add(it to null) } }

    fun onClick(listener: OnClickListener, vararg viewIds: Int) = apply { viewIds.forEach { clicks.add(it to listener) } }

    override fun show() = apply {
        val view = content ?: return@apply
        view.isClickable = true
        overlay.addView(view, FrameLayout.LayoutParams(view.layoutParams.width, view.layoutParams.height, gravity))
        clicks.forEach { (id, listener) ->
            view.findViewById<View>(id)?.setOnClickListener { listener?.onClick(this, it) ?: dismiss() }
        }
        overlay.setOnClickListener { if (cancelableOnTouchOutside) dismiss() }
        overlay.isFocusableInTouchMode = true
        overlay.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && cancelableOnClickKeyBack) dismiss()
            keyCode == KeyEvent.KEYCODE_BACK
        }
        (activity.window.decorView as ViewGroup).addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay.requestFocus()
    }

    /**
     * Removes the overlay at once, while the library runs its exit animation before removing the
     * layer.
     */
    override fun dismiss() {
        (overlay.parent as? ViewGroup)?.removeView(overlay)
    }
}

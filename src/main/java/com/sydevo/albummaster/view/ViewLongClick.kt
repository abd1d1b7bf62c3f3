/*
 * Keeps the normal View touch handling and adds a callback when a gesture ends, whether the finger
 * lifts or the gesture is cancelled.
 */
package com.sydevo.albummaster.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** A view that also reports when the finger lifts, so a long press can end with it. */
class ViewLongClick @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    interface OnTouchUpListener {
        fun onTouchUp()
    }

    private var touchUpListener: OnTouchUpListener? = null

    fun setTouchUpListener(listener: OnTouchUpListener?) {
        touchUpListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The platform result is returned unchanged; if it is false for ACTION_DOWN the view gets
        // no later events of that gesture, so the callback needs the view to be clickable or
        // long-clickable.
        val handled = super.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            touchUpListener?.onTouchUp()
        }
        return handled
    }
}

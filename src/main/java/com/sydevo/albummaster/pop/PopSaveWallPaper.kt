/*
 * Waits for a wallpaper set to end: showAt registers a receiver and a 10 s fallback, and whichever
 * comes first runs setOver.
 */
package com.sydevo.albummaster.pop

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import com.sydevo.albummaster.R
import com.sydevo.albummaster.event.EventMessage
import org.greenrobot.eventbus.EventBus

/**
 * Shown while the wallpaper is being set. When the system reports the new wallpaper, or at the
 * latest after 10 s, the set is over: it closes and posts an EventMessage.
 */
class PopSaveWallPaper(private val activity: Activity) : BasePop(activity, R.layout.pop_save_wallpaper) {
    private val setOver: Runnable = Runnable {
        // The isShowing guard makes setOver act only once: after dismiss the view has no parent,
        // so a late second run does nothing and the receiver is not unregistered twice.
        if (isShowing) {
            activity.unregisterReceiver(receiver)
            dismiss()
            EventBus.getDefault().post(EventMessage())
        }
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Cancels the pending fallback before finishing.
            view.removeCallbacks(setOver)
            setOver.run()
        }
    }

    fun showAt(anchor: View) {
        show(anchor.rootView as ViewGroup)
        activity.registerReceiver(receiver, IntentFilter(Intent.ACTION_WALLPAPER_CHANGED))
        view.postDelayed(setOver, 10_000)
    }
}

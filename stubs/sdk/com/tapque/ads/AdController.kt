// Stand-in for the ad SDK's controller (not served by any registry). It never has a rewarded
// video to show, unless a test's own call to setRewardVideoFill gives it one.
package com.tapque.ads

import android.app.Activity

class AdController private constructor() {
    interface MediationListener {
        fun onInitSucceed()

        fun onFailed(error: String)
    }

    interface VideoAdListener {
        fun omComplete()

        fun onClose()

        fun onOpen()
    }

    private var initialized = false
    private var rewardVideoFill = false

    fun init(activity: Activity?, debug: Boolean, listener: MediationListener) {
        initialized = true
        listener.onInitSucceed()
    }

    fun hasInitAds() = initialized

    fun hasRewardVideo(activity: Activity?) = rewardVideoFill

    /** For tests only: whether a rewarded video is there to show. */
    fun setRewardVideoFill(fill: Boolean) {
        rewardVideoFill = fill
    }

    /** Plays the filled video at once: it opens, completes and closes, and the fill is used up. */
    fun showRewardVideo(activity: Activity?, listener: VideoAdListener) {
        if (!rewardVideoFill) return
        rewardVideoFill = false
        listener.onOpen()
        listener.omComplete()
        listener.onClose()
    }

    companion object {
        private val instance = AdController()

        fun instance() = instance
    }
}

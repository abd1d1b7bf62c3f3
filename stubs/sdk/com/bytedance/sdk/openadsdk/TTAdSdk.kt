// Stand-in for the native ad SDK (not served by any registry): there are no ads, so asking for
// the SDK's permissions does nothing.
package com.bytedance.sdk.openadsdk

import android.content.Context

object TTAdSdk {
    class TTAdManager {
        fun requestPermissionIfNecessary(context: Context) {}
    }

    private val adManager = TTAdManager()

    fun getAdManager() = adManager
}

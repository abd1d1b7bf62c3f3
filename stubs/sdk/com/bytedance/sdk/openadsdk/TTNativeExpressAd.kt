// Stand-in for the native ad SDK's express ad (not served by any registry); nothing creates one.
package com.bytedance.sdk.openadsdk

import android.view.View

interface TTNativeExpressAd {
    val expressAdView: View

    fun render()

    fun destroy()
}

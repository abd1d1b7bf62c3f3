/*
 * Reads the device's Android ID from secure settings and never returns null.
 */
package com.sydevo.albummaster.util

import android.content.Context
import android.provider.Settings

object DeviceUtil {
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}

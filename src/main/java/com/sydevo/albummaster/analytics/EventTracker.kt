/*
 * Logs events only while enabled, which AlbumApp sets from the saved consent, and gives out one id
 * per install from the preferences.
 */
package com.sydevo.albummaster.analytics

import android.content.Context
import com.sydevo.albummaster.util.LogUtil
import com.sydevo.albummaster.util.SharedPreferenceUtil
import java.util.UUID

/**
 * Records page and action events as key/value pairs in the log, only once the user has accepted
 * the protocol.
 */
object EventTracker {
    var enabled = false

    fun track(event: String, context: Context, vararg params: Any) {
        if (!enabled) return
        // params are read as key, value pairs: ("id", 3, "vip") gives "id=3, vip", and an odd last
        // key stands alone.
        val pairs = params.toList().chunked(2).joinToString { it.joinToString("=") }
        LogUtil.log(msg = "event $event [$pairs] from ${context.javaClass.simpleName}")
    }

    /** An id made once per install and kept in the preferences. */
    fun getDeviceId(context: Context): String? {
        val prefs = SharedPreferenceUtil.getInstance()
        return prefs.getString("device_id") ?: UUID.randomUUID().toString().also { prefs.putString("device_id", it) }
    }
}

/*
 * Reads and writes boolean switches through the shared preferences helper; each reads false until
 * a value is stored.
 */
package com.sydevo.albummaster.config

import com.sydevo.albummaster.util.SharedPreferenceUtil

/** Switches kept in the preferences: the accepted protocol and the ad switch. */
object RemoteConfig {
    /**
     * AlbumApp.reloadState reads this to decide whether tracking runs.
     */
    fun isProtocolAccepted() = SharedPreferenceUtil.getInstance().getBoolean("protocol_accepted", false)

    fun setProtocolAccepted(accepted: Boolean) = SharedPreferenceUtil.getInstance().putBoolean("protocol_accepted", accepted)

    fun isAdEnabled() = SharedPreferenceUtil.getInstance().getBoolean("ad_enabled", false)
}

/*
 * Wraps one private preferences file named album_master in a single shared instance; reads return
 * the given default, or null for strings.
 */
package com.sydevo.albummaster.util

import android.content.Context
import android.content.SharedPreferences
import com.sydevo.albummaster.AlbumApp

/**
 * The app's preferences. Writes are applied in the background; commit() waits until they are on
 * disk.
 */
class SharedPreferenceUtil private constructor() {
    /**
     * The preferences are fetched from the application context on every access, so this throws if
     * that context is not yet set.
     */
    private val prefs: SharedPreferences
        get() = AlbumApp.appContext()!!.getSharedPreferences("album_master", Context.MODE_PRIVATE)

    fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun commit() = prefs.edit().commit()

    companion object {
        private val instance = SharedPreferenceUtil()

        fun getInstance() = instance
    }
}

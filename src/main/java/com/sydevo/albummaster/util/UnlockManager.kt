/*
 * Stores each unlock as a boolean preference through SharedPreferenceUtil, and a name counts as
 * locked by default.
 */
package com.sydevo.albummaster.util

/** Remembers, by name, the VIP templates the user has unlocked. */
class UnlockManager private constructor() {
    /**
     * The key is the name with a prefix, so "city" becomes "unlocked_city", and templates that
     * share a name share the flag.
     */
    fun isUnlocked(name: String) = SharedPreferenceUtil.getInstance().getBoolean("unlocked_$name", false)

    fun setUnlocked(name: String, unlocked: Boolean) = SharedPreferenceUtil.getInstance().putBoolean("unlocked_$name", unlocked)

    companion object {
        private val instance = UnlockManager()

        fun getInstance() = instance
    }
}

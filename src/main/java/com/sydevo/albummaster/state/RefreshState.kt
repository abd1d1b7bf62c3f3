/*
 * A flag written from any thread; @Volatile makes each write visible to other threads.
 */
package com.sydevo.albummaster.state

/** Set when a new picture was saved, so lists that show saved work know to reload. */
object RefreshState {
    @Volatile
    private var needRefresh = false

    fun setNeedRefresh(need: Boolean) {
        needRefresh = need
    }
}

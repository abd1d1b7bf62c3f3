/*
 * Shared helpers for the Robolectric tests cover several needs. They poll the main looper until a
 * condition holds and start one stub server whose URL becomes the app's host setting. They also
 * clear FileProvider's static roots, fail a test on main-thread crashes, and detect draws made off
 * the main thread.
 */
package com.sydevo.albummaster

import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.sydevo.albummaster.net.ApiClient
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.util.concurrent.atomic.AtomicBoolean

/** Runs the main looper, and lets background work go on, until the condition holds. */
fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is checked after each idle, so one already true returns at once; past the
        // timeout the assertion fails the test.
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** The stub server, started once, with the app's host setting pointing at it. */
object TestServer {
    /**
     * lazy starts a single server on first access and sets the host property in the same step.
     */
    val server: StubServer by lazy { StubServer.start().also { System.setProperty(ApiClient.HOST_PROPERTY, it.url) } }
}

/** FileProvider keeps its roots in a static map, which would still hold an earlier test's folders. */
fun clearFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

/** Runs the block with an uncaught exception on the main thread failing the test, as it would end the app. */
fun failOnCrash(block: () -> Unit) {
    val main = Thread.currentThread()
    main.setUncaughtExceptionHandler { _, e -> throw e }
    // The handler is removed in finally, even when the block throws.
    try { block() } finally { main.uncaughtExceptionHandler = null }
}

/** Adds a view to the group that notes whether it was ever drawn off the main thread. */
fun ViewGroup.noteDrawnOffMain() = AtomicBoolean().also { off ->
    addView(object : View(context) {
        override fun draw(canvas: Canvas) {
            // Draws nothing. A thread without a looper gets null here, which also counts as off
            // main.
            if (Looper.myLooper() != Looper.getMainLooper()) off.set(true)
        }
    }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}

package com.sydevo.albummaster

import android.os.Looper
import androidx.core.content.FileProvider
import com.sydevo.albummaster.net.ApiClient
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Runs the main looper, and lets background work go on, until the condition holds. */
fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** The stub server, started once, with the app's host setting pointing at it. */
object TestServer {
    val server: StubServer by lazy { StubServer.start().also { System.setProperty(ApiClient.HOST_PROPERTY, it.url) } }
}

/** FileProvider keeps its roots in a static map, which would still hold an earlier test's folders. */
fun clearFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

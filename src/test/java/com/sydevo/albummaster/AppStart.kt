/*
 * Follows the chain of screens the app starts on its own, from the launcher intent onward, then
 * walks the last screen's view tree.
 */
package com.sydevo.albummaster

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * README's start command: runs the app from its launcher intent with the stub server up, lets the
 * splash pass and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        println("stub server: ${TestServer.server.url}")
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity? = null
        // Each screen is set up and given 3.5 s, which is enough for a three-second delay; the
        // loop stops when a screen starts nothing or starts an intent without a component.
        while (intent.component != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(screen, intent).setup().get()
            println("started ${screen.simpleName}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
            intent = shadowOf(activity).nextStartedActivity ?: break
        }
        // The launcher intent names a component, so the loop runs at least once and activity is
        // set.
        println("screen: ${activity!!.javaClass.simpleName}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // The walk is depth-first, and a view that is not shown, whether itself or through a
        // hidden ancestor, ends its whole branch; buttons print too, since they are TextViews.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}

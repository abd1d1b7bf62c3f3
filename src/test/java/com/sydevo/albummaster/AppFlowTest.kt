/*
 * Robolectric tests for the app's first screens: the splash delay, the consent prompt on the main
 * screen, the main screen's tabs and pager, and the web page screen. Each test drives activities,
 * advances the main looper's clock by hand, and reads from the shadows which screen was started
 * next.
 */
package com.sydevo.albummaster

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.sydevo.albummaster.activity.ActivityMain
import com.sydevo.albummaster.activity.ActivitySplash
import com.sydevo.albummaster.activity.WebActivity
import com.sydevo.albummaster.analytics.EventTracker
import com.sydevo.albummaster.config.RemoteConfig
import com.sydevo.albummaster.fragment.ChangBgFragment
import com.sydevo.albummaster.fragment.WallpaperFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun splashOpensMainOnceAfterThreeSeconds() {
        val controller = Robolectric.buildActivity(ActivitySplash::class.java).create().start()
        val splash = controller.get()
        controller.resume()
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(ActivityMain::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(splash).nextStartedActivity)

        val left = Robolectric.buildActivity(ActivitySplash::class.java).setup()
        // Leaving with back after one second and then destroying the splash must cancel the
        // pending launch, so nothing starts even after the three seconds pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        left.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(left.get().isFinishing)
        left.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(left.get()).nextStartedActivity)
    }

    @Test
    fun consentIsAskedOnceThenTabsShowAtOnce() {
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // Until consent is given, the agreement prompt shows, no tabs exist and event tracking is
        // off.
        shadowOf(Looper.getMainLooper()).idle()
        val agreement = main.findViewById<TextView>(R.id.tv_protocol_agreement)
        assertEquals(View.VISIBLE, agreement.visibility)
        assertEquals(0, main.findViewById<TabLayout>(R.id.tablayout).tabCount)
        assertFalse(EventTracker.enabled)

        // Both links open the web screen with the matching asset page in the "url" extra.
        agreement.performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("file:///android_asset/agreement.html", web.getStringExtra("url"))
        main.findViewById<View>(R.id.tv_protocol_privacy).performClick()
        assertEquals("file:///android_asset/privacy.html", shadowOf(main).nextStartedActivity.getStringExtra("url"))

        // Accepting removes the prompt from the hierarchy rather than hiding it. It also stores
        // protocol_accepted in the same album_master preferences that SharedPreferenceUtil uses,
        // turns tracking on and builds both tabs.
        main.findViewById<View>(R.id.tv_protocol_accept).performClick()
        assertNull(main.findViewById(R.id.tv_protocol_accept))
        assertTrue(RemoteConfig.isProtocolAccepted())
        assertTrue(EventTracker.enabled)
        assertEquals(2, main.findViewById<TabLayout>(R.id.tablayout).tabCount)
        assertTrue(app.getSharedPreferences("album_master", 0).getBoolean("protocol_accepted", false))

        // A new main screen reads the stored consent, so it shows no prompt and builds its tabs at
        // once.
        val next = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(next.findViewById(R.id.tv_protocol_accept))
        assertEquals(2, next.findViewById<TabLayout>(R.id.tablayout).tabCount)
    }

    @Test
    fun declineFinishes() {
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Declining closes the main screen and leaves consent unset.
        main.findViewById<View>(R.id.tv_protocol_decline).performClick()
        assertTrue(main.isFinishing)
        assertFalse(RemoteConfig.isProtocolAccepted())
    }

    @Test
    fun tabsCarryPinnedTitlesAndIconsAndSwitchPages() {
        // Consent is set first, so the main screen skips the prompt.
        RemoteConfig.setProtocolAccepted(true)
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = main.findViewById<TabLayout>(R.id.tablayout)
        val pager = main.findViewById<ViewPager>(R.id.viewpager2)
        // Titles and icons are read from each tab's custom view, and icon gives the resource the
        // drawable was created from.
        fun title(i: Int) = tabs.getTabAt(i)!!.customView!!.findViewById<TextView>(R.id.tv_app_tab_title).text.toString()
        fun icon(i: Int) = shadowOf(tabs.getTabAt(i)!!.customView!!.findViewById<ImageView>(R.id.iv_app_tab_icon).drawable).createdFromResId
        assertEquals(main.getString(0x7F0E0058), title(0))
        assertEquals(main.getString(0x7F0E005B), title(1))
        assertEquals(0x7F070178, icon(0))
        assertEquals(0x7F070187, icon(1))
        assertTrue(main.supportFragmentManager.fragments.any { it is ChangBgFragment })

        // Selecting tab 1 moves the pager and swaps both tab icons to their other state.
        tabs.getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pager.currentItem)
        assertEquals(0x7F070182, icon(0))
        assertEquals(0x7F070188, icon(1))
        assertTrue(main.supportFragmentManager.fragments.any { it is WallpaperFragment })

        // Setting the pager back selects tab 0 again and restores its first icon, so the link
        // between tabs and pager works both ways.
        pager.currentItem = 0
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, tabs.selectedTabPosition)
        assertEquals(0x7F070178, icon(0))
    }

    @Test
    fun webPageShowsTitleAndLoadsUrl() {
        // The intent built by start is taken from the application's started activities and
        // replayed, so the test also covers how start packs the url and the title.
        WebActivity.start(app, "file:///android_asset/privacy.html", "隐私政策")
        val intent = shadowOf(app).nextStartedActivity
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        // The title appears in the view with id iv_edit_save.
        assertEquals("隐私政策", web.findViewById<TextView>(R.id.iv_edit_save).text.toString())
        assertEquals("file:///android_asset/privacy.html", shadowOf(web.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
        web.findViewById<View>(R.id.iv_edit_back).performClick()
        assertTrue(web.isFinishing)

        // Without extras, the web view loads nothing.
        val empty = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java)).setup().get()
        assertNull(shadowOf(empty.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
        // The linked asset page must exist in assets.
        assertNotNull(app.assets.open("privacy.html"))
    }
}

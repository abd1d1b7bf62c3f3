/*
 * Robolectric tests drive the change-background flow from the home tab list into the template
 * detail pager, covering paging, likes, the before/after compare, and the make button for free and
 * VIP templates. Each test reaches the detail screen through detail(). It calls the app's own
 * launch helper, takes the started intent from the shadow application and builds the activity from
 * it. page() then waits for the fully visible pager item that the checks run against. State
 * crosses tests through singletons: the stub server started once in reset(), the ad controller's
 * video fill reset there, the default EventBus, LikeRepository and UnlockManager.
 */
package com.sydevo.albummaster

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.sydevo.albummaster.activity.ActivityChangBgDetail
import com.sydevo.albummaster.activity.ActivityMain
import com.sydevo.albummaster.activity.ActivityMediaSelect
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.config.RemoteConfig
import com.sydevo.albummaster.db.LikeRepository
import com.sydevo.albummaster.event.LikeChangedEvent
import com.sydevo.albummaster.fragment.ChangBgFragment
import com.sydevo.albummaster.util.FodderRepository
import com.sydevo.albummaster.util.UnlockManager
import com.tapque.ads.AdController
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class TemplateDetailTest {
    /**
     * Getters, not stored values, so every use reads the application and main looper of the test
     * now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Counts LikeChangedEvent posts. EventBus's default thread mode delivers on the posting
     * thread, so the atomic lets the test thread see increments made elsewhere.
     */
    class LikeCounter {
        val count = AtomicInteger()

        @Subscribe
        fun on(e: LikeChangedEvent) {
            count.incrementAndGet()
        }
    }

    @Before
    fun reset() {
        // Reading the property starts the stub server on first use and sets the host before any
        // activity is built. The fill is reset because AdController is one shared instance and a
        // test sets it to true.
        TestServer.server
        AdController.instance().setRewardVideoFill(false)
    }

    /**
     * The !! and the index fail the test at once when the list is missing or has no item i.
     */
    private fun bean(cat: String, i: Int) = FodderRepository.loadFodderList(app, "换背景", cat)!![i]

    private fun detail(b: BeanContent): ActivityChangBgDetail {
        // Going through the app's helper means the screen gets exactly the extras the app puts in.
        // The intent is then taken from the shadow application's queue.
        ActivityChangBgDetail.launch(app, b)
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(ActivityChangBgDetail::class.java, intent).setup().get().also { looper.idle() }
    }

    private fun ActivityChangBgDetail.page(): View {
        val rv = findViewById<RecyclerView>(R.id.recycle_detail)
        // The position is -1 until an item lies fully on screen, so this waits before asking for
        // that item's view.
        idleUntil { (rv.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() >= 0 }
        return rv.layoutManager!!.findViewByPosition((rv.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())!!
    }

    private fun View.icon() = shadowOf(findViewById<ImageView>(R.id.iv_collect).drawable).createdFromResId

    /**
     * Sends one event at (1, 1) stamped with the current uptime. How long a press lasts depends on
     * how far the looper clock moves between a DOWN and an UP.
     */
    private fun touch(v: View, action: Int) =
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1f, 1f, 0))

    @Test
    fun homeTabListsTemplatesByCategoryAndTapOpensDetail() {
        RemoteConfig.setProtocolAccepted(true)
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        looper.idle()
        val fragment = main.supportFragmentManager.fragments.first { it is ChangBgFragment }
        val tabs = fragment.requireView().findViewById<TabLayout>(R.id.tl_change_bg)
        val cats = FodderRepository.loadCategories(app, "换背景")!!
        assertEquals(cats.map { it.name }, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.rv_list)
        // childCount counts only laid-out children, so this waits until every item of the first
        // category is bound as a view.
        idleUntil { rv.childCount == cats[0].list.size }
        val item = rv.layoutManager!!.findViewByPosition(1)!!
        assertEquals(cats[0].list[1].name, item.findViewById<TextView>(R.id.tv_name).text.toString())
        // Taps position 1; the intent must name the detail activity and carry that same bean as
        // editBean.
        item.performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(ActivityChangBgDetail::class.java.name, open.component!!.className)
        assertEquals(cats[0].list[1], open.getParcelableExtra<BeanContent>("editBean"))
    }

    @Test
    fun detailStartsAtTappedItemAndHeaderFollowsSettledPage() {
        // Opened on index 1, the pager must start at position 1, not 0, with that item's name in
        // the header.
        val a = detail(bean("海边", 1))
        val header = a.findViewById<TextView>(R.id.iv_edit_save)
        val rv = a.findViewById<RecyclerView>(R.id.recycle_detail)
        a.page()
        assertEquals(1, (rv.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
        assertEquals("海边日落", header.text.toString())
        rv.smoothScrollToPosition(2)
        // Two seconds of looper time let the animated scroll finish. The header is checked only
        // once the scroll state is idle.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, rv.scrollState)
        assertEquals(2, (rv.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
        assertEquals("椰林小岛", header.text.toString())
    }

    @Test
    fun likeIsStoredShownOnNewScreenAndUnlikeRemovesIt() {
        val counter = LikeCounter()
        EventBus.getDefault().register(counter)
        // The finally block keeps a failed assertion from leaving the counter on the default bus,
        // where it would count later tests' events.
        try {
            val b = bean("城市", 1)
            val page = detail(b).page()
            assertEquals(View.GONE, page.findViewById<View>(R.id.iv_fg).visibility)
            // A view without a drawable counts as width 48, so this waits until each view holds a
            // drawable whose intrinsic width is not 48.
            for (id in listOf(R.id.iv_bg, R.id.iv_content)) idleUntil { page.findViewById<ImageView>(id).drawable?.intrinsicWidth ?: 48 != 48 }
            idleUntil { page.icon() == R.drawable.icon_ps1 }
            page.findViewById<View>(R.id.iv_collect).performClick()
            // Sleeping, unlike idling, lets other threads run for 300 ms but leaves queued
            // main-thread work unrun.
            Thread.sleep(300)
            // the icon is set on the main thread, so it waits for the main looper
            assertEquals(R.drawable.icon_ps1, page.icon())
            // One tap posts exactly one event, and the stored record keeps the bean's category
            // under its name.
            idleUntil { counter.count.get() == 1 }
            assertEquals(b.mCatName, LikeRepository.findByName(b.name)!!.catName)
            idleUntil { page.icon() == R.drawable.icon_ps_liked }

            // A new screen for the same bean must read the stored like. Tapping there deletes the
            // record, posts a second event and restores the icon.
            val again = detail(b).page()
            idleUntil { again.icon() == R.drawable.icon_ps_liked }
            again.findViewById<View>(R.id.iv_collect).performClick()
            idleUntil { counter.count.get() == 2 }
            assertNull(LikeRepository.findByName(b.name))
            idleUntil { again.icon() == R.drawable.icon_ps1 }
        } finally {
            EventBus.getDefault().unregister(counter)
        }
    }

    @Test
    fun compareHidesPersonForATapAndUntilTouchUpOnLongPress() {
        val a = detail(bean("海边", 0))
        // Looks the view up on the current page at each call, so checks see whichever item view
        // the pager now shows.
        fun person() = a.page().findViewById<View>(R.id.iv_content)
        val compare = a.page().findViewById<View>(R.id.v_effect_compare)
        val count = a.page().findViewById<TextView>(R.id.tv_msg).text.toString()
        // The usage line must be a fixed prefix, exactly six digits and a fixed suffix. The text
        // is kept to check later that the compare leaves it unchanged.
        assertTrue(count.matches(Regex("今日\\d{6}人使用")))
        assertEquals(View.VISIBLE, person().visibility)
        touch(compare, MotionEvent.ACTION_DOWN)
        touch(compare, MotionEvent.ACTION_UP)
        looper.idleFor(Duration.ofMillis(100))
        // Hidden 100 ms after the tap and shown again at 350 ms, so a tap's hide ends within that
        // span of looper time.
        assertEquals(View.GONE, person().visibility)
        looper.idleFor(Duration.ofMillis(250))
        assertEquals(View.VISIBLE, person().visibility)
        assertEquals(count, a.page().findViewById<TextView>(R.id.tv_msg).text.toString())

        val c = a.page().findViewById<View>(R.id.v_effect_compare)
        touch(c, MotionEvent.ACTION_DOWN)
        // Holding 100 ms past the long-press timeout hides the person through alpha 0, not
        // visibility. It stays hidden a second later while the finger is still down.
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        assertEquals(0f, person().alpha)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(0f, person().alpha)
        touch(c, MotionEvent.ACTION_UP)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(1f, person().alpha)
        assertEquals(View.VISIBLE, person().visibility)
    }

    @Test
    fun freeItemMakeOpensMediaSelectWithFaceScan() {
        // Item 0 is free, so the button opens media select directly. getBooleanExtra defaults to
        // false, so a missing needScanFace extra fails the check.
        detail(bean("海边", 0)).page().findViewById<View>(R.id.tv_make_up_identical).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ActivityMediaSelect::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("needScanFace", false))
        assertEquals("bgDetails", open.getStringExtra("startFrom"))
    }

    @Test
    fun vipItemAsksToWatchNoFillToastsAndFillUnlocks() {
        val b = bean("海边", 2)
        val a = detail(b)
        val page = a.page()
        // The unlock dialog is laid over the decor view, not the page, so its buttons are looked
        // up there. tv_to_see exists only while the dialog shows.
        val decor = a.window.decorView
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.iv_vip).visibility)
        for (close in listOf(R.id.bt_video_unlock_close, R.id.bt_video_unlock_cancle)) {
            page.findViewById<View>(R.id.tv_make_up_identical).performClick()
            assertNotNull(decor.findViewById(R.id.tv_to_see))
            decor.findViewById<View>(close).performClick()
            assertNull(decor.findViewById(R.id.tv_to_see))
        }
        // nextStartedActivity pops the oldest queued intent, so null means none of the clicks
        // started anything.
        assertNull(shadowOf(app).nextStartedActivity)

        page.findViewById<View>(R.id.tv_make_up_identical).performClick()
        // With no fill, tapping watch shows the not-ready toast, closes the dialog, leaves the
        // template locked and starts nothing.
        decor.findViewById<View>(R.id.tv_to_see).performClick()
        assertEquals("广告没有准备好", ShadowToast.getTextOfLatestToast())
        assertNull(decor.findViewById(R.id.tv_to_see))
        assertFalse(UnlockManager.getInstance().isUnlocked(b.name))
        assertNull(shadowOf(app).nextStartedActivity)

        // With a fill, the controller plays the video synchronously inside the click, so unlock,
        // toast and launch are checked without idling. That one show uses the fill up.
        AdController.instance().setRewardVideoFill(true)
        page.findViewById<View>(R.id.tv_make_up_identical).performClick()
        decor.findViewById<View>(R.id.tv_to_see).performClick()
        assertTrue(UnlockManager.getInstance().isUnlocked(b.name))
        assertEquals("模板已解锁", ShadowToast.getTextOfLatestToast())
        assertNull(decor.findViewById(R.id.tv_to_see))
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ActivityMediaSelect::class.java.name, open.component!!.className)
        assertEquals("bgDetails", open.getStringExtra("startFrom"))
        looper.idleFor(Duration.ofMillis(100))
        // After 100 ms, both VIP badges on the freshly looked-up page must be hidden.
        assertEquals(View.GONE, a.page().findViewById<View>(R.id.iv_vip).visibility)
        assertEquals(View.GONE, a.page().findViewById<View>(R.id.iv_bottom_vip).visibility)
    }
}

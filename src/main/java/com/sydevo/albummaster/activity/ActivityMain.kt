/*
 * Hosts the home screen: a two-tab bar linked to a pager holding the change-background and
 * wallpaper pages. The tabs are built only after the user has accepted the protocol popup; on a
 * launch without consent onCreate shows the popup instead, onProtocolAccepted records consent and
 * builds the tabs, and declining finishes the activity. The activity also listens on the default
 * event bus for media-edit callbacks to move the pager, registering in onCreate and unregistering
 * in onDestroy.
 */
package com.sydevo.albummaster.activity

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.sydevo.albummaster.AlbumApp
import com.sydevo.albummaster.R
import com.sydevo.albummaster.event.MediaEditCallback
import com.sydevo.albummaster.fragment.ChangBgFragment
import com.sydevo.albummaster.fragment.WallpaperFragment
import com.sydevo.albummaster.analytics.EventTracker
import com.sydevo.albummaster.config.RemoteConfig
import com.sydevo.albummaster.pop.PopProtocol
import com.sydevo.albummaster.pop.PopSetting
import com.sydevo.albummaster.util.SharedPreferenceUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActivityMain: ActivityBase, PopProtocol.ProtocolListener {
    private val settingPop by lazy { PopSetting(this) }
    private val protocolPop by lazy { PopProtocol(this) }

    constructor() : super(R.layout.activity_main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        if (RemoteConfig.isProtocolAccepted()) {
            setupTabs()
        } else {
            // Posting waits until the container has been laid out and attached, so the popup has a
            // window to anchor to.
            findViewById<ConstraintLayout>(R.id.home_container).post {
                protocolPop.show(findViewById<ConstraintLayout>(R.id.home_container))
            }
        }
    }

    /**
     * Nothing from the superclass, such as fragment state, is written to the bundle, so a
     * recreated activity starts its pages fresh.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // 不调用 super
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        settingPop.dismiss()
    }

    /**
     * Delivered on the main thread, so changing the pager here is allowed; any throw from the
     * lookup or page change is swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MediaEditCallback?) {
        try {
            findViewById<ViewPager>(R.id.viewpager2).currentItem = 3
        } catch (_: Throwable) {
        }
    }

    /**
     * With this behavior only the page on screen reaches the resumed state; the off-screen page is
     * held at started.
     */
    private val pagerAdapter by lazy { ViewPagerAdapter(supportFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) }

    private fun setupTabs() {
        val resources = AlbumApp.instance.resources
        findViewById<TabLayout>(R.id.tablayout).tabMode = TabLayout.MODE_FIXED
        val tab1 = findViewById<TabLayout>(R.id.tablayout).newTab()
        // Tab 0 starts with its selected icon and tab 1 with its normal one because the first page
        // is the one shown at start; the listener below swaps them afterwards.
        tab1.customView = createTabView(R.string.tab_change_bg, resources.getDrawable(R.drawable.icon_tab_bg_selected))
        findViewById<TabLayout>(R.id.tablayout).addTab(tab1)
        val tab2 = findViewById<TabLayout>(R.id.tablayout).newTab()
        tab2.customView = createTabView(R.string.tab_wallpaper, resources.getDrawable(R.drawable.icon_tab_wp_normal))
        findViewById<TabLayout>(R.id.tablayout).addTab(tab2)
        findViewById<ViewPager>(R.id.viewpager2).adapter = pagerAdapter
        // A limit of 3 is above the page count of two, so both pages stay alive once created.
        findViewById<ViewPager>(R.id.viewpager2).offscreenPageLimit = 3
        // Swipes select the matching tab through this listener, which then fires onTabSelected
        // below and sets the same page again; taps on tabs go the other way through that listener.
        findViewById<ViewPager>(R.id.viewpager2).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById(R.id.tablayout)))
        // Added after both tabs exist, so the automatic selection of the first added tab does not
        // reach it.
        findViewById<TabLayout>(R.id.tablayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Moves the pager to the tab's page and sets its icon. Position 1 also reports the
            // page view.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                findViewById<ViewPager>(R.id.viewpager2).currentItem = tab!!.position
                val ivIcon = tab.customView?.findViewById<ImageView>(R.id.iv_app_tab_icon)
                when (tab.position) {
                    0 -> ivIcon?.setImageResource(R.drawable.icon_tab_bg_selected)
                    1 -> {
                        ivIcon?.setImageResource(R.drawable.icon_tab_wp_selected)
                        EventTracker.track("wahome_pvbegin", this@ActivityMain)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // Sets the other icon for the same position.
                val ivIcon = tab?.customView?.findViewById<ImageView>(R.id.iv_app_tab_icon)
                when (tab?.position) {
                    0 -> ivIcon?.setImageResource(R.drawable.icon_tab_bg_normal)
                    1 -> ivIcon?.setImageResource(R.drawable.icon_tab_wp_normal)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }

    /**
     * Inflates against the tab bar so the root gets its layout params without being attached; the
     * layout root must be a RelativeLayout or the cast throws.
     */
    fun createTabView(resId: Int, icon: Drawable?): View? {
        val v = layoutInflater.inflate(R.layout.view_main_tab, findViewById<TabLayout>(R.id.tablayout), false) as RelativeLayout
        v.findViewById<ImageView>(R.id.iv_app_tab_icon).setImageDrawable(icon)
        v.findViewById<TextView>(R.id.tv_app_tab_title).setText(resId)
        return v
    }

    /**
     * Creates a new fragment each time the pager asks for a position.
     */
    private class ViewPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentStatePagerAdapter(fm, behavior) {
        /**
         * Positions run from 0 until getCount, so one of the two branches always sets the fragment
         * before the non-null assertion.
         */
        override fun getItem(position: Int): Fragment {
            var fragment: Fragment? = null
            when (position) {
                0 -> fragment = ChangBgFragment()
                1 -> fragment = WallpaperFragment()
            }
            return fragment!!
        }

        override fun getCount(): Int {
            return 2
        }

        /**
         * Titles match the tab labels; any other position gets an empty title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            val resources = AlbumApp.instance.resources
            return when (position) {
                0 -> resources.getString(R.string.tab_change_bg)
                1 -> resources.getString(R.string.tab_wallpaper)
                else -> ""
            }
        }
    }

    override fun onProtocolDeclined() {
        finish()
    }

    /**
     * The flag is saved first so the next launch takes the onCreate path straight to setupTabs;
     * tabs are built here only on the launch where onCreate skipped them, so they are not added
     * twice. Preferences are committed before the app state is reset and reloaded.
     */
    override fun onProtocolAccepted() {
        RemoteConfig.setProtocolAccepted(true)
        protocolPop.dismiss()
        setupTabs()
        SharedPreferenceUtil.getInstance().commit()
        AlbumApp.resetState()
        AlbumApp.reloadState()
    }
}

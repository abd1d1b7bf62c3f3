/*
 * Gives ViewPager2 one MediaPageFragment per album name; each page looks up its photos by that
 * name through the host's AlbumProvider.
 */
package com.sydevo.albummaster.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sydevo.albummaster.fragment.MediaPageFragment

/** One page per album of the device's photos. */
class MediaPagerAdapter(fm: FragmentManager, lifecycle: Lifecycle, private val albumNames: List<String>) :
    FragmentStateAdapter(fm, lifecycle) {
    override fun getItemCount() = albumNames.size

    override fun createFragment(position: Int): Fragment = MediaPageFragment.newInstance(albumNames[position])
}

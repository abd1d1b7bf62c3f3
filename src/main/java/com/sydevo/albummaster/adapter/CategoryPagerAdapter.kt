/*
 * Gives ViewPager2 one CategoryPageFragment per category, built from the category's name only;
 * each page loads its own templates.
 */
package com.sydevo.albummaster.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sydevo.albummaster.bean.BeanData
import com.sydevo.albummaster.fragment.CategoryPageFragment

/** One page per template category. */
class CategoryPagerAdapter(private val categories: List<BeanData>, fm: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fm, lifecycle) {
    override fun getItemCount() = categories.size

    override fun createFragment(position: Int): Fragment = CategoryPageFragment.newInstance(categories[position].name)
}

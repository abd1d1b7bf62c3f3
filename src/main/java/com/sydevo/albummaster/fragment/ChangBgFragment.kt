/*
 * Sets up a tabbed ViewPager2 of category pages and acts as their BeanSelectListener. The pages
 * are created through childFragmentManager, which makes this fragment their parentFragment; that
 * is how each page finds it.
 */
package com.sydevo.albummaster.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sydevo.albummaster.R
import com.sydevo.albummaster.activity.ActivityChangBgDetail
import com.sydevo.albummaster.adapter.CategoryPagerAdapter
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.listener.BeanSelectListener
import com.sydevo.albummaster.util.FodderRepository

/** Home tab 0: the "换背景" templates by category; a tap opens the template's detail. */
class ChangBgFragment : Fragment(R.layout.fragment_change_bg), BeanSelectListener {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without categories the pager gets no adapter.
        val categories = FodderRepository.loadCategories(requireContext(), "换背景") ?: return
        val pager = view.findViewById<ViewPager2>(R.id.vp_change_bg)
        pager.adapter = CategoryPagerAdapter(categories, childFragmentManager, viewLifecycleOwner.lifecycle)
        // Tab titles come from the same list by position, so tabs and pages stay aligned.
        TabLayoutMediator(view.findViewById<TabLayout>(R.id.tl_change_bg), pager) { tab, position ->
            tab.text = categories[position].name
        }.attach()
    }

    override fun onItemSelected(bean: BeanContent) = ActivityChangBgDetail.launch(requireContext(), bean)

    /**
     * Returning "-1" keeps pages from selecting, and so from opening a detail, when they first
     * show.
     */
    override fun initialSelectedName(pageCategoryId: String) = "-1"
}

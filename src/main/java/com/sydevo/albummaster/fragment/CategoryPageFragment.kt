/*
 * Shows one category's templates in a three-column grid. The category name comes from the
 * arguments and the list from FodderRepository. Every selection goes through select, which marks
 * the item before telling the listener. A host that does not implement BeanSelectListener makes
 * the cast fail when the view is built.
 */
package com.sydevo.albummaster.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sydevo.albummaster.R
import com.sydevo.albummaster.adapter.ContentAdapter
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.listener.BeanSelectListener
import com.sydevo.albummaster.util.FodderRepository

/**
 * The templates of one "换背景" category. A tap, and on first showing the template the host names,
 * go to the host's BeanSelectListener (the parent fragment, else the activity).
 */
class CategoryPageFragment : Fragment(R.layout.fragment_list) {
    /**
     * Kept per fragment instance; onViewCreated refills it each time the view is built.
     */
    private val adapter = ContentAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val category = requireArguments().getString(KEY_CATEGORY)!!
        val listener = (parentFragment ?: activity) as BeanSelectListener
        // A missing list shows an empty grid.
        val list = FodderRepository.loadFodderList(requireContext(), "换背景", category) ?: emptyList()
        view.findViewById<RecyclerView>(R.id.rv_list).also {
            it.layoutManager = GridLayoutManager(requireContext(), 3)
            it.adapter = adapter
        }
        adapter.setNewInstance(list.toMutableList())
        adapter.setOnItemClickListener { _, _, position -> select(listener, adapter.data[position]) }
        val initialName = listener.initialSelectedName(category)
        // Selects on first showing only when a template's name equals the host's answer; with
        // "-1", nothing matches unless a template has that name.
        list.firstOrNull { it.name == initialName }?.let { select(listener, it) }
    }

    private fun select(listener: BeanSelectListener, bean: BeanContent) {
        adapter.selectedName = bean.name
        listener.onItemSelected(bean)
    }

    companion object {
        private const val KEY_CATEGORY = "category"

        fun newInstance(category: String) = CategoryPageFragment().apply {
            arguments = Bundle().apply { putString(KEY_CATEGORY, category) }
        }
    }
}

/*
 * Shows the wallpaper entries in a two-column grid and opens ActivityWallPaperDetail for the one
 * tapped.
 */
package com.sydevo.albummaster.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sydevo.albummaster.R
import com.sydevo.albummaster.activity.ActivityWallPaperDetail
import com.sydevo.albummaster.adapter.ContentAdapter
import com.sydevo.albummaster.util.FodderRepository

/** Home tab 1: the wallpapers of the data file; a tap opens one. */
class WallpaperFragment : Fragment(R.layout.fragment_list) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = ContentAdapter()
        // The same key names both the section and the list; selectedName is never set, so no entry
        // is marked.
        adapter.setNewInstance(FodderRepository.loadFodderList(requireContext(), "壁纸", "壁纸")?.toMutableList())
        // Reads the item by position from the adapter's current data.
        adapter.setOnItemClickListener { _, _, position -> ActivityWallPaperDetail.start(requireContext(), adapter.data[position]) }
        view.findViewById<RecyclerView>(R.id.rv_list).also {
            it.layoutManager = GridLayoutManager(requireContext(), 2)
            it.adapter = adapter
        }
    }
}

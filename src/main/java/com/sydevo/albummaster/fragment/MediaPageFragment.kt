/*
 * Shows one album in a four-column grid. The album name comes from the arguments, the photos come
 * from the host activity as AlbumProvider, and a tap goes to the same activity as
 * MediaEditCallback. An activity that lacks either interface makes the cast fail.
 */
package com.sydevo.albummaster.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sydevo.albummaster.R
import com.sydevo.albummaster.bean.MediaSource
import com.sydevo.albummaster.callback.AlbumProvider
import com.sydevo.albummaster.callback.MediaEditCallback

/** A grid of one album's photos, taken from the host activity; a tap picks the photo. */
class MediaPageFragment : Fragment(R.layout.fragment_list) {
    /**
     * Uses the item layout of the template grids but hides its name label, showing only the photo.
     */
    private class MediaAdapter : BaseQuickAdapter<MediaSource, BaseViewHolder>(R.layout.item_grid) {
        override fun convert(holder: BaseViewHolder, item: MediaSource) {
            holder.setGone(R.id.tv_name, true)
            Glide.with(holder.itemView).load(item.photoUri).into(holder.getView<ImageView>(R.id.iv_cover))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val album = (activity as AlbumProvider).getAlbum(requireArguments().getString(KEY_ALBUM)!!)
        val adapter = MediaAdapter()
        // The adapter holds a copy, so later changes to the provider's list don't show until the
        // view is rebuilt.
        adapter.setNewInstance(album?.toMutableList())
        adapter.setOnItemClickListener { _, _, position -> (activity as MediaEditCallback).onMediaPicked(adapter.data[position]) }
        view.findViewById<RecyclerView>(R.id.rv_list).also {
            it.layoutManager = GridLayoutManager(requireContext(), 4)
            it.adapter = adapter
        }
    }

    companion object {
        private const val KEY_ALBUM = "album"

        /**
         * Keeping the name in the arguments lets the page be rebuilt when the system recreates it.
         */
        fun newInstance(album: String) = MediaPageFragment().apply {
            arguments = Bundle().apply { putString(KEY_ALBUM, album) }
        }
    }
}

/*
 * Grid adapter for templates and wallpapers that marks at most one name.
 */
package com.sydevo.albummaster.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sydevo.albummaster.R
import com.sydevo.albummaster.bean.BeanContent

/** A grid of templates or wallpapers; the selected one is marked. */
class ContentAdapter : BaseQuickAdapter<BeanContent, BaseViewHolder>(R.layout.item_grid) {
    /**
     * Setting it rebinds every row so the old mark clears; null marks nothing, since item names
     * are never null.
     */
    var selectedName: String? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun convert(holder: BaseViewHolder, item: BeanContent) {
        holder.setText(R.id.tv_name, item.name)
        // Matches by name, so items that share a name are all marked.
        holder.itemView.isSelected = item.name == selectedName
        Glide.with(holder.itemView).load(item.url).into(holder.getView<ImageView>(R.id.iv_cover))
    }
}

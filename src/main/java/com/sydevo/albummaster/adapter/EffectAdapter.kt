/*
 * Grid adapter for effect icons: the caller fixes a square icon size, and one row is marked by
 * position.
 */
package com.sydevo.albummaster.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sydevo.albummaster.R
import com.sydevo.albummaster.bean.BeanSpecialFunc

/** The effects of one kind, each an icon of the given size with its label; the applied one is marked. */
class EffectAdapter(private val size: Int) : BaseQuickAdapter<BeanSpecialFunc, BaseViewHolder>(R.layout.item_effect) {
    /**
     * -1 marks no row, since layout positions start at 0.
     */
    private var selectedPosition = -1

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Rebinds all rows so the previous mark clears as well.
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: BeanSpecialFunc) {
        val icon = holder.getView<ImageView>(R.id.iv_effect_icon)
        // Reassigning the changed params makes the view lay out again at size by size.
        icon.layoutParams = icon.layoutParams.also {
            it.width = size
            it.height = size
        }
        Glide.with(icon).load(item.iconUrl).into(icon)
        holder.setText(R.id.tv_effect_name, item.funcDes)
        holder.itemView.isSelected = holder.layoutPosition == selectedPosition
    }
}

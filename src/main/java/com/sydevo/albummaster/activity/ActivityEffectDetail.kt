/*
 * Shows the detail page for one effect item passed in the launch intent, and lets the user either
 * go on to pick media for it or leave through a confirmation popup. onCreate reads the item first,
 * then fills the views, wires the two buttons and logs the page view; the view filling, both click
 * branches and the logging do nothing when the extra is missing. The back button does not finish
 * directly: it shows the exit popup, which calls onExit to close the page.
 */
package com.sydevo.albummaster.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sydevo.albummaster.R
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.bean.BeanEffectPageItem
import com.sydevo.albummaster.analytics.EventTracker
import com.sydevo.albummaster.pop.PopEffectDetailExit
import com.sydevo.albummaster.view.ViewImageViewRound

class ActivityEffectDetail(contentLayoutId: Int = R.layout.activity_effect_detail) : ActivityBase(contentLayoutId), View.OnClickListener, PopEffectDetailExit.ExitListener {
    /**
     * Null when the intent has no "effectPageItem" extra; each use checks for that before touching
     * it.
     */
    private var beanPageItem: BeanEffectPageItem? = null
    /**
     * Created on the first back tap only, with this activity as its exit listener.
     */
    private val pop: PopEffectDetailExit by lazy {
        PopEffectDetailExit(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        beanPageItem = intent.getParcelableExtra<BeanEffectPageItem>("effectPageItem")
        bindViews()
        bindClicks()
        reportPageBegin()
    }

    private fun bindViews() {
        val item = beanPageItem
        if (item != null) {
            findViewById<TextView>(R.id.tv_effect_detail_head_title).text = item.headerTitle
            findViewById<ViewImageViewRound>(R.id.tv_effect_detail_thumb).setImageResource(item.detailThumbnailId)
            findViewById<TextView>(R.id.tv_effect_detail_title).text = item.title
            findViewById<TextView>(R.id.tv_effect_detail_des).text = item.des
        }
    }

    private fun bindClicks() {
        findViewById<ImageView>(R.id.iv_effect_detail_back).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_effect_detail_unlock_btn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_effect_detail_unlock_btn -> {
                beanPageItem?.let {
                    // The item's header title and the string "effect" go into the content bean
                    // handed to the media picker.
                    val bean = BeanContent(it.headerTitle, "effect", editMode = "effect")
                    // finishCurrent = false keeps this page on the stack under the picker.
                    ActivityMediaSelect.launch(this, bean, true, finishCurrent = false, startFrom = "effect", 0, 0)
                }
            }
            R.id.iv_effect_detail_back -> {
                beanPageItem?.let {
                    pop.show(findViewById<ConstraintLayout>(R.id.cl_effect_detail_container), it)
                }
            }

        }
    }

    override fun onExit() {
        finish()
    }

    private fun reportPageBegin() {
        beanPageItem?.let { EventTracker.track("spdetail_pvbegin", this, "fodderpk_name", it.eventName) }
    }
}

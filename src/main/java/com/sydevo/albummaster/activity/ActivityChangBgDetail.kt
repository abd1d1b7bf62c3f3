/*
 * Shows a full-screen, vertically paged list of background-change templates, starting at the one
 * passed in the launch intent, with native ad items possibly mixed in. The activity loads the list
 * for the passed item's category from FodderRepository, finds the passed item by its url and
 * foreground url, hands the list to DetailAdapter and scrolls there. A scroll listener then
 * updates the title and reports a page view each time a different template settles. DetailAdapter
 * binds each template's layered images, like toggle, before/after comparison and make-same button,
 * which opens media selection or, for locked VIP templates, offers a rewarded-video unlock through
 * AdController and UnlockManager.
 */
package com.sydevo.albummaster.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.sydevo.albummaster.AlbumApp
import com.sydevo.albummaster.R
import com.sydevo.albummaster.analytics.EventTracker
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.config.RemoteConfig
import com.sydevo.albummaster.db.LikeRepository
import com.sydevo.albummaster.db.bean.BeanContentLike
import com.sydevo.albummaster.event.LikeChangedEvent
import com.sydevo.albummaster.tools.ImagePlaceholders
import com.sydevo.albummaster.util.FodderRepository
import com.sydevo.albummaster.util.ToastUtil
import com.sydevo.albummaster.util.UnlockManager
import com.sydevo.albummaster.view.ViewLongClick
import com.tapque.ads.AdController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import per.goweii.anylayer.AnyLayer
import per.goweii.anylayer.Layer
import java.util.Random

class ActivityChangBgDetail : ActivityBase(R.layout.activity_change_bg_detail) {

    /**
     * Created in setupViews but attached to the RecyclerView only once the template list has
     * loaded; onDestroy reads it to cancel callbacks and destroy ads.
     */
    private var adapter: DetailAdapter? = null
    /**
     * The template the screen was opened with; setupViews dereferences it with !!, so the
     * "editBean" extra must be present.
     */
    private var content: BeanContent? = null

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
         * application; any exception from startActivity is swallowed, so a failed launch does
         * nothing visible.
         */
        fun launch(context: Context, beanContent: BeanContent) {
            try {
                context.startActivity(
                    Intent(context, ActivityChangBgDetail::class.java)
                        .putExtra("editBean", beanContent)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Exception) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

    private fun setupViews() {
        val recycle_detail = findViewById<RecyclerView>(R.id.recycle_detail)
        val iv_edit_save = findViewById<TextView>(R.id.iv_edit_save)
        val iv_edit_back = findViewById<ImageView>(R.id.iv_edit_back)
        // The ad SDK's permission request is made only when the remote config turns ads on.
        if (RemoteConfig.isAdEnabled())
            TTAdSdk.getAdManager().requestPermissionIfNecessary(this)

        content = intent.getParcelableExtra<BeanContent>("editBean")
        content?.let {
            reportPageView(it)
        }

        adapter = DetailAdapter(this)

        recycle_detail.layoutManager = LinearLayoutManager(this)
        recycle_detail.isNestedScrollingEnabled = false

        // Combined with each item being sized to the full RecyclerView in onCreateViewHolder, the
        // snap helper makes every scroll settle on exactly one template or ad per page.
        PagerSnapHelper().attachToRecyclerView(recycle_detail)

        iv_edit_save.text = content!!.name

        recycle_detail.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // This returns -1 when no item is fully visible, and the items lookup below
                    // then throws; that case, and an ad item failing the cast to BeanContent, both
                    // land in the catch and clear the title.
                    val currentPosition = layoutManager!!.findFirstCompletelyVisibleItemPosition()
                    try {
                        val beanContent = adapter!!.items[currentPosition] as BeanContent
                        // Settling back on the template already shown returns early, so the
                        // page-view event fires only when the visible template changes.
                        if (iv_edit_save.text == beanContent.name) return
                        iv_edit_save.text = beanContent.name
                        reportPageView(beanContent)
                    } catch (e: Exception) {
                        iv_edit_save.text = ""
                    }
                }
            }
        })
        iv_edit_back.setOnClickListener {
            finish()
        }

        // Runs in lifecycleScope so the load is cancelled with the activity; a null list returns
        // early and the adapter is never attached.
        lifecycleScope.launch {
            val contentList = FodderRepository.loadFodderList(
                AlbumApp.instance,
                "换背景",
                content!!.mCatName
            ) ?: return@launch

            // pos counts items before the first one whose url and foregroundUrl both match the
            // launching template, e.g. a match at the third item leaves pos at 2, which is then
            // the scroll target.
            var pos = 0

            for (item in contentList) {
                if (item.url == content!!.url &&
                    item.foregroundUrl == content!!.foregroundUrl
                ) {
                    break
                } else {
                    pos++
                }
            }

            // setItems ignores an empty list, so an empty result leaves the adapter empty.
            adapter!!.setItems(contentList)
            recycle_detail.adapter = adapter
            adapter!!.notifyDataSetChanged()
            recycle_detail.scrollToPosition(pos)
        }
    }

    private fun reportPageView(beanContent: BeanContent) {
        // A template whose isVip is null is not reported; otherwise is_reward is 1 for VIP and -1
        // for free templates.
        beanContent.isVip?.let {
            EventTracker.track(
                "madetail_pvbegin", this,
                "fodderpk_name", beanContent.mCatName,
                "fodder_name", beanContent.name,
                "is_reward", if (it) 1 else -1
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removing all handler messages stops a pending 300 ms restore from the compare tap from
        // running after the screen is gone.
        if (adapter != null && adapter!!.handler != null) {
            adapter!!.handler.removeCallbacksAndMessages(null)
            try {
                adapter!!.items.forEach {
                    // Only the native ad elements of the list hold SDK resources that need
                    // destroy; errors from this are ignored.
                    if (it is TTNativeExpressAd) {
                        it.destroy()
                    }
                }
            } catch (ex: Throwable) {
            }
        }
    }

    /**
     * Holds one template page; its root layout is forced to the size passed in so a single
     * template fills the RecyclerView.
     */
    private class ContentHolder(itemView: View, itemWidth: Int, itemHeight: Int) :
        RecyclerView.ViewHolder(itemView) {
        val bgImage = itemView.findViewById<ImageView>(R.id.iv_bg)
        val contentImage = itemView.findViewById<ImageView>(R.id.iv_content)
        val foregroundImage = itemView.findViewById<ImageView>(R.id.iv_fg)
        val collectImage = itemView.findViewById<ImageView>(R.id.iv_collect)
        val vipImage = itemView.findViewById<ImageView>(R.id.iv_vip)
        val makeUpLayout = itemView.findViewById<ConstraintLayout>(R.id.tv_make_up_identical)
        val msgText = itemView.findViewById<TextView>(R.id.tv_msg)
        val effectCompare = itemView.findViewById<ViewLongClick>(R.id.v_effect_compare)
        val scrollUpText = itemView.findViewById<TextView>(R.id.tv_scroll_up)
        val bottomVipImage = itemView.findViewById<ImageView>(R.id.iv_bottom_vip)

        init {
            val param = FrameLayout.LayoutParams(itemWidth, itemHeight)
            itemView.findViewById<ConstraintLayout>(R.id.clLayout).layoutParams = param
        }
    }

    /**
     * Serves a mixed list of BeanContent templates (view type 0) and TTNativeExpressAd ads (view
     * type 1). longPressing and clickLocked are shared by every bound item so the tap and
     * long-press compare modes cannot overlap; handler runs the delayed restore on the main
     * thread.
     */
    private class DetailAdapter(private var activity: Activity?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items = ArrayList<Any>()
        /**
         * True during the 300 ms window after a compare tap; a long press in that window is
         * refused.
         */
        private var longPressing = false
        /**
         * True from a compare long press until the finger lifts; taps are ignored meanwhile.
         */
        private var clickLocked = false
        private var itemWidth = 0
        private var itemHeight = 0
        val handler: Handler

        init {
            handler = Handler(Looper.getMainLooper())
        }

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            // Any element that is a TTNativeExpressAd is bound as an ad page; everything else is
            // cast to BeanContent in onBindViewHolder.
            if (item is TTNativeExpressAd) {
                return 1
            }
            return 0
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The size is taken from the first parent seen and reused for every later holder, so
            // each page matches the RecyclerView's size at that moment.
            if (itemWidth == 0) {
                itemWidth = parent.width
                itemHeight = parent.height
            }
            if (viewType == 0) {
                return ContentHolder(
                    LayoutInflater.from(AlbumApp.appContext())
                        .inflate(R.layout.item_detail_content, parent, false),
                    itemWidth, itemHeight
                )
            } else {
                return AdHolder(
                    LayoutInflater.from(AlbumApp.appContext())
                        .inflate(R.layout.item_detail_ad, parent, false),
                    itemWidth, itemHeight
                )
            }
        }

        /**
         * Initializes AdController first when it has not been initialized, with empty callbacks,
         * then asks whether a rewarded video is available; any throwable yields false.
         */
        fun isRewardVideoReady(): Boolean {
            var result = false
            try {
                if (!AdController.instance().hasInitAds()) {
                    AdController.instance().init(
                        activity,
                        false,
                        object : AdController.MediationListener {
                            override fun onInitSucceed() {
                            }

                            override fun onFailed(error: String) {
                            }
                        })
                }
                result = AdController.instance().hasRewardVideo(activity)
            } catch (ex: Throwable) {
            }
            return result
        }

        /**
         * An empty or null url hides the view through ImagePlaceholders; otherwise the view is
         * shown and Glide loads the url into it.
         */
        fun loadImage(url: String?, imageView: ImageView) {
            if (url == null || url.isEmpty()) {
                ImagePlaceholders.hide(imageView)
            } else {
                ImagePlaceholders.show(imageView)
                Glide.with(imageView.context)
                    .load(url)
                    .into(imageView)
            }
        }

        /**
         * Same as loadImage but with the given drawable shown while Glide loads.
         */
        fun loadImageTransformed(url: String?, imageView: ImageView, res: Int) {
            if (url == null || url.isEmpty()) {
                ImagePlaceholders.hide(imageView)
            } else {
                ImagePlaceholders.show(imageView)
                Glide.with(imageView.context)
                    .load(url)
                    .placeholder(res)
                    .into(imageView)
            }
        }

        /**
         * A non-empty list replaces the current items; an empty one leaves them unchanged.
         */
        fun setItems(list: List<Any>) {
            if (list.size > 0) {
                this.items.clear()
                this.items.addAll(list)
            }
        }

        /**
         * When a video is ready it is shown and, on completion, the template is marked unlocked by
         * name, every page is rebound so the VIP badges disappear, and media selection opens for
         * it. When no video is ready the dialog is dismissed and a toast is shown.
         */
        fun unlockWithAd(dialog: Layer, item: BeanContent) {
            if (isRewardVideoReady()) {
                if (!AdController.instance().hasInitAds()
                    || !AdController.instance().hasRewardVideo(activity)
                ) {
                } else {
                    AdController.instance().showRewardVideo(
                        activity,
                        object : AdController.VideoAdListener {
                            override fun omComplete() {
                                // Unlock state is keyed by the template's name, the same key
                                // onBindViewHolder and the make-same click check.
                                UnlockManager.getInstance().setUnlocked(item.name, true)
                                notifyDataSetChanged()
                                ToastUtil.show("模板已解锁")
                                ActivityMediaSelect.launch(
                                    AlbumApp.appContext()!!,
                                    item,
                                    true,
                                    false,
                                    "bgDetails",
                                    0,
                                    0
                                )
                            }

                            override fun onClose() {
                            }

                            override fun onOpen() {
                                activity?.let {
                                    EventTracker.track(
                                        "reward_show",
                                        it, "source", "madetail",
                                        "pay_type", "material"
                                    )
                                }
                            }
                        }
                    )
                }
            } else {
                dialog.dismiss()
                ToastUtil.show("广告没有准备好")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder.itemViewType == 0) {
                val viewHolder = holder as ContentHolder
                val item = items[position] as BeanContent
                val random = Random()
                // A count is generated only once per item and stored on it, so rebinding keeps the
                // same text; nextInt(890000) + 100000 gives a number from 100000 to 989999.
                if (item.showUserCount == null || item.showUserCount!!.isEmpty()) {
                    item.showUserCount =
                        "今日${random.nextInt(890000) + 100000}人使用"
                }
                viewHolder.msgText.text = item.showUserCount
                loadImageTransformed(item.url, viewHolder.bgImage, R.drawable.empty_photo)
                loadImage(item.peopleUrl, viewHolder.contentImage)
                loadImage(item.foregroundUrl, viewHolder.foregroundImage)

                // isVip and peopleVisible are read with !!, so templates bound here must have both
                // set.
                if (item.isVip!! && !UnlockManager.getInstance().isUnlocked(item.name)) {
                    viewHolder.vipImage.visibility = View.VISIBLE
                    viewHolder.bottomVipImage.visibility = View.VISIBLE
                } else {
                    viewHolder.vipImage.visibility = View.GONE
                    viewHolder.bottomVipImage.visibility = View.GONE
                }
                if (item.peopleVisible!!) {
                    viewHolder.contentImage.visibility = View.VISIBLE
                } else {
                    viewHolder.contentImage.visibility = View.GONE
                }

                // The last page hides its scroll-up hint; INVISIBLE keeps the space it takes.
                if (position == items.size - 1) {
                    viewHolder.scrollUpText.visibility = View.INVISIBLE
                } else {
                    viewHolder.scrollUpText.visibility = View.VISIBLE
                }

                // The like icon reflects whether a like row exists for this item's name. The
                // lookup runs on the IO dispatcher, the icon is set on the main thread, and only
                // while the holder still shows this item.
                viewHolder.collectImage.tag = item.name
                GlobalScope.launch(Dispatchers.Main) {
                    val like = withContext(Dispatchers.IO) {
                        LikeRepository.findByName(item.name)
                    }
                    if (viewHolder.collectImage.tag != item.name) return@launch
                    if (like == null) {
                        viewHolder.collectImage.setImageResource(R.drawable.icon_ps1)
                    } else {
                        viewHolder.collectImage.setImageResource(R.drawable.icon_ps_liked)
                    }
                }

                // Each tap reads the current like row again and flips it: no row inserts one built
                // from the name and category, an existing row is deleted. The icon changes before
                // the database write, and a LikeChangedEvent is posted after either write.
                viewHolder.collectImage.setOnClickListener {
                    GlobalScope.launch(Dispatchers.Main) {
                        val like = withContext(Dispatchers.IO) {
                            LikeRepository.findByName(item.name)
                        }
                        if (like == null) {
                            viewHolder.collectImage.setImageResource(R.drawable.icon_ps_liked)
                            withContext(Dispatchers.IO) {
                                val list = ArrayList<BeanContentLike>()
                                list.add(BeanContentLike(0, item.name, item.mCatName))
                                LikeRepository.insertAll(list)
                                EventBus.getDefault().post(LikeChangedEvent())
                            }
                        } else {
                            viewHolder.collectImage.setImageResource(R.drawable.icon_ps1)
                            withContext(Dispatchers.IO) {
                                val list = ArrayList<BeanContentLike>()
                                list.add(like)
                                LikeRepository.deleteAll(list)
                                EventBus.getDefault().post(LikeChangedEvent())
                            }
                        }
                    }
                }

                // A tap hides the person layer for a moment; a long press hides it until the finger is lifted
                viewHolder.effectCompare.setOnClickListener {
                    // A tap hides the person layer by clearing peopleVisible and rebinding every
                    // page; the handler restores it after 300 ms. longPressing is held for that
                    // window so a long press cannot start mid-restore.
                    if (clickLocked) {
                        return@setOnClickListener
                    }
                    longPressing = true
                    item.peopleVisible = false
                    notifyDataSetChanged()
                    handler.postDelayed({
                        item.peopleVisible = true
                        notifyDataSetChanged()
                        longPressing = false
                    }, 300)
                }
                viewHolder.effectCompare.setOnLongClickListener {
                    if (longPressing || clickLocked) {
                        return@setOnLongClickListener false
                    }
                    // A long press hides the person layer by alpha alone, without rebinding, and
                    // clickLocked keeps taps out until touch up restores it.
                    clickLocked = true
                    viewHolder.contentImage.alpha = 0f
                    return@setOnLongClickListener true
                }
                viewHolder.effectCompare.setTouchUpListener(object : ViewLongClick.OnTouchUpListener {
                    override fun onTouchUp() {
                        if (clickLocked) {
                            clickLocked = false
                            viewHolder.contentImage.alpha = 1f
                        }
                    }
                })

                viewHolder.makeUpLayout.setOnClickListener {
                    // The same locked test as the badge: VIP and not unlocked under this name
                    // opens the unlock dialog, anything else goes straight to media selection.
                    if (item.isVip!! && !UnlockManager.getInstance().isUnlocked(item.name)) {
                        // The dialog needs a live Activity, so taps after the activity is
                        // finishing do nothing.
                        if (activity == null || activity!!.isFinishing) {
                            return@setOnClickListener
                        }
                        AnyLayer.dialog(activity!!)
                            .contentView(R.layout.dialog_video_unlock)
                            .backgroundColorRes(R.color.n_black60)
                            .gravity(Gravity.CENTER)
                            .cancelableOnTouchOutside(false)
                            .cancelableOnClickKeyBack(false)
                            .onClickToDismiss(
                                R.id.bt_video_unlock_cancle,
                                R.id.bt_video_unlock_close
                            )
                            .onClick(object : Layer.OnClickListener {
                                override fun onClick(layer: Layer, v: View) {
                                    // The layer is dismissed right after unlockWithAd, whether
                                    // or not a video was shown.
                                    unlockWithAd(layer, item)
                                    layer.dismiss()
                                }
                            }, R.id.tv_to_see)
                            .show()
                    } else {
                        ActivityMediaSelect.launch(
                            AlbumApp.appContext()!!,
                            item,
                            true,
                            false,
                            "bgDetails",
                            0,
                            0
                        )
                    }
                }

            } else if (holder.itemViewType == 1) {
                // An ad_show event is tracked on every bind of an ad page, not once per ad.
                activity?.let { EventTracker.track("native_show", it, "source", "madetail") }
                val viewHolder = holder as AdHolder
                val ad = items[position] as TTNativeExpressAd
                try {
                    // The recycled container is emptied before the ad's own view is added and
                    // rendered; any error from the ad SDK is ignored.
                    viewHolder.contentLayout.removeAllViewsInLayout()
                    viewHolder.contentLayout.addView(ad.expressAdView)
                    ad.render()
                } catch (ex: Throwable) {
                }
                // As for templates, the last page hides its scroll-up hint.
                if (position == items.size - 1) {
                    viewHolder.titleView.visibility = View.INVISIBLE
                } else {
                    viewHolder.titleView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Holds one native ad page, sized like a template page so ads take a full snap position.
     */
    private class AdHolder(itemView: View, itemWidth: Int, itemHeight: Int) :
        RecyclerView.ViewHolder(itemView) {
        val contentLayout = itemView.findViewById<ConstraintLayout>(R.id.clContent)
        val titleView = itemView.findViewById<TextView>(R.id.tv_scroll_up)

        init {
            val param = FrameLayout.LayoutParams(itemWidth, itemHeight)
            itemView.findViewById<ConstraintLayout>(R.id.clLayout).layoutParams = param
        }
    }
}

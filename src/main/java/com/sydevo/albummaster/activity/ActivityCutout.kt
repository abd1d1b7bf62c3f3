/*
 * Runs the cutout editor, which puts the photo passed in the launch intent onto a template's
 * background and foreground images and then lets the user save and share the result. Startup loads
 * the template categories into a tabbed, swipe-locked pager and opens the page of the edit bean's
 * category. When a page reports a picked template, its images are downloaded if needed and handed
 * to CutOutLayout. Other screens can return a new background or source image. Saving fills a
 * progress popup, captures the layout, scales and writes the picture to the gallery, and keeps its
 * Uri for the share panel's buttons.
 */
package com.sydevo.albummaster.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sydevo.albummaster.AlbumApp
import com.sydevo.albummaster.R
import com.sydevo.albummaster.adapter.CategoryPagerAdapter
import com.sydevo.albummaster.analytics.EventTracker
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.bean.BeanData
import com.sydevo.albummaster.bean.MediaSource
import com.sydevo.albummaster.tools.FaceDetector
import com.sydevo.albummaster.tools.FileSaver
import com.sydevo.albummaster.tools.ImagePlaceholders
import com.sydevo.albummaster.listener.BeanSelectListener
import com.sydevo.albummaster.net.ApiClient
import com.sydevo.albummaster.pop.PopMediaSave
import com.sydevo.albummaster.share.ShareHelper
import com.sydevo.albummaster.state.RefreshState
import com.sydevo.albummaster.util.FodderRepository
import com.sydevo.albummaster.util.LogUtil
import com.sydevo.albummaster.util.ToastUtil
import com.sydevo.albummaster.view.CutOutLayout
import common.base.ui.edit.cutout.viewmodel.CutoutViewModel
import java.io.File
import java.util.LinkedList
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.awaitResponse

class ActivityCutout @JvmOverloads constructor(contentLayoutId : Int = R.layout.activity_cutout) : ActivityBase(contentLayoutId),
        BeanSelectListener, View.OnClickListener {

    /**
     * Carries the user's photo, whose photoUri is decoded as a file path and used as the cutout
     * source. It comes from the launch intent, or from the saved state after recreation.
     */
    private var mediaSource: MediaSource? = null
    /**
     * Template bean the screen was opened with. Its category picks the first pager page, and its
     * name is handed out once through initialSelectedName.
     */
    private var editBean: BeanContent? = null

    /**
     * Last template picked on a page, read by trackShareBegin. It stays null until the first pick.
     */
    private var currentBean: BeanContent? = null

    /**
     * Set to the save path as soon as saving starts, before any bitmap is written.
     */
    private var outputPath: String? = null
    /**
     * Gallery Uri from the last successful save. Every share button does nothing while it is null.
     */
    private var photoUri: Uri? = null
    private var categories = LinkedList<BeanData>()
    /**
     * Name of the category matching the edit bean. It stays empty when no loaded category matches.
     */
    private var selectedCategory  = ""
    /**
     * Becomes true once initialSelectedName has returned the edit bean's name, so later calls get
     * "-1".
     */
    private var nameSent  = false
    private val shareHelper by lazy { ShareHelper() }

    private val popMediaSave  by lazy {
        PopMediaSave(this)
    }

    /**
     * Picks the 1440 target size over 800 in saveBitmapToFile.
     */
    private var useLargeScale = false

    /**
     * Filled only when vmShare is first read, so it stays null until the share panel has been
     * used.
     */
    private var resultImage :ImageView? = null

    /**
     * Share panel. The first read binds its buttons to this activity's onClick and fills
     * resultImage, so that wiring happens lazily on the first save.
     */
    private val vmShare by lazy {
        findViewById<ConstraintLayout>(R.id.cl_share_layout).also {
            it.findViewById<View>(R.id.iv_share_close).setOnClickListener(this)
            it.findViewById<View>(R.id.iv_share_home).setOnClickListener(this)
            it.findViewById<LinearLayout>(R.id.ll_share_wx_session).setOnClickListener(this)
            it.findViewById<LinearLayout>(R.id.ll_share_wx_moments).setOnClickListener(this)
            it.findViewById<LinearLayout>(R.id.ll_share_more).setOnClickListener(this)
            resultImage = it.findViewById<ImageView>(R.id.ivResult)
        }
    }

    private val viewModel by lazy {
        ViewModelProvider(this).get(CutoutViewModel::class.java)
    }

    /**
     * Intent extras take priority over saved state. The screen closes at once if either the photo
     * or the edit bean is still missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaSource = intent.getParcelableExtra<MediaSource>("mediaSource")
        editBean = intent.getParcelableExtra<BeanContent>("editBean")

        intent.getStringExtra("from")

        if (mediaSource == null) {
            mediaSource = savedInstanceState?.getParcelable<MediaSource>("mediaSource")
        }

        if (editBean == null) {
            editBean = savedInstanceState?.getParcelable<BeanContent>("editBean")
        }

        if (mediaSource == null || editBean == null) {
            finish()
            return
        }

        bindClickListeners()

        // The holder view is registered as a click target in bindClickListeners, but it is made
        // non-clickable here so it does not take taps at first.
        findViewById<View>(R.id.v_click_holder).isClickable = false

        val loading = findViewById<ProgressBar>(R.id.pb_cutout)
        ImagePlaceholders.show(loading)

        lifecycleScope.launch {
            // Runs on the main-thread lifecycle scope. A null result leaves the pager without an
            // adapter.
            val data = FodderRepository.loadCategories(this@ActivityCutout, "换背景")
            if (data != null) {
                categories.addAll(data)
                // If no category name equals the edit bean's category, selectedCategory stays
                // empty and sel stays 0, so the first page opens.
                val itemName = editBean!!.mCatName
                categories.forEach {
                    if (it.name == itemName) {
                        selectedCategory = it.name
                        return@forEach
                    }
                }

                var sel = 0

                // The first page whose category matches the selected one
                for (index in categories.indices) {
                    if (categories[index].name == selectedCategory) {
                        sel = index
                        break
                    }
                }

                LogUtil.log(msg = "sel category == $selectedCategory")
                LogUtil.log(msg = "sel page == $sel")

                // Swiping is turned off, so pages change only through the tabs or setCurrentItem.
                findViewById<ViewPager2>(R.id.vp_cutout).isUserInputEnabled = false
                findViewById<ViewPager2>(R.id.vp_cutout).adapter =
                    CategoryPagerAdapter(categories, supportFragmentManager, lifecycle)
                // Restyles a tab when it is selected or unselected, using the same 0.5 alpha as
                // the unselected look given in onConfigureTab.
                findViewById<TabLayout>(R.id.tl_cutout).addOnTabSelectedListener(object :
                    TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab) {}

                    override fun onTabSelected(tab: TabLayout.Tab) {
                        tab?.let {
                            val tv = tab.customView?.findViewById<TextView?>(R.id.tv_tab_title)
                            tv?.setTextColor(resources.getColor(R.color.edit_tab_title_checked))
                            tv?.alpha = 1f
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                        tab?.let {
                            val tv = tab.customView?.findViewById<TextView?>(R.id.tv_tab_title)
                            tv?.setTextColor(resources.getColor(R.color.edit_tab_title_unchecked))
                            tv?.alpha = 0.5f
                        }
                    }
                })

                // Each tab gets a custom view that starts unselected and shows the category name
                // at the same position as the adapter's page.
                val tabMediator = TabLayoutMediator(findViewById<TabLayout>(R.id.tl_cutout),
                        findViewById<ViewPager2>(R.id.vp_cutout),
                        object : TabLayoutMediator.TabConfigurationStrategy {
                            override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                                val tabContainer = LayoutInflater.from(this@ActivityCutout)
                                        .inflate(R.layout.item_edit_tab, findViewById<RelativeLayout>(R.id.rl_cutout_container), false)
                                val tv = tabContainer.findViewById<TextView>(R.id.tv_tab_title)
                                val imgRedDot = tabContainer.findViewById<ImageView>(R.id.iv_tab_red_dot)
                                tv?.setTextColor(resources.getColor(R.color.edit_tab_title_unchecked))
                                tv?.alpha = 0.5f
                                tv.text = categories[position].name
                                LogUtil.log(msg = "name : ${categories[position].name}")
                                tab.customView = tabContainer
                            }
                        })
                tabMediator.attach()
                // Posted so that the jump to the chosen page runs after the adapter and mediator
                // are in place. Passing false jumps straight there without animating across the
                // pages in between.
                findViewById<ViewPager2>(R.id.vp_cutout).post {
                    findViewById<ViewPager2>(R.id.vp_cutout).setCurrentItem(sel, false).also {
                        findViewById<ViewPager2>(R.id.vp_cutout).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                            override fun onPageSelected(position: Int) {
                                super.onPageSelected(position)
                            }
                        })
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Only the photo is saved here, so recreation looks for the edit bean in the intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("mediaSource", mediaSource)
    }

    // Gives the edit bean's name once, to the page of the selected category; otherwise "-1"
    override fun initialSelectedName(pageCategoryId: String): String {
        if (selectedCategory == pageCategoryId) {
            return if (nameSent) "-1" else editBean!!.name.also {
                nameSent = true
            }
        }
        return "-1"
    }

    /**
     * Writes the response body to filesDir/<content.name><fileName>. fileName starts with a
     * separator, e.g. "/1_bg.jpg". It returns false for a null url, a null body or any thrown
     * exception, and true after writing.
     */
    private suspend fun downLoadFile(url: String?, fileName: String, content: BeanContent): Boolean {
        try {
            if (url == null) return false

            // Creates the per-template folder on first use.
            val parent = File(filesDir.absolutePath + File.separator + content.name)
            if (!parent.exists()) {
                parent.mkdirs()
            }

            val response = ApiClient.service().download(url).awaitResponse()
            if (response.body() == null) {
                return false
            }
            // A stale copy is deleted before a fresh empty file is created for writing.
            val file = File(parent.absolutePath + fileName)
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()

            FileSaver.writeBody(file, response.body()!!) { }
        } catch (e: Exception) {
            LogUtil.log(msg = "downLoadError==$url==${e.message}")
            return false
        }
        return true
    }

    // Downloads background and foreground; only the background result decides success
    private fun downloadCutoutImages(content: BeanContent, onReady: () -> Unit) {
        // The two downloads run one after the other on IO. The spinner is hidden and onReady runs
        // back on the main thread.
        lifecycleScope.launch {
            val loading  = findViewById<ProgressBar>(R.id.pb_cutout)
            ImagePlaceholders.show(loading)
            val suc = withContext(Dispatchers.IO) { downLoadFile(content.url, "/1_bg.jpg", content) }
            withContext(Dispatchers.IO) { downLoadFile(content.foregroundUrl, "/2_fg.jpg", content) }
            ImagePlaceholders.hide(loading)
            if (suc) {
                onReady()
            } else {
                Toast.makeText(this@ActivityCutout, R.string.video_load_failed_hint, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.iv_edit_back).setOnClickListener(this)
        findViewById<TextView>(R.id.iv_edit_save).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cutout_template).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cutout_background).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cutout_add_source).setOnClickListener(this)
        findViewById<View>(R.id.v_click_holder).setOnClickListener(this)
    }

    /**
     * Called when a page reports a picked template. The edit event is sent before anything is
     * checked or loaded.
     */
    override fun onItemSelected(bean: BeanContent) {
        currentBean = bean

        trackEditBegin(bean)

        // Readiness is checked again after the download, because the download only reports whether
        // the background arrived.
        if (LogUtil.isTemplateReady(this, bean)) {
            showCutout(bean)

        } else {
            downloadCutoutImages(bean) {
                if (LogUtil.isTemplateReady(this, bean)) {
                    showCutout(bean)
                } else {
                    Toast.makeText(this, R.string.video_load_failed_hint, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Decodes the template background and foreground and the user's photo. It then gives the root
     * view's size and the bitmaps to CutOutLayout and publishes the template name to the view
     * model.
     */
    private fun showCutout(content: BeanContent) {
        // Posted to the cutout view so that flRoot has been laid out before its width and height
        // are read.
        findViewById<View>(R.id.cl_cutout).post {
            val loading  = findViewById<ProgressBar>(R.id.pb_cutout)
            ImagePlaceholders.show(loading)
            val fileDir = LogUtil.getTemplateDir(AlbumApp.appContext(), content)
            val bg = BitmapFactory.decodeFile(fileDir + File.separator + "1_bg.jpg")
            val fg = BitmapFactory.decodeFile(fileDir + File.separator + "2_fg.jpg")
            val bmp = BitmapFactory.decodeFile(mediaSource!!.photoUri)
            val flRoot = findViewById<ConstraintLayout>(R.id.flRoot)
            // The root size is stored in CutOutLayout's shared fields before initBitmaps is
            // called.
            CutOutLayout.rootWidth = flRoot.width
            CutOutLayout.rootHeight = flRoot.height

            findViewById<CutOutLayout>(R.id.cl_cutout)
                    .initBitmaps(bg, fg, bmp)
            viewModel.templateName().setValue(content.name)
            ImagePlaceholders.hide(loading)
        }
    }

    /**
     * Opens the share panel and blocks the save button until the panel is closed, then captures
     * and saves on IO. The share event is sent right away, not after the file is written.
     */
    private fun saveCutout() {
        ImagePlaceholders.show(vmShare)
        findViewById<TextView>(R.id.iv_edit_save).isClickable = false
        // Clears the previous result so the panel stays empty until the new image is ready.
        resultImage?.setImageBitmap(null)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The file name carries the current time in milliseconds, so each save gets a new
                // name.
                val path = LogUtil.getSavePath(this@ActivityCutout,
                        "万能美图_" + System.currentTimeMillis() + ".png")
                outputPath = path
                // When capture returns null nothing is written, even though outputPath is already
                // set. The capture draws the views, so it runs on the main thread.
                withContext(Dispatchers.Main) { captureBitmap() }?.also {
                    saveBitmapToFile(it, path)
                }
            }
        }
        trackShareBegin()
    }

    /**
     * Returns the bitmap CutOutLayout produces for saving.
     */
    private fun captureBitmap(): Bitmap? {
        return findViewById<CutOutLayout>(R.id.cl_cutout).getSaveBitmap()
    }

    private fun trackShareBegin() {
        // No event is sent when no template is chosen or isVip is null. is_reward is 1 for true
        // and -1 for false.
        currentBean?.isVip?.also { vip ->
            EventTracker.track(
                    "mashare_pvbegin",
                    this,
                    "fodderpk_name", currentBean!!.mCatName,
                    "fodder_name", currentBean!!.name,
                    "is_reward", if (vip) 1 else -1
            )
        }
    }

    /**
     * Like trackShareBegin, it sends nothing when isVip is null.
     */
    private fun trackEditBegin(bean: BeanContent) {
        bean.isVip?.also { vip ->
            EventTracker.track(
                    "maedit_pvbegin",
                    this,
                    "fodderpk_name", bean.mCatName,
                    "fodder_name", bean.name,
                    "is_reward", if (vip) 1 else -1
            )
        }
    }

    /**
     * Scales the capture uniformly so that its shorter side reaches the target size, shrinking or
     * enlarging as needed. The result goes to the gallery, and the screen is then updated on the
     * main thread.
     */
    private suspend fun saveBitmapToFile(bitmap: Bitmap, filePath: String) {
        val matrix = Matrix()
        if (useLargeScale) {
            // Example: a 720x1280 capture with the 1440 target gives max(2.0, 1.125) = 2.0, so the
            // output is 1440x2560.
            val scale = max(1440 / bitmap.width.toFloat(), 1440 / bitmap.height.toFloat())
            matrix.postScale(scale, scale)
        } else {
            // Example: a 1000x2000 capture gives max(0.8, 0.4) = 0.8, so the output is 800x1600.
            val scale = max(800 / bitmap.width.toFloat(), 800 / bitmap.height.toFloat())
            matrix.postScale(scale, scale)
        }

        val saveBitmap =
            Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )

        // A mutable copy is needed when scaling returned the source or an immutable bitmap
        val effectedBmp =
            if (saveBitmap === bitmap || !saveBitmap.isMutable) {
                // The scaled intermediate is recycled only when it differs from both the copy and
                // the caller's bitmap, so the input bitmap is never recycled here.
                val mutableClone = saveBitmap.copy(saveBitmap.config, true)
                if (mutableClone !== saveBitmap
                ) {
                    if (saveBitmap !== bitmap
                            && !saveBitmap.isRecycled
                    ) saveBitmap.recycle()
                }
                mutableClone
            } else {
                saveBitmap
            }

        LogUtil.log(msg = "saveBitmap invoke")

        // The returned Uri is what all three share buttons send.
        photoUri = FaceDetector.saveToGallery(effectedBmp, this@ActivityCutout, filePath, true)
        // The result view and the refresh flag are updated only after the gallery write has
        // returned.
        withContext(Dispatchers.Main) {
            resultImage?.setImageBitmap(effectedBmp)
            RefreshState.setNeedRefresh(true)
        }
    }

    /**
     * Handles only results with code 100. The request code decides whether the returned image
     * replaces the background or the cutout source. A missing intent or extra throws inside the
     * try and is caught, so nothing changes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 100) {
            try {
                val result = data?.getParcelableExtra<MediaSource>("mediaSource")
                val bitmap = BitmapFactory.decodeFile(result!!.photoUri)

                if (requestCode == BEANCONTENT_BG) {
                    findViewById<CutOutLayout>(R.id.cl_cutout).bgBitmap = bitmap

                    findViewById<CutOutLayout>(R.id.cl_cutout).refreshBackground()

                } else if ( requestCode == BEANCONTENT_FG ) {
                    findViewById<CutOutLayout>(R.id.cl_cutout).replaceSource(bitmap)

                    findViewById<CutOutLayout>(R.id.cl_cutout).refreshSource()
                }
            } catch (e: Exception) {}
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_edit_back -> {
                // Back opens the detail screen for the same edit bean instead of simply returning.
                ActivityChangBgDetail.launch(this, editBean!!)
                finish()
            }
            R.id.iv_edit_save -> {
                // The popup shows a fake progress bar for about three seconds before saving
                // starts.
                popMediaSave.show(findViewById<RelativeLayout>(R.id.rl_cutout_container))
                lifecycleScope.launch {
                    // Steps i = 0..99 every 30 ms. At i = 99, i / 100 gives 0.99, which is raised
                    // to 1, so the popup ends full and the loop stops.
                    for (i in 0 until 100) {
                        delay(30)

                        var progress = i / 100f
                        progress = if (progress >= 0.99f) {
                            1f
                        } else {
                            progress
                        }
                        popMediaSave.setProgress(progress)

                        if (progress == 1f) {
                            break
                        }
                    }
                    saveCutout()
                }
            }
            // The template button asks for a new source image, and its result comes back with
            // BEANCONTENT_FG.
            R.id.tv_cutout_template -> {
                ActivityMediaSelect.launchForResult(this,
                        editBean!!, true, "cutout",true, BEANCONTENT_FG)
            }
            // The background button's result comes back with BEANCONTENT_BG and replaces only the
            // background.
            R.id.tv_cutout_background -> {
                ActivityMediaSelect.launchForResult(this,
                        editBean!!, false, "cutout",false, BEANCONTENT_BG)
            }
            // Opens the main screen and finishes this one. Any launch failure is caught and
            // ignored.
            R.id.iv_share_home -> {
                try {
                    startActivity(Intent(this, ActivityMain::class.java))
                    finish()
                } catch (e: Exception) {
                }
            }
            // Closing the panel hides it and enables the save button again, which saveCutout had
            // disabled.
            R.id.iv_share_close -> {
                ImagePlaceholders.hide(vmShare)

                findViewById<TextView>(R.id.iv_edit_save).isClickable = true
            }
            // Both chat buttons first check whether the target package is installed and show a
            // toast if it is not. The last argument picks session (false) or moments (true).
            R.id.ll_share_wx_session -> {
                if (ShareHelper.isInstalled(this, "com.tencent.mm")){
                    photoUri?.let {
                        this.shareHelper.shareToWeChat(this, it, false)
                    }
                }else{
                    ToastUtil.show("请安装微信")
                }
            }
            R.id.ll_share_wx_moments -> {
                if (ShareHelper.isInstalled(this, "com.tencent.mm")){
                    photoUri?.let {
                        this.shareHelper.shareToWeChat(this, it, true)
                    }
                }else{
                    ToastUtil.show("请安装微信")
                }
            }
            R.id.ll_share_more -> {
                // Hands the saved image to the general share sheet with an empty title.
                photoUri?.let {
                    shareHelper.share(
                        this,
                        "",
                        it,
                        "photo"
                    )
                }
            }
        }
    }

    /**
     * The two request codes tell onActivityResult which image a returned pick replaces.
     */
    companion object {
        const val BEANCONTENT_BG = 306
        const val BEANCONTENT_FG = 307
        @JvmStatic
        fun start(
                context: Context,
                mediaItem: MediaSource,
                editBean: BeanContent,
                from: String,
                finishOrigin: Boolean) {
            val intent = Intent(context, ActivityCutout::class.java)
                    .putExtra("mediaSource", mediaItem)
                    .putExtra("editBean", editBean)
                    .putExtra("from", from)

            context.startActivity(intent)

            // The caller is finished only when it is an Activity and finishOrigin is true.
            if (context is Activity && finishOrigin) {
                context.finish()
            }
        }
    }
}

/*
 * Shows one photo with a row of effects, sends the photo to a remote service to restyle it with
 * the chosen effect, and saves or shares the result. On create, the photo is decoded and turned
 * upright into `sourceBitmap`, then the first effect is selected. A selection makes sure the
 * effect's template file exists, downloading it if needed, then posts the photo and a downsampled
 * template and keeps each decoded result in `processedCache` under its list position. Saving draws
 * the root view to a bitmap, scales it, writes it to the gallery and shows an inflated share
 * panel. Everything runs in `lifecycleScope`, with file and network work moved to
 * `Dispatchers.IO`.
 */
package com.sydevo.albummaster.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.sydevo.albummaster.AlbumApp
import com.sydevo.albummaster.R
import com.sydevo.albummaster.adapter.EffectAdapter
import com.sydevo.albummaster.bean.BeanSpecialFunc
import com.sydevo.albummaster.bean.MediaSource
import com.sydevo.albummaster.net.ApiClient
import com.sydevo.albummaster.pop.PopMediaSave
import com.sydevo.albummaster.share.ShareHelper
import com.sydevo.albummaster.tools.FaceDetector
import com.sydevo.albummaster.tools.FileSaver
import com.sydevo.albummaster.tools.ImagePlaceholders
import com.sydevo.albummaster.analytics.EventTracker
import com.sydevo.albummaster.util.DeviceUtil
import com.sydevo.albummaster.util.FodderRepository
import com.sydevo.albummaster.util.LogUtil
import com.sydevo.albummaster.util.MediaUtil
import com.sydevo.albummaster.util.ToastUtil

import com.google.gson.JsonObject

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.awaitResponse

/**
 * The layout id can be overridden, but the default layout supplies every view id looked up below.
 * Clicks on views and on list items both come back to this class.
 */
class ActivityEffect(contentLayoutId: Int = R.layout.activity_effect) : ActivityBase(contentLayoutId),
    View.OnClickListener, OnItemClickListener {

    /**
     * Taken from the launching intent or from saved state; `onCreate` finishes the screen when
     * neither provides one, so later code uses `!!` on it.
     */
    private var mediaSource: MediaSource? = null
    private var previewBitmap: Bitmap? = null
    /**
     * The decoded, upright photo that every remote request encodes; stays null until `loadImage`
     * decodes it.
     */
    private var sourceBitmap: Bitmap? = null
    private var currentFunc: BeanSpecialFunc? = null
    /**
     * The running request coroutine; `onItemClick` refuses a new selection while it is active.
     */
    private var processJob: Job? = null
    private var pendingRunnable: Runnable? = null
    /**
     * Chooses the larger output size in `saveBitmapFile`; nothing in this class sets it to true.
     */
    private var highResolution: Boolean = false
    private var previewView: ImageView? = null
    /**
     * Gallery uri of the last saved image; the share buttons do nothing until it is set.
     */
    private var resultUri: Uri? = null
    private val baseUrl: String = "https://cdn.example/AlbumMaster/"
    /**
     * Sent with each request. If the platform id is empty, the tracker's device id is used, and an
     * empty string if that is null.
     */
    private val androidId: String by lazy {
        var id = DeviceUtil.getAndroidId(this@ActivityEffect)
        if (id.isEmpty()) {
            id = EventTracker.getDeviceId(this@ActivityEffect) ?: ""
        }
        id
    }
    private val effectItems: MutableList<BeanSpecialFunc> = mutableListOf()
    private var effectName: String = ""
    private val mainHandler = Handler(Looper.getMainLooper())
    private val shareHelper by lazy { ShareHelper() }
    private val popMediaSave by lazy { PopMediaSave(this@ActivityEffect) }
    /**
     * Inflating the stub happens once, on first access; that same step wires the panel's buttons
     * and sets `previewView`, so `previewView` stays null until the panel is first used.
     */
    private val shareView by lazy {
        val shareResult = findViewById<ViewStub>(R.id.vs_effect_share).inflate()
        shareResult.findViewById<View>(R.id.c_share_result_close).setOnClickListener(this@ActivityEffect)
        shareResult.findViewById<View>(R.id.c_share_result_home).setOnClickListener(this@ActivityEffect)
        shareResult.findViewById<LinearLayout>(R.id.ll_share_wx).setOnClickListener(this@ActivityEffect)
        shareResult.findViewById<LinearLayout>(R.id.ll_share_pyq).setOnClickListener(this@ActivityEffect)
        shareResult.findViewById<LinearLayout>(R.id.ll_share_qq).setOnClickListener(this@ActivityEffect)
        previewView = shareResult.findViewById(R.id.iv_share_img)
        shareResult
    }
    private val layoutManager by lazy { LinearLayoutManager(this@ActivityEffect, LinearLayoutManager.HORIZONTAL, false) }
    /**
     * Unsynchronised lazy init is enough because the adapter is only touched from main-thread
     * callbacks and coroutines.
     */
    private val effectAdapter by lazy(LazyThreadSafetyMode.NONE) {
        EffectAdapter(
            size = resources.getDimension(R.dimen.dp_98).toInt(),
        ).apply {
            setOnItemClickListener(this@ActivityEffect)
        }
    }

    /**
     * Adapter position of the effect being applied; `setResult` uses it as the cache key and the
     * highlighted row.
     */
    private var selectedIndex = -1
    /**
     * Results keyed by adapter position, so picking an effect again skips the network. The bitmaps
     * are recycled in `onDestroy`.
     */
    private val processedCache = hashMapOf<Int, Bitmap>()

    override fun onClick(v: View) {
        when (v.id) {
            // Only hides the panel; the saved file and `resultUri` stay for a later share.
            R.id.c_share_result_close -> ImagePlaceholders.hide(shareView)
            R.id.c_share_result_home -> {
                try {
                    startActivity(Intent(this, ActivityMain::class.java))
                    finish()
                } catch (e: Exception) {
                }
                return
            }
            R.id.ll_share_wx -> {
                // The two share buttons check the same package name and differ only in the boolean
                // passed to the share helper.
                if (ShareHelper.isInstalled(this, "com.tencent.mm")) {
                    resultUri?.let { shareHelper.shareToWeChat(this, it, false) }
                } else {
                    ToastUtil.show("请安装微信")
                }
                return
            }
            R.id.ll_share_pyq -> {
                if (ShareHelper.isInstalled(this, "com.tencent.mm")) {
                    resultUri?.let { shareHelper.shareToWeChat(this, it, true) }
                } else {
                    ToastUtil.show("请安装微信")
                }
                return
            }
            R.id.ll_share_qq -> {
                resultUri?.let { shareHelper.shareToQQ(this, "", it, "photo") }
                return
            }
            R.id.iv_effect_edit_back -> finish()
            R.id.iv_effect_edit_save -> {
                popMediaSave.show(findViewById<RelativeLayout>(R.id.rl_effect_container))
                // Shows the dialog at once, then animates it. The save itself starts after the
                // animation finishes.
                lifecycleScope.launch {
                    // Steps the save dialog's progress up to full before the capture is saved
                    for (progress in 0 until 100) {
                        delay(30)
                        var fraction = progress / 100f
                        if (fraction >= 0.99) {
                            fraction = 1f
                        }
                        popMediaSave.setProgress(fraction)
                        if (fraction == 1f) {
                            break
                        }
                    }
                    // Blocks a second save while this one runs; `saveBitmapFile` makes the button
                    // clickable again when it finishes.
                    findViewById<TextView>(R.id.iv_effect_edit_save).isClickable = false
                    saveImage()
                }
                return
            }
            // The holder is made clickable while an effect is loading or processing, so a tap
            // there gives this message instead of reaching other controls.
            R.id.v_effect_click_holder -> ToastUtil.show(R.string.text_loading)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mediaSource = intent.getParcelableExtra("mediaSource")
        effectName = intent.getStringExtra("effectName") ?: ""
        LogUtil.log(msg = "effectName: $effectName")
        // After recreation the intent may still carry the extra. Saved state is only read when the
        // intent yields nothing.
        if (mediaSource == null && savedInstanceState != null) {
            mediaSource = savedInstanceState.getParcelable("mediaSource")
        }

        if (mediaSource == null) {
            finish()
            return
        }

        // The list must be filled before `loadImage`, because its final step selects adapter item
        // 0.
        bindClicks()
        initRecycler()
        loadImage()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cached results are recycled separately below. `previewBitmap` can point at
        // `sourceBitmap` or at a cached entry, so it is not recycled on its own.
        recycleBitmaps(sourceBitmap)
        ImagePlaceholders.hide(findViewById<ProgressBar>(R.id.pb_effect))
        findViewById<View>(R.id.v_effect_click_holder).isClickable = false
        processedCache.values.forEach { recycleBitmaps(it) }
        processedCache.clear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("mediaSource", mediaSource)
    }

    private fun loadImage() {
        lifecycleScope.launch {
            // The rotation is read off the main thread and stored on the source, so `rotate` below
            // can use it.
            mediaSource!!.rotation = withContext(Dispatchers.IO) {
                MediaUtil.readRotation(mediaSource!!.photoUri, this@ActivityEffect)
            }
            // A width or height of 0 means the size is unknown, so it is read from the file. If
            // either is still 0 after that, the screen closes.
            if (mediaSource!!.width == 0 || mediaSource!!.height == 0) {
                val size = withContext(Dispatchers.IO) {
                    MediaUtil.readSize(mediaSource!!.photoUri)
                }
                mediaSource!!.width = size.width
                mediaSource!!.height = size.height
            }
            if (mediaSource!!.width == 0) {
                finish()
                return@launch
            }
            if (mediaSource!!.height == 0) {
                finish()
                return@launch
            }

            // Decodes within about 1920 px in RGB_565, which uses 2 bytes per pixel and has no
            // alpha. That bounds the memory of the bitmap that is later Base64-encoded for every
            // request.
            var res = MediaUtil.loadBitmap(
                ctx = this@ActivityEffect,
                path = mediaSource!!.photoUri,
                isBaseMinWidth = true,
                requestWidth = 1920,
                requestHeight = 1920,
                mConfig = Bitmap.Config.RGB_565
            )
            // Even without a bitmap the first effect is still selected, so the progress and holder
            // state is settled by the usual selection paths.
            if (res == null) {
                selectItem(effectAdapter.getItemOrNull(0), 0)
                return@launch
            }

            val isImageRotate90 = withContext(Dispatchers.IO) {
                MediaUtil.checkRotate90(mediaSource!!.photoUri)
            }
            // Two separate corrections are applied in order: a fixed 90-degree turn when the check
            // returns 1, then the stored rotation.
            if (isImageRotate90 == 1) {
                res = FaceDetector.rotate90(res)
            }
            res = FaceDetector.rotate(res, mediaSource!!.rotation)

            findViewById<ImageView>(R.id.v_effect_sticker_container).setImageBitmap(res)
            sourceBitmap = res
            previewBitmap = res
            selectItem(effectAdapter.getItemOrNull(0), 0)
        }
    }

    private fun bindClicks() {
        findViewById<ImageView>(R.id.iv_effect_edit_back).setOnClickListener(this)
        findViewById<TextView>(R.id.iv_effect_edit_save).setOnClickListener(this)
        findViewById<View>(R.id.v_effect_click_holder).setOnClickListener(this)
    }

    /**
     * Selections are rejected while a request coroutine is active. Template downloads are not
     * tracked by `processJob`.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (processJob?.isActive == true) {
            ToastUtil.show("正在处理中，请稍后")
            return
        }
        selectItem(effectAdapter.getItemOrNull(position), position)
    }

    /**
     * Shows the spinner and enables the tap holder first; every exit path below either applies the
     * item or turns both back off. A null item, such as when the list is empty, just clears that
     * state.
     */
    private fun selectItem(item: BeanSpecialFunc?, index: Int) {
        findViewById<View>(R.id.v_effect_click_holder).isClickable = true
        ImagePlaceholders.show(findViewById<ProgressBar>(R.id.pb_effect))
        if (item != null) {
            if (LogUtil.hasTemplate(this@ActivityEffect, item)) {
                applyItem(item, index)
            } else {
                // After a download reports success, the template check runs again; if the file is
                // still not recognised, the failure path runs instead of applying.
                downloadIcon(item) {
                    if (LogUtil.hasTemplate(this@ActivityEffect, item)) {
                        applyItem(item, index)
                    } else {
                        Toast.makeText(this@ActivityEffect, R.string.text_process_fail, Toast.LENGTH_SHORT).show()
                        ImagePlaceholders.hide(findViewById<ProgressBar>(R.id.pb_effect))
                        findViewById<View>(R.id.v_effect_click_holder).isClickable = false
                    }
                }
            }
        } else {
            ImagePlaceholders.hide(findViewById<ProgressBar>(R.id.pb_effect))
            findViewById<View>(R.id.v_effect_click_holder).isClickable = false
        }
    }

    /**
     * Index and item are recorded before the cache lookup, so a later `setResult` or save uses
     * this selection.
     */
    private fun applyItem(item: BeanSpecialFunc, index: Int) {
        lifecycleScope.launch {
            selectedIndex = index
            currentFunc = item
            trackEdit(item)
            val cached = processedCache[index]
            // Cache hit: shows the stored result and highlights the row without any request.
            if (cached != null) {
                previewBitmap = cached
                findViewById<ImageView>(R.id.v_effect_sticker_container).setImageBitmap(cached)
                effectAdapter.setSelectedPosition(index)
                ImagePlaceholders.hide(findViewById<ProgressBar>(R.id.pb_effect))
                findViewById<View>(R.id.v_effect_click_holder).isClickable = false
            } else {
                queueEdit(item)
            }
        }
    }

    /**
     * The work is wrapped in a runnable that is stored and then run at once; `setResult` clears
     * the stored reference when a result arrives.
     */
    private fun queueEdit(editItem: BeanSpecialFunc) {
        pendingRunnable = Runnable {
            processJob = lifecycleScope.launch {
                var errorMsg: String? = null
                val result = withContext(Dispatchers.IO) {
                    try {
                        // Any exception here, including a null `sourceBitmap` or a failed decode,
                        // is caught below and reported through the failure toast.
                        val imageStr = FaceDetector.bitmapToBase64(sourceBitmap!!)
                        val response = ApiClient.service().processImage(
                            "https://aimage.example/image/style/open/fusion",
                            buildParams(imageStr, editItem)
                        )
                        if (response.isSuccessful) {
                            val body = response.body()
                            if (body != null) {
                                LogUtil.log(msg = "process res : ${body.code}==${body.msg}")
                                // Only a body code of 6000 is treated as success, and only then is
                                // `records` decoded. Any other code, an unsuccessful HTTP status
                                // or an empty body gives null.
                                if (body.code == 6000) {
                                    FaceDetector.decodeBitmap(body.records!!.toByteArray())
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        errorMsg = e.message
                        null
                    }
                }
                if (result != null) {
                    setResult(result)
                } else {
                    LogUtil.log(msg = "errorMsg: $errorMsg")
                    Toast.makeText(this@ActivityEffect, R.string.text_process_fail, Toast.LENGTH_SHORT).show()
                    ImagePlaceholders.hide(findViewById<ProgressBar>(R.id.pb_effect))
                    findViewById<View>(R.id.v_effect_click_holder).isClickable = false
                }
            }
        }
        pendingRunnable?.run()
    }

    /**
     * Caches the result under `selectedIndex` and displays it. `previewBitmap` is not updated
     * here, only on a cache hit in `applyItem`.
     */
    private fun setResult(src: Bitmap) {
        pendingRunnable = null
        processedCache[selectedIndex] = src
        findViewById<ImageView>(R.id.v_effect_sticker_container).setImageBitmap(src)
        effectAdapter.setSelectedPosition(selectedIndex)
        ImagePlaceholders.hide(findViewById<ProgressBar>(R.id.pb_effect))
        findViewById<View>(R.id.v_effect_click_holder).isClickable = false
    }

    /**
     * Saves the template into the cache directory under its icon name, replacing any old copy. It
     * reports false when the response has no body or anything throws. `onSuccess` runs back on the
     * main thread.
     */
    private fun downloadIcon(func: BeanSpecialFunc, onSuccess: () -> Unit) {
        lifecycleScope.launch {
            val downOK = withContext(Dispatchers.IO) {
                try {
                    val resp = ApiClient.service()
                        .download(baseUrl + func.bigIconName)
                        .awaitResponse()
                    val body = resp.body() ?: return@withContext false
                    val savePath = "${cacheDir.absolutePath}${File.separator}${func.bigIconName}"
                    val file = File(savePath)
                    if (file.exists()) file.delete()
                    file.createNewFile()
                    FileSaver.writeBody(file, body) {}
                    true
                } catch (e: Exception) {
                    LogUtil.log(msg = "downLoadError==${func.bigIconName}==${e.message}")
                    false
                }
            }
            if (downOK) {
                onSuccess()
            } else {
                Toast.makeText(this@ActivityEffect, R.string.text_process_fail, Toast.LENGTH_SHORT).show()
                ImagePlaceholders.hide(findViewById<ProgressBar>(R.id.pb_effect))
                findViewById<View>(R.id.v_effect_click_holder).isClickable = false
            }
        }
    }

    /**
     * Builds the JSON body: the Base64 photo, device id, package name, device type and, when the
     * template decodes, the Base64 template.
     */
    private fun buildParams(base64Data: String, editItem: BeanSpecialFunc): JsonObject {
        val body = JsonObject()
        body.addProperty("image", base64Data)
        body.addProperty("androidId", androidId)
        body.addProperty("packageName", "YOUR_PACKAGE_NAME")
        body.addProperty("deviceType", "android")
        val options = BitmapFactory.Options()
        // A sample size of 4 decodes at a quarter of each side, for example 1200x1600 to 300x400.
        // That keeps the template payload small.
        options.inSampleSize = 4
        val bmImage = BitmapFactory.decodeFile(
            LogUtil.getTemplatePath(
                AlbumApp.appContext(),
                editItem
            ), options
        )
        // If the template file cannot be decoded, the `imageTemplate` field is left out. The
        // temporary bitmap is recycled once it has been encoded.
        bmImage?.let {
            body.addProperty("imageTemplate", FaceDetector.bitmapToBase64(it))
            it.recycle()
        }
        return body
    }

    private suspend fun saveBitmapFile(bitmap: Bitmap, filePath: String) {
        val shareWidth = 800f
        val matrix = Matrix()
        val scale: Float
        if (highResolution) {
            // The larger of the two ratios fits the shorter side to the target. For example, a
            // 1080x1920 capture gives max(800/1080, 800/1920) = 0.74 and becomes about 800x1422.
            // High resolution targets 1440 px instead.
            scale = Math.max((shareWidth * 1.8f) / bitmap.width, (shareWidth * 1.8f) / bitmap.height)
            matrix.postScale(scale, scale)
        } else {
            scale = Math.max(shareWidth / bitmap.width, shareWidth / bitmap.height)
            matrix.postScale(scale, scale)
        }
        var newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // The saved bitmap must be a mutable copy distinct from the source
        if (newBitmap === bitmap || !newBitmap.isMutable) {
            val scaledBitmap = newBitmap
            newBitmap = newBitmap.copy(newBitmap.config, true)
            if (newBitmap !== scaledBitmap && bitmap !== scaledBitmap && !scaledBitmap.isRecycled) {
                scaledBitmap.recycle()
            }
        }

        LogUtil.log(msg = "saveBitmap invoke")
        // Runs on the IO dispatcher inherited from `saveImage`. Only the view updates below move
        // back to the main thread.
        resultUri = FaceDetector.saveToGallery(newBitmap, this@ActivityEffect, filePath, true)
        withContext(Dispatchers.Main) {
            previewView?.setImageBitmap(newBitmap)
            findViewById<TextView>(R.id.iv_effect_edit_save).isClickable = true
        }
    }

    /**
     * Sized to the root layout. The canvas is filled with white first because RGB_565 has no
     * alpha, so any transparent area of the view comes out white.
     */
    private fun captureBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(
            findViewById<ConstraintLayout>(R.id.flRoot).width,
            findViewById<ConstraintLayout>(R.id.flRoot).height, Bitmap.Config.RGB_565
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        findViewById<ConstraintLayout>(R.id.flRoot).draw(canvas)
        return bitmap
    }

    /**
     * Shows the share panel with an empty preview right away; the preview is filled in once the
     * file is written. The share event is tracked at once, without waiting for the save.
     */
    private fun saveImage() {
        ImagePlaceholders.show(shareView)
        previewView?.setImageBitmap(null)

        lifecycleScope.launch(Dispatchers.IO) {
            val filePath = LogUtil.getSavePath(this@ActivityEffect, "万能美图_${System.currentTimeMillis()}.png")
            // The capture draws the views, so it runs on the main thread.
            val drawViewBitmap = withContext(Dispatchers.Main) { captureBitmap() }
            saveBitmapFile(drawViewBitmap, filePath)
        }
        trackShare()
    }

    private fun trackShare() {
        currentFunc?.let {
            EventTracker.track(
                "spshare_pvbegin", this@ActivityEffect,
                "fodderpk_name", it.eventName,
                "fodder_name", it.funcDes,
                "is_reward"
            )
        }
    }

    private fun trackEdit(editItem: BeanSpecialFunc) {
        EventTracker.track(
            "spedit_pvbegin", this@ActivityEffect,
            "fodderpk_name", editItem.eventName,
            "fodder_name", editItem.funcDes
        )
    }

    private fun recycleBitmaps(vararg bitmaps: Bitmap?) {
        bitmaps.forEach {
            if (it != null && !it.isRecycled) {
                it.recycle()
            }
        }
    }

    private fun initRecycler() {
        findViewById<RecyclerView>(R.id.rl_effect_cutout).apply {
            adapter = effectAdapter
            layoutManager = this@ActivityEffect.layoutManager
            itemAnimator?.changeDuration = 0
        }
        // Loaded synchronously, so the adapter already holds its items when `loadImage` later
        // selects position 0. A null result leaves the list empty.
        FodderRepository.loadEffects(this, effectName)?.let { effectItems.addAll(it) }
        effectAdapter.setNewInstance(effectItems)
    }

    companion object {
        @JvmStatic
        fun launch(
            context: Context,
            mediaItem: MediaSource,
            effectName: String,
            from: String,
            close: Boolean
        ) {
            // These extra keys match the ones `onCreate` reads.
            val intent = Intent(context, ActivityEffect::class.java)
                .putExtra("mediaSource", mediaItem)
                .putExtra("effectName", effectName)
                .putExtra("from", from)
            context.startActivity(intent)
            // The caller is finished only when it is an Activity and `close` is true.
            if (context is Activity && close) {
                context.finish()
            }
        }
    }

}

/*
 * Shows one wallpaper item passed in the intent and lets the user save it to the gallery or set it
 * as the system wallpaper, then shows a share panel. Both actions get the image through
 * loadWallpaperBitmap, which fills the wallpaperBitmap field. saveWallpaper fills imageUri, which
 * the share buttons read. setWallpaper stores its outcome in wallpaperSet and ends by calling
 * saveWallpaper. An EventMessage received on the main thread reads wallpaperSet and either shows a
 * failure toast or opens the share preview, while onCreate and onDestroy register and unregister
 * the EventBus subscription.
 */
package com.sydevo.albummaster.activity

import android.Manifest
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide

import com.sydevo.albummaster.AlbumApp
import com.sydevo.albummaster.R
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.analytics.EventTracker
import com.sydevo.albummaster.event.EventMessage
import com.sydevo.albummaster.tools.FaceDetector
import com.sydevo.albummaster.tools.FileSaver
import com.sydevo.albummaster.tools.ImagePlaceholders
import com.sydevo.albummaster.share.ShareHelper
import com.sydevo.albummaster.net.ApiClient
import com.sydevo.albummaster.pop.PopSaveWallPaper
import com.sydevo.albummaster.util.LogUtil
import com.sydevo.albummaster.util.ToastUtil

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.awaitResponse

class ActivityWallPaperDetail(contentLayoutId: Int = R.layout.activity_wallpaper_detail) :
    ActivityBase(contentLayoutId), View.OnClickListener {

    /**
     * Read from the "editBean" extra in initViews; most later steps dereference it with !!, so
     * they assume start() supplied a non-null item.
     */
    private var bean: BeanContent? = null
    /**
     * Holds the decoded image once loaded, so later saves, sets and previews reuse it instead of
     * reading disk or the network again.
     */
    private var wallpaperBitmap: Bitmap? = null
    /**
     * Stays null until saveWallpaper has a file on disk; while it is null, the three share buttons
     * do nothing.
     */
    private var imageUri: Uri? = null
    /**
     * Reset to false at the start of each setWallpaper call; onMessageEvent reads it with !!,
     * which relies on it never being assigned null.
     */
    private var wallpaperSet: Boolean? = false

    private val popSave by lazy { PopSaveWallPaper(this) }

    /**
     * A ViewStub can be inflated only once, and lazy makes sure that happens on first access only;
     * on that access it also wires the panel's click targets and fills pictureView and resultView.
     */
    private val shareView by lazy { findViewById<ViewStub>(R.id.layout_share).inflate().apply {
        findViewById<View>(R.id.iv_close).setOnClickListener(this@ActivityWallPaperDetail)
        findViewById<View>(R.id.tv_jiaocheng).setOnClickListener(this@ActivityWallPaperDetail)
        findViewById<LinearLayout>(R.id.share_text_wx).setOnClickListener(this@ActivityWallPaperDetail)
        findViewById<LinearLayout>(R.id.share_text_fq).setOnClickListener(this@ActivityWallPaperDetail)
        findViewById<LinearLayout>(R.id.share_text).setOnClickListener(this@ActivityWallPaperDetail)

        pictureView = this@apply.findViewById(R.id.picture)
        resultView = this@apply.findViewById(R.id.result)
    } }

    /**
     * These two stay null until shareView is first touched, because only its lazy initializer
     * assigns them.
     */
    var pictureView: ImageView? = null
    var resultView: TextView? = null

    private val shareHelper by lazy { ShareHelper() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)

        initViews()
    }

    private fun initViews() {
        bean = intent.getParcelableExtra("editBean")
        findViewById<ConstraintLayout>(R.id.cl_title).setOnClickListener(this)
        bean?.url?.let {
            val ivPhoto = findViewById<ImageView>(R.id.iv_picture)
            loadImage(it, ivPhoto)
        }
        findViewById<TextView>(R.id.tv_save).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_set_wallpaper).setOnClickListener(this)
        bean?.let {
            val isVip = it.isVip
            if (isVip != null) {
                // is_reward is sent as 1 for a VIP item and -1 otherwise; nothing is tracked when
                // isVip is null.
                EventTracker.track("waedit_pvbegin", this, "fodderpk_name", it.mCatName,
                    "fodder_name", it.name,
                    "is_reward", if (isVip) 1 else -1)
            }
        }
    }

    /**
     * Returns false right after asking for permission, and onRequestPermissionsResult only calls
     * super, so the pending save or set runs only on a later tap once the permission is held.
     */
    fun checkStoragePermission(): Boolean {
        return  if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 999)
            false
        } else true
    }

    fun loadImage(url: String?, imageView: ImageView) {
        // A null or empty URL passes the view to ImagePlaceholders.hide and skips Glide entirely.
        if(url.isNullOrEmpty()) {
            ImagePlaceholders.hide(imageView)
        }else {
            ImagePlaceholders.show(imageView)
            Glide.with(imageView.context).load(url).into(imageView)
        }
    }

    /**
     * Tries three sources in order: the bitmap held in memory, then tmp.png cached on disk, then a
     * download. Needs bean to be non-null. Returns null when the response has no body or the
     * download fails.
     */
    private suspend fun loadWallpaperBitmap(): Bitmap? {
        if(wallpaperBitmap != null ) {
            return wallpaperBitmap
        }
        // The path names a directory after the item's name under the app's files directory, and
        // mkdirs creates it so tmp.png can be written inside it.
        val bitmapFile = File("${filesDir.absolutePath}${File.separator}${bean!!.name}")
        if(!bitmapFile.exists()) bitmapFile.mkdirs()
        val wallpaperFile = File(bitmapFile.absolutePath, "tmp.png")

        val options = BitmapFactory.Options()
        // A sample size of 1 decodes at full resolution, so the bitmap matches the cached file
        // pixel for pixel.
        options.inSampleSize = 1

        if(wallpaperFile.exists()) {
            return BitmapFactory.decodeFile(wallpaperFile.absolutePath, options)
        }else {
            val apiService = ApiClient.service()
            // runCatching turns any exception thrown while waiting for the response into null, so
            // a failed request falls through to the final return null.
            apiService.download(bean!!.url).runCatching { awaitResponse() }.getOrNull()?.body()?.let {
                // Clears any earlier file before the body is written, so every decode reads only
                // the freshly written bytes.
                if(wallpaperFile.exists()) wallpaperFile.delete()
                wallpaperFile.createNewFile()
                FileSaver.writeBody(wallpaperFile, it) { }
                return BitmapFactory.decodeFile(wallpaperFile.absolutePath, options)
            }
        }
        return null
    }

    // 保存相册
    fun saveWallpaper() {
        // lifecycleScope starts on the main thread, so showing and hiding the progress bar happen
        // there, while the file work runs inside the IO block.
        lifecycleScope.launch {
            val pbLoading = findViewById<ProgressBar>(R.id.pb_loading)
            ImagePlaceholders.show(pbLoading)

            withContext(Dispatchers.IO) {
                val fileName = LogUtil.getSavePath(this@ActivityWallPaperDetail, "万能美图_${bean!!.name}.png")

                // If the target file already exists, it counts as saved and no load or gallery
                // write happens, so saving the same item twice reuses the earlier file.
                if (!File(fileName).exists()) {
                    wallpaperBitmap = loadWallpaperBitmap()
                    imageUri = wallpaperBitmap?.let {
                        FaceDetector.saveToGallery(it, AlbumApp.appContext()!!, fileName, true)
                    }
                }

                // The file's existence is the only test of success, so a bitmap that fails to load
                // or save ends here with the failure toast.
                if (!File(fileName).exists()) {
                    withContext(Dispatchers.Main) {
                        ToastUtil.show("壁纸保存失败")
                    }
                } else {
                    // 分享时使用
                    imageUri = withContext(Dispatchers.IO) {
                        FaceDetector.getContentUri(this@ActivityWallPaperDetail, fileName)
                    }
                    withContext(Dispatchers.Main) {
                        ToastUtil.show("壁纸已保存$fileName")
                    }
                }
            }

            ImagePlaceholders.hide(pbLoading)
        }
    }

    fun setWallpaper() {
        wallpaperSet = false
        // The pop-up is shown before the bitmap loads; while it is showing, onKeyDown swallows the
        // back key.
        popSave.showAt(findViewById(R.id.tv_set_wallpaper))

        lifecycleScope.launch {
            val pbLoading = findViewById<ProgressBar>(R.id.pb_loading)
            ImagePlaceholders.show(pbLoading)

            withContext(Dispatchers.IO) {
                wallpaperBitmap = loadWallpaperBitmap()

                wallpaperBitmap?.let {
                    // Set as soon as a bitmap is obtained, before setBitmap runs. The fallback
                    // below keeps it only when the image could be handed to another app, so true
                    // means that a bitmap was loaded and offered, not that the system applied it.
                    wallpaperSet = true
                    try {
                        // If setBitmap throws, the catch block hands the image to another app
                        // through ACTION_ATTACH_DATA instead.
                        WallpaperManager.getInstance(this@ActivityWallPaperDetail).setBitmap(it)
                    } catch (e: Exception) {
                        val intent = Intent(Intent.ACTION_ATTACH_DATA)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.putExtra("mimeType", "image/*")
                        // The image is inserted into MediaStore to obtain a URI for the intent; a
                        // null result means no intent is sent.
                        val wpForIntentUri = MediaStore.Images.Media.insertImage(contentResolver, it, null,null)
                        if (wpForIntentUri != null) {
                            intent.setData(Uri.parse(wpForIntentUri))
                            // Request code 303 is used here.
                            startActivityForResult(intent, 303)
                        }
                        wallpaperSet = wpForIntentUri != null
                    }
                }
            }

            ImagePlaceholders.hide(pbLoading)

            // Every run, whether or not the wallpaper was set, ends by saving a gallery copy,
            // which also prepares imageUri for sharing.
            withContext(Dispatchers.Main) {
                saveWallpaper()
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cl_title -> finish()
            // Touching shareView here inflates the panel if it was not shown yet.
            R.id.iv_close -> ImagePlaceholders.hide(shareView)
            R.id.tv_jiaocheng -> {
                try {
                    val intent = Intent(this, ActivityMain::class.java)
                    startActivity(intent)
                    // The exception from starting the activity is caught and ignored, so a failed
                    // start leaves this screen open.
                    finish()
                } catch (e : Exception) { }
            }
            R.id.tv_save -> {
                if(checkStoragePermission()) saveWallpaper()
            }
            R.id.tv_set_wallpaper -> {
                if(checkStoragePermission()) setWallpaper()
            }
            R.id.share_text_fq -> {
                // Both share buttons check the same package; the boolean passed to shareToWeChat
                // is the only difference between them.
                if (ShareHelper.isInstalled(this, "com.tencent.mm")) {
                    imageUri?.let {
                        shareHelper.shareToWeChat(this, it, true)
                    }
                } else {
                    ToastUtil.show("请安装微信")
                }
            }
            R.id.share_text_wx -> {
                if (ShareHelper.isInstalled(this, "com.tencent.mm")) {
                    imageUri?.let {
                        shareHelper.shareToWeChat(this, it, false)
                    }
                } else {
                    ToastUtil.show("请安装微信")
                }
            }
            R.id.share_text -> {
                imageUri?.let {
                    // An empty string and "photo" are passed as they stand; the call happens only
                    // after a save has set imageUri.
                    shareHelper.share(this, "", it, "photo")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)

        // Closing the pop-up here keeps it from outliving the activity window.
        popSave.dismiss()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true marks the back key as handled, so the activity is not closed while the
        // pop-up is up.
        if(popSave.isShowing && keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Runs on the main thread for any EventMessage, whatever its content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage?) {
        try {
            // The returned path is not used; its only effect is that a null bean throws here and
            // the catch below swallows it.
            LogUtil.getSavePath(this@ActivityWallPaperDetail, "万能美图_${bean!!.name}.png")

            if (wallpaperSet!!) {
                ToastUtil.show("设置壁纸成功")

                lifecycleScope.launch {
                    // 预览
                    ImagePlaceholders.show(shareView)
                    // This normally returns the bitmap already held in wallpaperBitmap, so no disk
                    // or network access is needed for the preview.
                    val bitmap = loadWallpaperBitmap()

                    bitmap?.let {
                        pictureView?.setImageBitmap(it)
                        // pictureView and resultView are set by the shareView initializer, which
                        // ran on the line that showed the panel above.
                        resultView?.text = "设置成功"
                    }

                    bean?.let {
                        val isVip = it.isVip
                        if (isVip != null) {
                            EventTracker.track("washare_pvbegin", this@ActivityWallPaperDetail,
                                "fodderpk_name", it.mCatName,
                                "fodder_name", it.name,
                                "is_reward", if (isVip) 1 else -1)
                        }
                    }
                }
            } else {
                ToastUtil.show("设置壁纸失败")
            }
        }catch (e: Exception) {
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen, and any exception
         * from starting it is caught and ignored.
         */
        fun start(context: Context, beanContent: BeanContent) {
            try {
                val intent = Intent(context, ActivityWallPaperDetail::class.java)
                intent.putExtra("editBean", beanContent)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e : Exception) {
            }
        }
    }
}

/*
 * Shows the device's JPEG, PNG and BMP images grouped into albums and lets the user pick one, then
 * sends it to editing, to a cutout preview or back to the caller. Startup runs the storage
 * permission check. If access is missing, it shows a permission panel and asks; otherwise it calls
 * startMediaLoading. That runs queryAlbums, whose IO-thread pass through queryMediaSources fills
 * mediaSourceMap and returns the album names handed to the ViewPager2 adapter, while getAlbum
 * serves those lists by name to AlbumProvider callers. A pick arrives in onMediaPicked, which
 * branches on needCutPhoto, startFrom and needScanFace, and a permanent denial leads through a
 * snackbar to system settings, with onResume reloading on return.
 */
package com.sydevo.albummaster.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.sydevo.albummaster.R
import com.sydevo.albummaster.adapter.MediaPagerAdapter
import com.sydevo.albummaster.analytics.EventTracker
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.bean.MediaSource
import com.sydevo.albummaster.callback.AlbumProvider
import com.sydevo.albummaster.callback.MediaEditCallback
import com.sydevo.albummaster.camera.ActivityCameraPreView
import com.sydevo.albummaster.pop.PopCutoutFailure
import com.sydevo.albummaster.util.LogUtil
import java.io.File
import java.util.HashMap
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen state comes from intent extras, which onCreate reads and onNewIntent reads again. Media
 * lists live in mediaSourceMap and are rebuilt by each queryAlbums run.
 */
class ActivityMediaSelect(contentLayoutId: Int = R.layout.activity_media_select) : ActivityBase(contentLayoutId), AlbumProvider, MediaEditCallback, View.OnClickListener {
    private val cutoutFailurePopup by lazy { PopCutoutFailure(this@ActivityMediaSelect) }
    private var editBean: BeanContent? = null
    /**
     * Keys are album names plus "ALL" and "Photos". It is cleared and refilled on an IO thread in
     * queryAlbums, so it holds nothing until the first load finishes.
     */
    private val mediaSourceMap by lazy {
        HashMap<String, LinkedList<MediaSource>>()
    }
    /**
     * The action opens app settings and sets returnedFromSettings, so that onResume checks the
     * permission again.
     */
    private val permissionSnackbar by lazy {
        Snackbar.make(window.decorView, "开启此权限来编辑和保存你的作品", Snackbar.LENGTH_LONG).apply {
            setAction("去开启"){
                openAppSettings(this@ActivityMediaSelect)
            }
        }
    }
    private var mediaPagerAdapter: MediaPagerAdapter? = null
    /**
     * Written only when checking after a permission result; true means the system will no longer
     * show the request dialog.
     */
    private var permissionPermanentlyDenied = false
    private var returnedFromSettings = false
    private var needScanFace = false
    /**
     * Defaults to true because launch never puts this extra; only launchForResult sets it.
     */
    private var needCutPhoto = true
    /**
     * Compared against "cutout", "effect" and "camera"; any other value, including null, takes the
     * default branches.
     */
    private var startFrom: String? = null
    companion object {
        private const val KEY_BEAN = "editBean"
        private const val KEY_NEED_SCAN = "needScanFace"
        private const val KEY_START_FROM = "startFrom"
        private const val KEY_NEED_CUT_PHOTO = "needCutPhoto"
        @JvmStatic
        fun launch(
            context: Context,
            editBean: BeanContent,
            needScanFace: Boolean,
            finishCurrent: Boolean = true,
            startFrom: String = "",
            enterAnim: Int = 0,
            exitAnim: Int = 0
        ) {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen. needCutPhoto is
            // not sent, so the picked photo always goes through the cutout path.
            val intent = Intent(context, ActivityMediaSelect::class.java)
            intent.putExtra(KEY_BEAN, editBean)
            intent.putExtra(KEY_NEED_SCAN, needScanFace)
            intent.putExtra(KEY_START_FROM, startFrom)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

            // The caller is finished only if it is an Activity that is not already finishing. The
            // transition animations are applied right after that finish.
            if (finishCurrent && context is Activity && !context.isFinishing) {
                context.finish()
                context.overridePendingTransition(enterAnim, exitAnim)
            }
        }

        @JvmStatic
        fun launchForResult(
            activity: Activity,
            editBean: BeanContent,
            needScanFace: Boolean,
            startFrom: String,
            needCutPhoto: Boolean,
            requestCode: Int
        ) {
            // No new-task flag is added here, since startActivityForResult must deliver the result
            // back to the caller. In the "cutout" flow that result comes from onEditDone with code
            // 100.
            val intent = Intent(activity, ActivityMediaSelect::class.java)
            intent.putExtra(KEY_BEAN, editBean)
            intent.putExtra(KEY_NEED_SCAN, needScanFace)
            intent.putExtra(KEY_START_FROM, startFrom)
            intent.putExtra(KEY_NEED_CUT_PHOTO, needCutPhoto)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * With requestPermission true, a missing permission triggers the system dialog. With false,
     * which is used after the dialog returns, it only records whether the denial is permanent and
     * shows the snackbar. When access is granted, either way goes straight to loading.
     */
    private fun checkStoragePermission(requestPermission: Boolean) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            findViewById<android.widget.LinearLayout>(R.id.ll_permission).visibility = View.VISIBLE
            findViewById<Group>(R.id.id_media_component_group).visibility = View.GONE
            if (requestPermission) {
                // This request code must match the one checked in onRequestPermissionsResult, or
                // the result is ignored.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    0x3E7
                )
            } else {
                // After a denial, a false rationale answer means "don't ask again" was chosen. In
                // that case only the settings screen can grant access.
                permissionPermanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                // The isShown check keeps repeated results from stacking the same snackbar.
                if (permissionPermanentlyDenied && !permissionSnackbar.isShown) {
                    permissionSnackbar.show()
                }
            }
        } else {
            startMediaLoading()
        }
    }

    /**
     * Uses the ALBUM column only on API 30+ and only when the cursor carries a non-null value for
     * it; otherwise the album is the parent folder name.
     */
    private fun resolveAlbumName(
        cursor: Cursor,
        filePath: String,
        isVideo: Boolean
    ): String {
        var albumName: String? = null
        if (Build.VERSION.SDK_INT >= 30) {
            val col = cursor.getColumnIndex(MediaStore.MediaColumns.ALBUM)
            if (col != -1 && !cursor.isNull(col)) {
                albumName = cursor.getString(col)
            }
        }
        if (albumName == null || albumName.isEmpty()) {
            // Fall back to the name of the file's parent folder
            val separatorIdx = filePath.lastIndexOf(File.separator)
            val path = filePath.substring(0, separatorIdx)
            val folderIdx = path.lastIndexOf(File.separator) + 1
            albumName = path.substring(folderIdx)
        }
        return albumName
    }

    private fun startMediaLoading() {
        // The analytics event fires before the coroutine starts, once per load.
        reportPhotoBegin()
        // Runs on the main thread, so the view changes happen before queryAlbums moves the query
        // to IO.
        lifecycleScope.launch {
            findViewById<android.widget.ProgressBar>(R.id.pb_media_query).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_select_hint).visibility = View.GONE
            findViewById<android.widget.LinearLayout>(R.id.ll_permission).visibility = View.GONE
            findViewById<Group>(R.id.id_media_component_group).visibility = View.VISIBLE
            queryAlbums()
        }
    }

    /**
     * Returns album names in order of first appearance. Since rows come newest-modified first, the
     * album holding the newest photo comes first.
     */
    private fun queryMediaSources(specialAlbum: String?): LinkedList<String> {
        val albumNames = LinkedList<String>()
        val allMedia = LinkedList<MediaSource>()
        val imageTypes = arrayOf(
            "image/jpeg",
            "image/png",
            "image/bmp"
        )
        // If building the projection fails, it becomes null, and the query then returns every
        // column.
        val imageProjection = try {
            arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
            )
        } catch (e: Exception) {
            LogUtil.log(msg = "queryImage==" + e.message)
            null
        }
        // Three placeholders, matched one by one to the three entries of imageTypes.
        val selection = "${MediaStore.Images.Media.MIME_TYPE}=? or ${MediaStore.Images.Media.MIME_TYPE}=? or ${MediaStore.Images.Media.MIME_TYPE}=? "
        val cursor = contentResolver?.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            imageProjection,
            selection,
            imageTypes,
            MediaStore.Files.FileColumns.DATE_MODIFIED + " desc "
        )
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                var albumList: LinkedList<MediaSource>? = null
                try {
                    // If resolving the album throws, albumList stays null, and the photo is then
                    // added only to the "ALL" and "Photos" lists.
                    val albumName = resolveAlbumName(cursor, filePath, false)
                    albumList = mediaSourceMap[albumName]
                    if (albumList == null) {
                        albumNames.add(albumName)
                        albumList = LinkedList()
                        mediaSourceMap[albumName] = albumList
                    }
                } catch (ignored: Exception) {}
                // Uses the file's own timestamp on disk rather than the DATE_MODIFIED column, and
                // 0 when the file no longer exists.
                val lastModified = if (File(filePath).exists()) File(filePath).lastModified() else 0L
                val widthIdx = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)
                val heightIdx = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)
                // -1 marks a missing width or height column.
                val width = if (widthIdx != -1) cursor.getInt(widthIdx) else -1
                val height = if (heightIdx != -1) cursor.getInt(heightIdx) else -1
                val mediaSource = MediaSource("", filePath, "photo", lastModified, 0L, width, height)
                allMedia.add(mediaSource)
                albumList?.add(mediaSource)
            }
            cursor.close()
            // "ALL" is set only when at least one image was found. "Photos" is always set to a
            // separate copy, so sorting one list does not affect the other.
            if (allMedia.isNotEmpty()) {
                mediaSourceMap["ALL"] = allMedia
            }
            mediaSourceMap["Photos"] = LinkedList(allMedia)
        }
        return albumNames
    }

    private fun openAppSettings(context: Context) {
        // Set before starting the intent, so onResume rechecks even if the fallback settings
        // screen is opened instead.
        returnedFromSettings = true
        try {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.data = Uri.fromParts("package", context.packageName, null)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Used when the app-details screen cannot be started; it opens the general settings
            // screen.
            val intent = Intent("android.settings.SETTINGS")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editBean = intent.getParcelableExtra(KEY_BEAN)
        needScanFace = intent.getBooleanExtra(KEY_NEED_SCAN, false)
        needCutPhoto = intent.getBooleanExtra(KEY_NEED_CUT_PHOTO, true)
        startFrom = intent.getStringExtra(KEY_START_FROM)
        // Asks for the permission at once, so loading can begin during creation if access is
        // already granted.
        checkStoragePermission(true)
        findViewById<ImageView>(R.id.iv_take_pic).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_media_sel_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_permission_req).setOnClickListener {
            checkStoragePermission(true)
        }
        // Camera capture and the title are hidden for callers that only want a photo returned as a
        // result.
        if (startFrom == "cutout") {
            findViewById<ImageView>(R.id.iv_take_pic).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_title).visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_take_pic).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
        }
    }

    /**
     * Only the extras and the camera and title visibility are refreshed here; the loaded albums
     * and the pager stay as they are.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        editBean = intent.getParcelableExtra(KEY_BEAN)
        needScanFace = intent.getBooleanExtra(KEY_NEED_SCAN, false)
        needCutPhoto = intent.getBooleanExtra(KEY_NEED_CUT_PHOTO, true)
        startFrom = intent.getStringExtra(KEY_START_FROM)
        if (startFrom == "cutout") {
            findViewById<ImageView>(R.id.iv_take_pic).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_title).visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_take_pic).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        // Image loads are paused while the screen is not in the foreground and resumed in
        // onResume.
        Glide.with(this).pauseRequests()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 0x3E7) {
            // Passes false so the dialog is not shown again. The check either loads media or,
            // after a denial, keeps the permission panel and may show the snackbar.
            checkStoragePermission(false)
        }
    }

    override fun onResume() {
        super.onResume()
        Glide.with(this).resumeRequests()
        // Rechecks only after openAppSettings; any other resume leaves the current state alone. If
        // access is still missing, the permission panel stays.
        if (returnedFromSettings) {
            returnedFromSettings = false
            val permissionGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            if (permissionGranted) {
                lifecycleScope.launch {
                    findViewById<android.widget.LinearLayout>(R.id.ll_permission).visibility = View.GONE
                    findViewById<Group>(R.id.id_media_component_group).visibility = View.VISIBLE
                    startMediaLoading()
                }
            }
        }
    }

    private fun openEditorFor(mediaBean: MediaSource) {
        // editBean!! throws if the screen was opened without the bean extra.
        ActivityEffect.launch(
            this@ActivityMediaSelect,
            mediaBean,
            editBean!!.name,
            "album",
            false
        )
    }

    private fun reportPhotoBegin() {
        // No event is sent when the start-from extra is absent. launch always sends one, with ""
        // by default, which reports "ma".
        if (startFrom != null) {
            EventTracker.track(
                "image_pvbegin",
                this@ActivityMediaSelect,
                "source",
                if (startFrom == "effect") "sp" else "ma"
            )
        }
    }

    override fun onEditDone(
        mediaBean: MediaSource,
        editBean: BeanContent,
        autoFinish: Boolean,
        from: String
    ) {
        // In the "cutout" flow, the pick and the bean are sent back with result code 100 and the
        // screen closes, instead of taking the base editing path.
        if (startFrom == "cutout") {
            val data = Intent()
            data.putExtra("mediaSource", mediaBean)
            data.putExtra("editBean", editBean)
            data.putExtra("from", from)
            setResult(100, data)
            finish()
        } else {
            super.onEditDone(mediaBean, editBean, autoFinish, from)
        }
    }

    private suspend fun queryAlbums() {
        // The map is cleared and rebuilt on the IO thread. The main thread only reads it through
        // getAlbum once this block has returned.
        val albumNames = withContext(Dispatchers.IO) {
            mediaSourceMap.clear()
            val list = LinkedList<String>()
            for (item in queryMediaSources(null)) {
                list.add(item)
            }
            // "ALL" is always the first page, even when no images were found and the map has no
            // "ALL" entry; getAlbum then returns null for it.
            list.add(0, "ALL")
            for (items in mediaSourceMap.values) {
                // Each list is sorted in place using MediaSource's own ordering, which replaces
                // the newest-first order from the query.
                items.sort()
            }
            list
        }
        findViewById<android.widget.ProgressBar>(R.id.pb_media_query).visibility = View.GONE
        findViewById<TextView>(R.id.tv_select_hint).visibility = View.VISIBLE
        mediaPagerAdapter = MediaPagerAdapter(supportFragmentManager, lifecycle, albumNames)
        val viewPager = findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.vp_media)
        viewPager.adapter = mediaPagerAdapter
        // Swiping is turned off, so the shown album changes only through setCurrentItem.
        viewPager.offscreenPageLimit = 1
        viewPager.isUserInputEnabled = false
        viewPager.setCurrentItem(0)
        // When coming from the camera, the popup is shown as soon as the albums are loaded,
        // offering a retake.
        if (startFrom == "camera") {
            cutoutFailurePopup.show(findViewById<ConstraintLayout>(R.id.cl_media_sel), "重新拍摄")
        }
    }

    override fun onMediaPicked(mediaBean: MediaSource) {
        // With cutting turned off, the pick goes straight to onEditDone. In the "cutout" flow,
        // that returns it to the caller as the result.
        if (!needCutPhoto) {
            onEditDone(mediaBean, editBean!!, true, "album")
            return
        }
        if (startFrom == "effect") {
            lifecycleScope.launch {
                // Decoding runs on IO; if it returns null, nothing further happens for this pick
                // in either preview branch.
                val bitmap = withContext(Dispatchers.IO) {
                    decodeBitmap(mediaBean.photoUri, mediaBean.rotation)
                }
                if (bitmap != null) {
                    // In the effect flow, the first callback opens the editor for the pick and the
                    // second does nothing.
                    showCutoutPreview(
                        findViewById<ConstraintLayout>(R.id.cl_media_sel),
                        bitmap,
                        {
                            openEditorFor(mediaBean)
                        },
                        {}
                    )
                }
            }
        } else {
            lifecycleScope.launch {
                val bitmap = withContext(Dispatchers.IO) {
                    decodeBitmap(mediaBean.photoUri, mediaBean.rotation)
                }
                // The cutout preview is only shown when face scanning was requested
                if (needScanFace) {
                    if (bitmap != null) {
                        showCutoutPreview(
                            findViewById<ConstraintLayout>(R.id.cl_media_sel),
                            bitmap,
                            {
                                loadingDialog.dismiss()
                                processAndEdit(
                                    mediaBean,
                                    editBean!!,
                                    findViewById<android.widget.ProgressBar>(R.id.pb_media_query),
                                    "album",
                                    true
                                )
                            },
                            {
                                // The second preview callback shows the popup that offers a
                                // different photo.
                                cutoutFailurePopup.show(
                                    findViewById<ConstraintLayout>(R.id.cl_media_sel),
                                    "去换一张"
                                )
                            }
                        )
                    }
                } else {
                    // Without face scanning, the pick goes to processing without a preview, though
                    // the bitmap is still decoded first.
                    processAndEdit(
                        mediaBean,
                        editBean!!,
                        findViewById<android.widget.ProgressBar>(R.id.pb_media_query),
                        "album",
                        true
                    )
                }
            }
        }
    }

    /**
     * Returns null for unknown names and for every name before loading has finished.
     */
    override fun getAlbum(albumName: String): LinkedList<MediaSource>? {
        return mediaSourceMap[albumName]
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_media_sel_cancel -> finish()
            // editBean!! throws if the bean extra was missing. startFrom is passed on as it is,
            // including null.
            R.id.iv_take_pic -> ActivityCameraPreView.start(this, editBean!!, startFrom, false)
        }
    }
}

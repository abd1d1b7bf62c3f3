/*
 * Checks the bundled data-file lookups, the template download and fusion calls made through
 * ApiClient, and the wallpaper detail screen's view, save and set flows under Robolectric. Before
 * each test, setUp reads TestServer.server, clears PhoneWallpaper.set and clears the file provider
 * roots, so every test starts with no recorded wallpaper. openWallpaperFromTab drives ActivityMain
 * to its second tab, taps the first wallpaper cell and builds ActivityWallPaperDetail from the
 * intent that tap started; the view, save and set tests all continue from it. The set test
 * installs PhoneWallpaper, which records the bitmap the screen hands to WallpaperManager, and then
 * sends the wallpaper-changed broadcast itself to finish the flow.
 */
package com.sydevo.albummaster

import android.Manifest
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.sydevo.albummaster.activity.ActivityMain
import com.sydevo.albummaster.activity.ActivityWallPaperDetail
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.config.RemoteConfig
import com.sydevo.albummaster.fragment.WallpaperFragment
import com.sydevo.albummaster.net.ApiClient
import com.sydevo.albummaster.tools.FaceDetector
import com.sydevo.albummaster.util.FodderRepository
import com.sydevo.albummaster.util.LogUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Stands in for the phone's wallpaper service: Robolectric's own ShadowWallpaperManager names
 * android.app.wallpaper.WallpaperDescription, which SDK 35's android-all lacks, so it can't load here.
 */
@Implements(WallpaperManager::class)
class PhoneWallpaper {
    /**
     * Replaces WallpaperManager.setBitmap with all four parameters. It records fullImage and
     * ignores the crop hint, the backup flag and which. It returns 1, a nonzero id, because the
     * platform uses 0 to report a failed set.
     */
    @Implementation
    fun setBitmap(fullImage: Bitmap, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        set = fullImage
        return 1
    }

    companion object {
        /**
         * Kept in the companion so the shadow instance and the test read the same value. setUp
         * resets it to null, so a non-null value can only come from the current test.
         */
        var set: Bitmap? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class DataAndWallpaperTest {
    /**
     * A getter rather than a stored value, because Robolectric builds a fresh application for each
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every url in the data file must start with this prefix. It is also the base for the template
     * download and for the missing wallpaper image.
     */
    private val cdn = "https://cdn.example/AlbumMaster/"

    @Before
    fun setUp() {
        TestServer.server
        PhoneWallpaper.set = null
        clearFileProviderRoots()
    }

    @Test
    fun dataFileGroupsLoadAndUnknownGroupIsNull() {
        // A known group must load, hence the !!. Each category must have items, each item must
        // carry its category's name as mCatName, and each item's url must lie under cdn.
        val categories = FodderRepository.loadCategories(app, "换背景")!!
        assertTrue(categories.size >= 2)
        categories.forEach { c ->
            assertTrue(c.list.isNotEmpty())
            c.list.forEach { assertEquals(c.name, it.mCatName); assertTrue(it.url!!.startsWith(cdn)) }
        }
        // At least one VIP item must carry both a foreground url and a people url besides its main
        // url.
        assertTrue(categories.flatMap { it.list }.any { it.isVip == true && it.foregroundUrl != null && it.peopleUrl != null })
        // The second category is used here, so the check would fail if loadFodderList returned the
        // first category no matter which name it was given.
        val second = FodderRepository.loadFodderList(app, "换背景", categories[1].name)!!
        assertEquals(categories[1].name, second[0].mCatName)
        // In the wallpaper group, the group and its only category have the same name.
        assertTrue(FodderRepository.loadFodderList(app, "壁纸", "壁纸")!!.isNotEmpty())
        val effect = FodderRepository.loadEffects(app, "漫画脸")!![0]
        assertTrue(effect.bigIconName.isNotEmpty() && effect.eventName.isNotEmpty() && effect.funcDes.isNotEmpty())

        // Unknown group, category or effect names answer null, not an empty list, so callers have
        // to handle null.
        assertNull(FodderRepository.loadCategories(app, "无此组"))
        assertNull(FodderRepository.loadFodderList(app, "换背景", "无此类"))
        assertNull(FodderRepository.loadEffects(app, "无此特效"))
    }

    @Test
    fun templateDownloadsAndFusionAnswersThroughTheHostSetting() {
        // The download call is executed synchronously, and its body bytes must decode as a bitmap;
        // this is the template that the fusion request carries.
        val template = ApiClient.service().download("${cdn}comic_1.png").execute().body()!!.bytes()
        assertNotNull(BitmapFactory.decodeByteArray(template, 0, template.size))

        // A solid 40 x 30 photo, so the fusion result can be checked for keeping the input size.
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2040C0.toInt()) }
        val body = JsonObject().apply {
            addProperty("image", FaceDetector.bitmapToBase64(photo))
            // NO_WRAP keeps the Base64 text on one line, like bitmapToBase64's output for the
            // image field.
            addProperty("imageTemplate", android.util.Base64.encodeToString(template, android.util.Base64.NO_WRAP))
        }
        val url = "https://aimage.example/image/style/open/fusion"
        // processImage is a suspend call, so it runs under runBlocking on the test thread.
        val ok = runBlocking { ApiClient.service().processImage(url, body) }.body()!!
        // 6000 is the success code. records holds the fused image as text, and
        // FaceDetector.decodeBitmap turns its bytes back into a bitmap of 40 x 30, the photo's
        // size.
        assertEquals(6000, ok.code)
        val result = FaceDetector.decodeBitmap(ok.records!!.toByteArray())!!
        assertEquals(40, result.width)
        assertEquals(30, result.height)

        // The same body with an image that is not a picture must fail: another code, a message and
        // no records.
        body.addProperty("image", "not an image")
        val bad = runBlocking { ApiClient.service().processImage(url, body) }.body()!!
        assertNotEquals(6000, bad.code)
        assertNotNull(bad.msg)
        assertNull(bad.records)
    }

    /** Opens the second home tab and taps the first wallpaper; answers the detail built from the started intent. */
    private fun openWallpaperFromTab(): Pair<BeanContent, ActivityWallPaperDetail> {
        RemoteConfig.setProtocolAccepted(true)
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tablayout).getTabAt(1)!!.select()
        // Idling runs the tab's pending fragment work and the list binding, so the lookups below
        // can find the WallpaperFragment and its cells.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = main.supportFragmentManager.fragments.first { it is WallpaperFragment }
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_list)
        val first = FodderRepository.loadFodderList(app, "壁纸", "壁纸")!![0]
        // The first cell shows the first item of the wallpaper list, so the grid keeps the data
        // file's order.
        assertEquals(first.name, list.getChildAt(0).findViewById<TextView>(R.id.tv_name).text.toString())
        list.getChildAt(0).performClick()
        // The started intent is taken off the shadow and reused to build the detail, so the detail
        // receives the same editBean extra the tap put in.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ActivityWallPaperDetail::class.java.name, intent.component!!.className)
        assertEquals(first, intent.getParcelableExtra<BeanContent>("editBean"))
        return first to Robolectric.buildActivity(ActivityWallPaperDetail::class.java, intent).setup().get()
    }

    @Test
    fun wallpaperOpensFromSecondTabAndItsImageLoadsFromTheServer() {
        val detail = openWallpaperFromTab().second
        val picture = detail.findViewById<ImageView>(R.id.iv_picture)
        assertEquals(View.VISIBLE, picture.visibility)
        // The drawable is set only once the image has been fetched from the server, so a visible
        // ImageView alone proves nothing.
        idleUntil { picture.drawable != null }
        // Tapping the title bar finishes the detail.
        detail.findViewById<View>(R.id.cl_title).performClick()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun saveAsksPermissionFirstThenWritesTheGalleryPng() {
        // Storage is denied before the screen opens, so the first save tap has to request
        // permission rather than write.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (bean, detail) = openWallpaperFromTab()
        // The gallery path for a file name built from the item's name. The save toast ends with
        // this path, and the set flow writes to the same place.
        val path = LogUtil.getSavePath(detail, "万能美图_${bean.name}.png")
        detail.findViewById<View>(R.id.tv_save).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Request code 999 shows that the tap asked for storage.
        assertEquals(999, shadowOf(detail).lastRequestedPermission.requestCode)
        // Real time is allowed to pass and the looper is idled again, so a write started despite
        // the denial would have had time to land.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(File(path).exists())

        // Once the permissions are granted, the same tap writes the PNG, shows a toast ending in
        // its path, and leaves a non-empty tmp.png in a folder named after the item under
        // filesDir.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        detail.findViewById<View>(R.id.tv_save).performClick()
        idleUntil { ShadowToast.showedToast("壁纸已保存$path") }
        assertNotNull(BitmapFactory.decodeFile(path))
        assertTrue(File(detail.filesDir, "${bean.name}/tmp.png").length() > 0)
    }

    @Test
    @Config(shadows = [PhoneWallpaper::class])
    fun setWallpaperEndsInSuccessToastAndSharePanel() {
        // Storage is granted first, so the set tap goes straight to saving and setting.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (bean, detail) = openWallpaperFromTab()
        val path = LogUtil.getSavePath(detail, "万能美图_${bean.name}.png")
        detail.findViewById<View>(R.id.tv_set_wallpaper).performClick()
        // The progress popup appears synchronously on the tap.
        val popup = detail.findViewById<View>(R.id.pb_set_wallpaper)
        assertNotNull(popup)
        // onKeyDown returns true for back while the popup shows, so the key is consumed and the
        // screen stays open.
        assertTrue(detail.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // Setting the wallpaper also saves the image to the gallery path; the test needs both the
        // recorded bitmap and the save toast before it goes on.
        idleUntil { PhoneWallpaper.set != null && ShadowToast.showedToast("壁纸已保存$path") }
        // With the bitmap set, the popup stays and no success toast appears: the screen waits for
        // the system's broadcast, not for setBitmap's return.
        assertNotNull(detail.findViewById(R.id.pb_set_wallpaper))
        assertFalse(ShadowToast.showedToast("设置壁纸成功"))

        // The system announces the new wallpaper; Robolectric's WallpaperManager doesn't, so the test does.
        app.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
        // The broadcast swaps the popup for a result view whose picture loads and whose result
        // text reads as set.
        idleUntil { detail.findViewById<ImageView>(R.id.picture)?.drawable != null }
        assertNull(detail.findViewById(R.id.pb_set_wallpaper))
        assertTrue(ShadowToast.showedToast("设置壁纸成功"))
        assertEquals("设置成功", detail.findViewById<TextView>(R.id.result).text.toString())

        // Before a package named com.tencent.mm is installed, this share only toasts and starts
        // nothing; after it is installed, the share starts ACTION_SEND with the saved file's
        // content Uri.
        detail.findViewById<View>(R.id.share_text_wx).performClick()
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(detail).nextStartedActivity)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        detail.findViewById<View>(R.id.share_text_wx).performClick()
        val share = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(FaceDetector.getContentUri(detail, path), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun aSetWithoutAnImageEndsInTheFailureToastAfterTenSeconds() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The url lies under the server's prefix but names no image there, so the save fails.
        ActivityWallPaperDetail.start(app, BeanContent("无图", "壁纸", url = "${cdn}wallpaper/missing.png"))
        val detail = Robolectric.buildActivity(ActivityWallPaperDetail::class.java, shadowOf(app).nextStartedActivity).setup().get()
        detail.findViewById<View>(R.id.tv_set_wallpaper).performClick()
        idleUntil { ShadowToast.showedToast("壁纸保存失败") }
        // The failure toast does not close the popup. Only 10 seconds of looper time, advanced by
        // idleFor, close it and show the set-failure toast.
        assertNotNull(detail.findViewById(R.id.pb_set_wallpaper))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNull(detail.findViewById(R.id.pb_set_wallpaper))
        assertTrue(ShadowToast.showedToast("设置壁纸失败"))

        // No server answers at all (offline): the save fails the same way.
        ActivityWallPaperDetail.start(app, BeanContent("离线", "壁纸", url = "http://127.0.0.1:1/wallpaper.png"))
        val offline = Robolectric.buildActivity(ActivityWallPaperDetail::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The first half already showed the same failure toast, so the toasts are reset; otherwise
        // the last wait would be met by the old one.
        ShadowToast.reset()
        offline.findViewById<View>(R.id.tv_save).performClick()
        idleUntil { ShadowToast.showedToast("壁纸保存失败") }
    }
}

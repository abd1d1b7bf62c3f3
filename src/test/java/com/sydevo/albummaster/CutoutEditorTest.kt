/*
 * Robolectric tests for the cutout editor: opening it on a template, failed downloads, replacing
 * the background and the person, saving and sharing, and going back. Templates come from the asset
 * data file through FodderRepository, layers are compared with images under stubs/cdn, and most
 * steps wait with idleUntil until the view model's template name changes.
 */
package com.sydevo.albummaster

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.sydevo.albummaster.activity.ActivityChangBgDetail
import com.sydevo.albummaster.activity.ActivityCutout
import com.sydevo.albummaster.activity.ActivityMain
import com.sydevo.albummaster.activity.ActivityMediaSelect
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.bean.MediaSource
import com.sydevo.albummaster.fragment.CategoryPageFragment
import com.sydevo.albummaster.tools.FaceDetector
import com.sydevo.albummaster.util.FodderRepository
import com.sydevo.albummaster.util.LogUtil
import com.sydevo.albummaster.view.CutOutLayout
import common.base.ui.edit.cutout.viewmodel.CutoutViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CutoutEditorTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * These are the items of one category in one group of the data file, and !! fails the test if
     * the data is missing.
     */
    private val city get() = FodderRepository.loadFodderList(app, "换背景", "城市")!!

    @Before
    fun setUp() {
        TestServer.server
        clearFileProviderRoots()
    }

    /**
     * Writes a solid 300 x 400 PNG to internal files, and a second call with the same name
     * overwrites it.
     */
    private fun photo(name: String, color: Int) = File(app.filesDir, name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The editor is started through its own start method from a throwaway host, and the captured
     * intent is replayed; withBean = false strips editBean to reach the missing-extra path.
     */
    private fun open(bean: BeanContent, withBean: Boolean = true): ActivityCutout {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityCutout.start(host, MediaSource(path = photo("photo.png", Color.RED).absolutePath), bean, "album", false)
        val intent = shadowOf(host).nextStartedActivity
        if (!withBean) intent.removeExtra("editBean")
        return Robolectric.buildActivity(ActivityCutout::class.java, intent).setup().get()
    }

    /**
     * ViewModelProvider on the same activity returns the instance the activity itself uses, so
     * this reads the live template name.
     */
    private fun ActivityCutout.name() = ViewModelProvider(this).get(CutoutViewModel::class.java).templateName().value
    /**
     * Child indexes follow CutOutLayout's order of 0 background, 1 photo and 2 foreground, and the
     * result is null when the layer has no bitmap drawable.
     */
    private fun ActivityCutout.layer(i: Int) =
        ((findViewById<CutOutLayout>(R.id.cl_cutout).getChildAt(i) as ImageView).drawable as BitmapDrawable?)?.bitmap
    /**
     * Paths are relative to the test's working directory.
     */
    private fun stub(path: String) = BitmapFactory.decodeFile("stubs/cdn/$path")

    @Test
    fun openingSelectsTheBeanOnceAndComposesIt() {
        val bean = city[0]
        val a = open(bean)
        idleUntil { a.name() == bean.name }
        // After opening on the first template there are two tabs with the second selected, the
        // background and foreground equal the stub files, and the red photo sits in the middle
        // layer.
        val tabs = a.findViewById<TabLayout>(R.id.tl_cutout)
        assertEquals(2 to 1, tabs.tabCount to tabs.selectedTabPosition)
        assertTrue(a.layer(0)!!.sameAs(stub("bg/city_1.png")))
        assertEquals(Color.RED, a.layer(1)!!.getPixel(5, 5))
        assertTrue(a.layer(2)!!.sameAs(stub("fg/city_1.png")))
        assertEquals("-1", a.initialSelectedName("城市"))
        // a tapped template without foreground is ready with its background alone
        val rv = a.supportFragmentManager.fragments.single { it is CategoryPageFragment && it.isResumed }.requireView().findViewById<RecyclerView>(R.id.rv_list)
        // Tapping the second item in the visible page's list switches the template, and its
        // background replaces the first.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleUntil { a.name() == city[1].name }
        assertTrue(a.layer(0)!!.sameAs(stub("bg/city_2.png")))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingExtraFinishes() {
        // Without editBean, the activity finishes during setup.
        assertTrue(open(city[0], withBean = false).isFinishing)
    }

    @Test
    fun failedDownloadToasts() {
        val a = open(city[0])
        idleUntil { a.name() == city[0].name }
        val hint = a.getString(R.string.video_load_failed_hint)
        // A template whose background can't be downloaded leads to the failure toast.
        a.onItemSelected(BeanContent("无图", "城市", url = "https://cdn.example/AlbumMaster/bg/missing.png"))
        idleUntil { ShadowToast.getTextOfLatestToast() == hint }
        ShadowToast.reset()
        // the background came but the named foreground did not: still not ready
        a.onItemSelected(BeanContent("无前景", "城市", url = city[0].url, foregroundUrl = "https://cdn.example/AlbumMaster/fg/missing.png"))
        idleUntil { ShadowToast.getTextOfLatestToast() == hint }
        // Neither failed selection changed the current template.
        assertEquals(city[0].name, a.name())
    }

    @Test
    fun buttonsPickReplacementsForBackgroundAndPerson() {
        val a = open(city[0])
        idleUntil { a.name() == city[0].name }
        // Each row pairs a button with the request code it must use and the layer its result
        // replaces: the background button with 306 and layer 0, and the template button with 307
        // and layer 1.
        for ((button, code, layer) in listOf(Triple(R.id.tv_cutout_background, 306, 0), Triple(R.id.tv_cutout_template, 307, 1))) {
            a.findViewById<View>(button).performClick()
            val pick = shadowOf(a).nextStartedActivityForResult
            assertEquals(ActivityMediaSelect::class.java.name, pick.intent.component!!.className)
            assertEquals(code, pick.requestCode)
            assertEquals("cutout", pick.intent.getStringExtra("startFrom"))
            val picked = photo("pick$code.png", Color.BLUE)
            // The result comes back with code 100 and a mediaSource extra, after which the
            // replaced layer turns blue.
            shadowOf(a).receiveResult(pick.intent, 100, Intent().putExtra("mediaSource", MediaSource(path = picked.absolutePath)))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(Color.BLUE, a.layer(layer)!!.getPixel(5, 5))
        }
        // Replacing both layers never touches the foreground.
        assertTrue(a.layer(2)!!.sameAs(stub("fg/city_1.png")))
    }

    @Test
    fun saveWritesPngAndSharePanelShares() {
        val a = open(city[0])
        idleUntil { a.name() == city[0].name }
        val save = a.findViewById<View>(R.id.iv_edit_save)
        // The flag noted here must still be false once the save is done.
        val drawnOffMain = a.findViewById<CutOutLayout>(R.id.cl_cutout).noteDrawnOffMain()
        save.performClick()
        val bar = a.findViewById<ProgressBar>(R.id.pb_save_progress)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // Partway through, the progress bar shows a value strictly between 0 and 100 and is still
        // attached.
        assertTrue(bar.progress in 1..99 && bar.isAttachedToWindow)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(100, bar.progress)
        // When the save is done the bar reaches 100 and is removed from the hierarchy.
        assertNull(a.findViewById(R.id.pb_save_progress))
        // The save folder is found as the parent of any path getSavePath returns.
        val dir = File(LogUtil.getSavePath(a, "x")).parentFile!!
        idleUntil { (a.findViewById<ImageView>(R.id.ivResult).drawable as BitmapDrawable?)?.bitmap != null }
        // Exactly one file with the save prefix must be there.
        val file = dir.listFiles()!!.single { it.name.startsWith("万能美图_") }
        assertFalse(drawnOffMain.get())
        // The first four bytes must be the PNG signature, read as Latin-1 so that 0x89 maps to a
        // single char.
        assertEquals("\u0089PNG", String(file.readBytes().copyOf(4), Charsets.ISO_8859_1))
        val png = BitmapFactory.decodeFile(file.path)
        assertEquals(800 to 1000, png.width to png.height)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cl_share_layout).visibility)
        // While the share panel shows, the save button is not clickable.
        assertTrue(!save.isClickable)
        val uri = FaceDetector.getContentUri(a, file.path)

        // With the share target's package not installed, tapping shows a toast and starts nothing.
        a.findViewById<View>(R.id.ll_share_wx_session).performClick()
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        // Once the package is installed, both buttons send ACTION_SEND straight to a component of
        // it with the saved file's content uri.
        for ((button, ui) in listOf(R.id.ll_share_wx_session to "ShareImgUI", R.id.ll_share_wx_moments to "ShareToTimeLineUI")) {
            a.findViewById<View>(button).performClick()
            val sent = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_SEND, sent.action)
            assertEquals("com.tencent.mm.ui.tools.$ui", sent.component!!.className)
            assertEquals(uri, sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        // The more button wraps the same stream in a chooser.
        a.findViewById<View>(R.id.ll_share_more).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(uri, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // Closing the panel hides it and makes save clickable again, and home then starts the main
        // screen and finishes the editor.
        a.findViewById<View>(R.id.iv_share_close).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.cl_share_layout).visibility)
        assertTrue(save.isClickable)
        a.findViewById<View>(R.id.iv_share_home).performClick()
        assertEquals(ActivityMain::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun saveBeforeAnyTemplateIsChosenStillSaves() = failOnCrash {
        // A bean named in no category selects nothing, yet saving still yields a result image and
        // the template name stays null.
        val a = open(BeanContent("无此模板", "无此分类", url = city[0].url))
        idleUntil { a.findViewById<TabLayout>(R.id.tl_cutout).tabCount == 2 }
        a.findViewById<View>(R.id.iv_edit_save).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil { (a.findViewById<ImageView>(R.id.ivResult).drawable as BitmapDrawable?)?.bitmap != null }
        assertNull(a.name())
    }

    @Test
    fun backReopensTheDetail() {
        // Back hands the same bean to the detail screen under editBean and finishes the editor.
        val a = open(city[2])
        a.findViewById<View>(R.id.iv_edit_back).performClick()
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(ActivityChangBgDetail::class.java.name, detail.component!!.className)
        assertEquals(city[2], detail.getParcelableExtra<BeanContent>("editBean"))
        assertTrue(a.isFinishing)
    }
}

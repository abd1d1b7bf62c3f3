/*
 * Drives the effect screens: ActivityEffectDetail with and without its item, the ActivityEffect
 * editor opened from the intent ActivityEffect.launch builds, and the editor's failure paths.
 * setUp makes undecodable data decode to nothing, which the broken-photo and bad-template cases
 * depend on. photo writes a JPEG tagged for a quarter turn, so the editor's upright image comes
 * out 100 wide and 200 tall. The helpers read the editor's state from its views: shown is the
 * sticker container's bitmap, busy is the pb_effect visibility, and itemView lays the effect list
 * out so view holders exist. placeTemplate writes a template into cacheDir, so a tap skips the
 * download.
 */
package com.sydevo.albummaster

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.sydevo.albummaster.activity.ActivityEffect
import com.sydevo.albummaster.activity.ActivityEffectDetail
import com.sydevo.albummaster.activity.ActivityMediaSelect
import com.sydevo.albummaster.adapter.EffectAdapter
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.bean.BeanEffectPageItem
import com.sydevo.albummaster.bean.MediaSource
import com.sydevo.albummaster.tools.FaceDetector
import com.sydevo.albummaster.util.LogUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EffectTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // As on a device, data that is no image decodes to nothing (not to a blank 100 x 100).
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        clearFileProviderRoots()
    }

    @Test
    fun detailShowsTheEffectUnlocksIntoMediaSelectAndAsksBeforeLeaving() {
        // Without the item the screen keeps its layout and its buttons do nothing.
        val bare = Robolectric.buildActivity(ActivityEffectDetail::class.java, Intent(app, ActivityEffectDetail::class.java)).setup().get()
        // An intent without effectPageItem: tapping unlock starts no activity.
        bare.findViewById<View>(R.id.ll_effect_detail_unlock_btn).performClick()
        assertNull(shadowOf(bare).nextStartedActivity)

        // As the asserts below show, the first four arguments end up as the head title, the
        // thumbnail resource, the title and the description.
        val item = BeanEffectPageItem("漫画脸", R.drawable.icon_ps1, "日漫风", "一键变成漫画", "comic")
        val intent = Intent(app, ActivityEffectDetail::class.java).putExtra("effectPageItem", item)
        val detail = Robolectric.buildActivity(ActivityEffectDetail::class.java, intent).setup().get()
        assertEquals("漫画脸", detail.findViewById<TextView>(R.id.tv_effect_detail_head_title).text)
        assertEquals("日漫风", detail.findViewById<TextView>(R.id.tv_effect_detail_title).text)
        assertEquals("一键变成漫画", detail.findViewById<TextView>(R.id.tv_effect_detail_des).text)
        val thumb = detail.findViewById<ImageView>(R.id.tv_effect_detail_thumb).drawable
        // createdFromResId proves the thumbnail was decoded from the item's drawable resource.
        assertEquals(R.drawable.icon_ps1, shadowOf((thumb as BitmapDrawable).bitmap).createdFromResId)

        detail.findViewById<View>(R.id.ll_effect_detail_unlock_btn).performClick()
        // Unlock opens media select with startFrom "effect", with face scanning on, and with an
        // editBean named after the head title in edit mode "effect". The detail stays open.
        val select = shadowOf(detail).nextStartedActivity
        assertEquals(ActivityMediaSelect::class.java.name, select.component!!.className)
        assertEquals("effect", select.getStringExtra("startFrom"))
        assertTrue(select.getBooleanExtra("needScanFace", false))
        val bean = select.getParcelableExtra<BeanContent>("editBean")!!
        assertEquals("漫画脸", bean.name)
        assertEquals("effect", bean.editMode)
        assertFalse(detail.isFinishing)

        val back = detail.findViewById<View>(R.id.iv_effect_detail_back)
        // Back does not finish. It adds an exit dialog as the container's last child, and the
        // dialog's title ends with the effect's title.
        back.performClick()
        val container = detail.findViewById<ViewGroup>(R.id.cl_effect_detail_container)
        val title = container.getChildAt(container.childCount - 1).findViewById<TextView>(R.id.tv_exit_title)
        assertTrue(title.text.endsWith("日漫风"))
        // Cancel removes the dialog, so tv_exit_title is no longer found. A second back followed
        // by confirm finishes the screen.
        detail.findViewById<View>(R.id.tv_exit_cancel).performClick()
        assertNull(detail.findViewById(R.id.tv_exit_title))
        assertFalse(detail.isFinishing)
        back.performClick()
        detail.findViewById<View>(R.id.tv_exit_confirm).performClick()
        assertTrue(detail.isFinishing)
    }

    /** A 200 x 100 red JPEG whose EXIF asks for a quarter turn. */
    private fun photo(): File {
        // A fixed name, so every call overwrites the same file.
        val file = File(app.filesDir, "photo.jpg")
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF0000.toInt()) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The orientation tag is written after compression, because compress records no rotation.
        // A 90 degree turn swaps 200 x 100 into the 100 x 200 asserted later.
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return file
    }

    /** Starts the editor from the intent ActivityEffect.launch builds. */
    private fun openEditor(path: String, effectName: String = "漫画脸"): ActivityEffect {
        TestServer.server
        // A plain Activity hosts the launch. It must stay unfinished after launch, and the editor
        // is built from the intent it started.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityEffect.launch(host, MediaSource(path = path), effectName, "album", false)
        val intent = shadowOf(host).nextStartedActivity
        assertFalse(host.isFinishing)
        return Robolectric.buildActivity(ActivityEffect::class.java, intent).setup().get()
    }

    /**
     * Null both when nothing is shown and when the drawable is not a BitmapDrawable.
     */
    private fun ActivityEffect.shown() = (findViewById<ImageView>(R.id.v_effect_sticker_container).drawable as? BitmapDrawable)?.bitmap

    private fun ActivityEffect.busy() = findViewById<View>(R.id.pb_effect).visibility == View.VISIBLE

    private fun ActivityEffect.itemView(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.rl_effect_cutout)
        // An exact 1080 x 300 measure and layout make the RecyclerView create holders. Without
        // them findViewHolderForAdapterPosition would return null and the !! would throw. The
        // layout is redone on every call, because clicks rebind items.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 300)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Puts a template where the download would, so a tap goes straight to the fusion request. */
    private fun placeTemplate(activity: Activity, name: String, bytes: ByteArray) =
        File(activity.cacheDir, name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    @Test
    fun editorFusesTheFirstEffectCachesItRefusesWhileBusyAndSaves() {
        val effect = openEditor(photo().path)
        val adapter = effect.findViewById<RecyclerView>(R.id.rl_effect_cutout).adapter as EffectAdapter
        // The adapter holds the data file's three effects in this order; later taps use their
        // positions.
        assertEquals(listOf("日漫风", "美漫风", "素描风"), adapter.data.map { it.funcDes })

        // The first effect: template downloaded, photo (turned upright) fused by the server.
        idleUntil { effect.shown() != null && !effect.busy() && effect.itemView(0).isSelected }
        assertTrue(LogUtil.hasTemplate(effect, adapter.data[0]))
        val first = effect.shown()!!
        // 100 x 200 is the 200 x 100 photo turned upright.
        assertEquals(100, first.width)
        assertEquals(200, first.height)
        // Sampled at the centre of the image.
        val pixel = first.getPixel(50, 100)
        // half the template's (0x67, 0x86, 0xE5) on the photo's green and blue (0); Robolectric's
        // turned bitmap loses the photo's red
        assertTrue(Math.abs(Color.green(pixel) - 67) <= 8 && Math.abs(Color.blue(pixel) - 114) <= 8)
        // A successful fusion shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast())

        // A second tap on it shows the cached result at once: no request in flight.
        effect.itemView(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(effect.busy())
        // The very same Bitmap instance, so the result came from the cache rather than a new
        // decode.
        assertSame(first, effect.shown())

        // While a fusion request runs, another tap is refused.
        placeTemplate(effect, adapter.data[1].bigIconName, File("stubs/cdn/comic_2.png").readBytes())
        effect.itemView(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Effect 1's request is still in flight after the idle, so the tap on effect 2 is refused
        // with a toast instead of starting another request.
        assertTrue(effect.busy())
        effect.itemView(2).performClick()
        assertEquals("正在处理中，请稍后", ShadowToast.getTextOfLatestToast())
        idleUntil { !effect.busy() && effect.itemView(1).isSelected }
        val second = effect.shown()!!
        // A new bitmap, and only effect 1 is selected: selection is single.
        assertNotSame(first, second)
        assertFalse(effect.itemView(0).isSelected)

        // A template the server can't read: it answers another code, the failure is toasted.
        placeTemplate(effect, adapter.data[2].bigIconName, "not an image".toByteArray())
        // Cleared so the toast check below sees only what this tap produced.
        ShadowToast.reset()
        effect.itemView(2).performClick()
        idleUntil { !effect.busy() }
        assertEquals(app.getString(R.string.text_process_fail), ShadowToast.getTextOfLatestToast())
        assertSame(second, effect.shown())

        // Save: progress to full, capture of flRoot (drawn on the main thread) written as the gallery PNG, share panel shown.
        val drawnOffMain = effect.findViewById<ViewGroup>(R.id.flRoot).noteDrawnOffMain()
        effect.findViewById<View>(R.id.iv_effect_edit_save).performClick()
        assertNotNull(effect.findViewById(R.id.pb_save_progress))
        // 100 × 30 ms = 3 s of progress, so 5 s of looper time lets the progress bar finish and be
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // 100 steps of 30 ms and more
        assertNull(effect.findViewById(R.id.pb_save_progress))
        // Only the parent folder of a gallery path is used; the file name is never written.
        val folder = File(LogUtil.getSavePath(effect, "x.png")).parentFile!!
        idleUntil { (effect.findViewById<ImageView>(R.id.iv_share_img).drawable as BitmapDrawable?)?.bitmap != null }
        // single throws unless the save wrote exactly one PNG into the gallery folder.
        val saved = folder.listFiles()!!.single { it.name.endsWith(".png") }
        assertFalse(drawnOffMain.get())
        val root = effect.findViewById<View>(R.id.flRoot)
        val size = BitmapFactory.decodeFile(saved.path)
        // The capture is scaled by max(800 / w, 800 / h), so its shorter side reaches 800. For a
        // 400 x 600 root the scale is max(2, 1.33) = 2 and the saved width is 800.
        assertEquals(Math.round(root.width * Math.max(800f / root.width, 800f / root.height)), size.width)
        val panel = effect.findViewById<View>(R.id.iv_share_img).parent as View
        assertEquals(View.VISIBLE, panel.visibility)
        // Once the save completes, the save button takes taps again.
        assertTrue(effect.findViewById<View>(R.id.iv_effect_edit_save).isClickable)

        effect.findViewById<View>(R.id.ll_share_qq).performClick()
        val qq = shadowOf(effect).nextStartedActivity
        // The share is ACTION_SEND addressed to the com.tencent.mobileqq package, carrying the
        // saved file's content Uri.
        assertEquals(Intent.ACTION_SEND to "com.tencent.mobileqq", qq.action to qq.`package`)
        assertEquals(FaceDetector.getContentUri(effect, saved.path), qq.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // Closing the share panel hides it and leaves the editor open.
        effect.findViewById<View>(R.id.c_share_result_close).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertFalse(effect.isFinishing)
    }

    @Test
    fun anEffectNameWithoutEffectsLeavesThePhotoShownAndTheScreenFree() {
        // An effect name with no entries still shows the photo, starts no request and leaves the
        // click holder unclickable.
        val effect = openEditor(photo().path, "无此特效")
        idleUntil { effect.shown() != null }
        assertFalse(effect.busy())
        assertFalse(effect.findViewById<View>(R.id.v_effect_click_holder).isClickable)
    }

    @Test
    fun aPhotoThatDoesNotDecodeFinishesTheEditor() {
        // Plain text, so decoding yields nothing: the editor finishes and never shows a bitmap.
        val file = File(app.filesDir, "broken.jpg").apply { writeText("not a photo") }
        val effect = openEditor(file.path)
        idleUntil { effect.isFinishing }
        assertNull(effect.shown())
    }
}

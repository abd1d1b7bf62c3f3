/*
 * Tests media selection and the camera screen: the storage and camera permission flows, albums
 * built from a fake media provider, face-check routing to ActivityCutout or ActivityEffect, and
 * capture results. setUp writes two JPEGs with fixed modification times, tags new.jpg with EXIF
 * orientation 6 and registers a provider for the "media" authority that always returns both rows,
 * newest first. MediaSelectFaceShadow.count sets how many faces every detection reports: 0 leads
 * to a retry popup, and 1 lets picks and captures go on. await advances the main looper in 20 ms
 * steps while it polls. captureCallback reaches the camera screen's nested callback classes by
 * reflection, so a test can deliver onImageSaved or onError itself.
 */
package com.sydevo.albummaster

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Size
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.R.id.snackbar_action
import com.google.android.material.R.id.snackbar_text
import com.sydevo.albummaster.activity.ActivityCutout
import com.sydevo.albummaster.activity.ActivityEffect
import com.sydevo.albummaster.activity.ActivityMediaSelect
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.bean.MediaSource
import com.sydevo.albummaster.camera.ActivityCameraPreView
import com.sydevo.albummaster.fragment.MediaPageFragment
import com.sydevo.albummaster.util.LogUtil
import org.junit.Assert.*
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
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.time.Duration

/** Stands in for the native face detector, which finds no face under Robolectric. */
@Implements(android.media.FaceDetector::class)
class MediaSelectFaceShadow {
    /**
     * Returns count whatever the bitmap is, and never fills faces, so callers see exactly count
     * faces.
     */
    @Implementation
    fun findFaces(bitmap: Bitmap, faces: Array<android.media.FaceDetector.Face?>) = count

    /**
     * Static so the shadow and the tests share it. setUp resets it to 0 before each test.
     */
    companion object { var count = 0 }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaSelectFaceShadow::class])
class MediaSelectCameraTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Its name "bg1" also reappears as the effectName when the effect route is taken.
     */
    private val bean = BeanContent("bg1", "人像")
    private lateinit var old: File
    private lateinit var new: File

    /**
     * A black JPEG of the given width and 300 tall, stamped with a modification time in
     * milliseconds.
     */
    private fun photo(path: String, width: Int, time: Long) = File(path).apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(width, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setLastModified(time)
    }

    @Before
    fun setUp() {
        MediaSelectFaceShadow.count = 0
        // new is the newer file: the provider divides by 1000 and reports 2,000,000 s against
        // 1,000,000 s, which puts it first in the ALL album.
        old = photo("${app.filesDir}/DCIM/Camera/old.jpg", 200, 1_000_000_000L)
        new = photo("${app.filesDir}/Pictures/Shots/new.jpg", 240, 2_000_000_000L)
        // Orientation 6 is a clockwise quarter turn, so the 240 x 300 image is 300 wide and 240
        // tall once upright.
        ExifInterface(new).run { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        // The phone's media database: the images, newest first as the query asks.
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
                for (f in listOf(new, old)) addRow(arrayOf(f.path, f.lastModified() / 1000, if (f == new) 240 else 200, 300))
            }
            override fun getType(u: Uri) = null
            override fun insert(u: Uri, v: ContentValues?) = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
    }

    /**
     * Each poll first lets 20 ms of looper time run, so delayed posts get a chance before the
     * condition is read.
     */
    private fun await(condition: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

    private fun started(a: Activity): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the loop keeps reading until one
        // appears and then keeps that intent.
        await { intent = shadowOf(a).nextStartedActivity; intent != null }
        return intent!!
    }

    private fun <T : Activity> build(cls: Class<T>, intent: Intent) = Robolectric.buildActivity(cls, intent).setup()

    /** Opens media select as the background detail's "make" does. */
    private fun open(from: String) = ActivityMediaSelect.launch(app, bean, true, false, from)
        .let { build(ActivityMediaSelect::class.java, shadowOf(app).nextStartedActivity) }

    /** Taps the grid cell of the "ALL" page (newest first). */
    private fun pick(a: ActivityMediaSelect, cell: Int = 0) {
        // The ALL page's RecyclerView is the fragment's root view. It is null until the fragment
        // and its view exist.
        fun grid() = a.supportFragmentManager.fragments.filterIsInstance<MediaPageFragment>()
            .firstOrNull { it.requireArguments().getString("album") == "ALL" }?.view as RecyclerView?
        await { (grid()?.childCount ?: 0) > cell }
        grid()!!.getChildAt(cell).performClick()
    }

    private fun Intent.opens(cls: Class<*>) = assertEquals(cls.name, component!!.className)

    private fun snack(a: Activity) = a.window.decorView.findViewById<TextView>(snackbar_text)?.text?.toString()

    private fun popup(a: Activity) = a.findViewById<TextView>(R.id.tv_failure_btn)?.text?.toString()

    /**
     * Opens media select, taps its camera icon and builds the preview screen from the intent that
     * tap started.
     */
    private fun camera(from: String) = open(from).get().run {
        findViewById<View>(R.id.iv_take_pic).performClick()
        build(ActivityCameraPreView::class.java, shadowOf(this).nextStartedActivity)
    }

    @Test
    fun storageDeniedShowsPanelAsksThenSettingsLeadToMedia() {
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE)
        val controller = open("bgDetails")
        val a = controller.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_permission).visibility)
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(999, request.requestCode)
        assertEquals(READ_EXTERNAL_STORAGE, request.requestedPermissions[0])
        val denied = intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED)
        // Order matters. A denial with rationale must show no snackbar. Only the following denial
        // without rationale, the "don't ask again" case, shows the snackbar whose action opens the
        // app's settings.
        for (rationale in listOf(true, false)) {
            // Only a denial with "don't ask again" (no rationale) offers the settings.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, rationale)
            a.onRequestPermissionsResult(999, request.requestedPermissions, denied)
            shadowOf(Looper.getMainLooper()).idle()
            if (rationale) assertNull(snack(a))
        }
        assertEquals("开启此权限来编辑和保存你的作品", snack(a))
        a.window.decorView.findViewById<View>(snackbar_action).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        // Pausing and resuming after the grant, as when returning from the settings screen, loads
        // the albums and hides the permission panel.
        controller.pause().resume()
        await { a.getAlbum("ALL") != null }
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_permission).visibility)
    }

    @Test
    fun albumsFromMediaStoreAndCutoutPickReturns100() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Started for a result with request code 7 in the cutout mode, which answers the caller
        // instead of opening an editor.
        ActivityMediaSelect.launchForResult(host, bean, false, "cutout", false, 7)
        val a = build(ActivityMediaSelect::class.java, shadowOf(host).nextStartedActivityForResult.intent).get()
        // Cell 1 is old.jpg, because cells are ordered newest first.
        pick(a, 1)
        // Three pages: ALL, Camera from DCIM/Camera and Shots from Pictures/Shots.
        assertEquals(3, a.findViewById<ViewPager2>(R.id.vp_media).adapter!!.itemCount)
        assertEquals(listOf(new.path to 240, old.path to 200), a.getAlbum("ALL")!!.map { it.path to it.width })
        assertEquals(listOf(old.path), a.getAlbum("Camera")!!.map { it.path })
        // Result code 100 returns the picked path, the same bean and from "album", and the screen
        // finishes.
        assertEquals(100, shadowOf(a).resultCode)
        val data = shadowOf(a).resultIntent
        assertEquals(old.path, data.getParcelableExtra<MediaSource>("mediaSource")!!.path)
        assertEquals(bean, data.getParcelableExtra<BeanContent>("editBean"))
        assertEquals("album", data.getStringExtra("from"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun pickChecksFaceThenWritesEditingCopyForCutout() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        val a = open("bgDetails").get()
        // With no face found, a popup offers a retry. Tapping it closes the popup and starts
        // nothing.
        pick(a)
        await { popup(a) != null }
        assertEquals("去换一张", popup(a))
        a.findViewById<View>(R.id.tv_failure_btn).performClick()
        assertNull(popup(a))
        assertNull(shadowOf(a).nextStartedActivity)
        MediaSelectFaceShadow.count = 1
        pick(a)
        // With a face found, ActivityCutout opens on an upright copy written to
        // cacheDir/edit_source.jpg, not on the original file.
        val next = started(a)
        next.opens(ActivityCutout::class.java)
        assertEquals(bean, next.getParcelableExtra<BeanContent>("editBean"))
        val copy = next.getParcelableExtra<MediaSource>("mediaSource")!!
        assertEquals(File(app.cacheDir, "edit_source.jpg").path, copy.path)
        // The copy is 240 tall because new.jpg's 240 x 300 pixels were turned by orientation 6.
        assertEquals(240, BitmapFactory.decodeFile(copy.path).height) // turned upright
        assertTrue(a.isFinishing)
    }

    @Test
    fun effectPickWithFaceOpensEffectEditorAndCancelFinishes() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        MediaSelectFaceShadow.count = 1
        val a = open("effect").get()
        pick(a)
        // The effect route passes the original path, not a copy, with the bean's name as
        // effectName.
        val next = started(a)
        next.opens(ActivityEffect::class.java)
        assertEquals("bg1", next.getStringExtra("effectName"))
        assertEquals(new.path, next.getParcelableExtra<MediaSource>("mediaSource")!!.path)
        a.findViewById<View>(R.id.iv_media_sel_cancel).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun cameraWithoutPermissionShowsPanelAsksOnceAndSwallowsBack() {
        shadowOf(app).denyPermissions(CAMERA)
        val controller = camera("bgDetails")
        val a = controller.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_permission).visibility)
        val request = shadowOf(a).lastRequestedPermission
        // Request code 100, asking for CAMERA alone.
        assertEquals(100, request.requestCode)
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        controller.pause().resume()
        // Resuming does not request the permission again: the last request is still the same
        // object.
        assertSame(request, shadowOf(a).lastRequestedPermission)
        a.onRequestPermissionsResult(100, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("设置中开启权限才能拍照", snack(a))
        // A full press of back is swallowed; only the cancel button finishes the screen.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(a.isFinishing)
        a.findViewById<View>(R.id.iv_camera_cancel).performClick()
        assertTrue(a.isFinishing)
    }

    /** What CameraX calls once a capture ends (a capture never completes under Robolectric). */
    private fun captureCallback(a: ActivityCameraPreView, path: String): ImageCapture.OnImageSavedCallback {
        // declaredConstructors[0] assumes each nested class has one constructor. The listener
        // takes the activity as its outer instance, and the callback takes the listener and the
        // output path.
        val listener = Class.forName("${ActivityCameraPreView::class.java.name}\$CaptureClickListener")
            .declaredConstructors[0].apply { isAccessible = true }.newInstance(a)
        return Class.forName("${listener.javaClass.name}\$PhotoSavedCallback")
            .declaredConstructors[0].apply { isAccessible = true }.newInstance(listener, path) as ImageCapture.OnImageSavedCallback
    }

    private fun captured(a: ActivityCameraPreView) {
        // A 200 x 300 JPEG is written at the path the screen builds for captures, then reported as
        // saved, the way CameraX reports a finished capture.
        val path = photo(LogUtil.buildPhotoPath(a), 200, 0).path
        captureCallback(a, path).onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(File(path))))
    }

    @Test
    fun cameraBindsAndCapturedPhotoRoutesByFaces() {
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        val cameras = shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        // Adds a back and a front camera whose ids are their facing constants as text, each with
        // two output sizes for each listed format, so binding can pick a configuration.
        for (facing in listOf(CC.LENS_FACING_BACK, CC.LENS_FACING_FRONT)) {
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            for (format in listOf(33, 34, 35)) for (size in listOf(Size(320, 240), Size(1920, 1080))) sizes.addOutputSize(format, size)
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(chars).run {
                set(CC.LENS_FACING, facing)
                set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                set(CC.SENSOR_ORIENTATION, 90)
                set(CC.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
            }
            cameras.addCamera("$facing", chars)
        }
        val a = camera("bgDetails").get()
        // The private camera field is set once binding completes; the test waits for it.
        val bound = ActivityCameraPreView::class.java.getDeclaredField("camera").apply { isAccessible = true }
        await { bound.get(a) != null }
        assertTrue(a.findViewById<View>(R.id.ll_switch_camera).isEnabled)

        // A capture detaches the viewfinder; a failed one gives it back.
        val preview = ActivityCameraPreView::class.java.getDeclaredField("preview").apply { isAccessible = true }.get(a) as Preview
        // A capture tap clears the preview's surface provider. onError restores it and makes the
        // capture button clickable again.
        a.findViewById<View>(R.id.v_camera_capture).performClick()
        assertNull(preview.surfaceProvider)
        captureCallback(a, LogUtil.buildPhotoPath(a)).onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "no frames", null))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(preview.surfaceProvider)
        assertTrue(a.findViewById<View>(R.id.v_camera_capture).isClickable)

        // With no face, the captured photo sends the user back to media select, which shows a
        // retake popup, and the camera screen finishes.
        captured(a)
        val select = started(a)
        select.opens(ActivityMediaSelect::class.java)
        assertTrue(a.isFinishing)
        val retake = build(ActivityMediaSelect::class.java, select).get()
        await { popup(retake) != null }
        assertEquals("重新拍摄", popup(retake))

        // With one face, the capture opens ActivityCutout with from "camera" on the cacheDir copy.
        MediaSelectFaceShadow.count = 1
        val b = camera("bgDetails").get()
        captured(b)
        val cutout = started(b)
        cutout.opens(ActivityCutout::class.java)
        assertEquals("camera", cutout.getStringExtra("from"))
        assertEquals(File(app.cacheDir, "edit_source.jpg").path, cutout.getParcelableExtra<MediaSource>("mediaSource")!!.path)

        // In the effect route the capture opens ActivityEffect on the captured file itself.
        val e = camera("effect").get()
        captured(e)
        val effect = started(e)
        effect.opens(ActivityEffect::class.java)
        assertEquals("bg1", effect.getStringExtra("effectName"))
        assertEquals(LogUtil.buildPhotoPath(e), effect.getParcelableExtra<MediaSource>("mediaSource")!!.path)
        assertTrue(e.isFinishing)
        // ProcessCameraProvider is a process-wide singleton, so it is shut down to release the
        // bound cameras at the end.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync()
    }
}

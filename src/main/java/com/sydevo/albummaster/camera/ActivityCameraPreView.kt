/*
 * Runs a CameraX capture screen. Once camera permission is granted, it binds a preview, a still
 * capture and a luminance analyzer to the activity lifecycle. It then takes a photo to a fixed
 * path, shows it scaled into the preview image and counts the faces in it. Setup flows from
 * onResume through the permission check to startPreview, initCameraProvider and
 * bindCameraUseCases. Each capture flows from CaptureClickListener to PhotoSavedCallback to
 * loadAndDetectFaces, which opens media selection or the cutout popup. Capture and analysis
 * callbacks run on the single cameraExecutor thread and return to the main thread with View.post;
 * without a BeanContent extra the screen finishes in onCreate.
 */
package com.sydevo.albummaster.camera

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.sydevo.albummaster.R
import com.sydevo.albummaster.activity.ActivityBase
import com.sydevo.albummaster.activity.ActivityEffect
import com.sydevo.albummaster.activity.ActivityMediaSelect
import com.sydevo.albummaster.analytics.EventTracker
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.bean.MediaSource
import com.sydevo.albummaster.tools.FaceDetector
import com.sydevo.albummaster.pop.PopCutoutFailure
import com.sydevo.albummaster.util.LogUtil
import com.sydevo.albummaster.util.ToastUtil

import java.io.File
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Receives the mean Y-plane value of one analysis frame, on a 0 to 255 scale.
 */
typealias LumaListener = (luma: Double) -> Unit

/**
 * Expects the "editBean" extra and optionally "from", both put there by Launcher.start. It also
 * acts as the click listener for the views wired in onCreate.
 */
class ActivityCameraPreView(contentLayoutId: Int = R.layout.activity_camera_pre_view)
    : ActivityBase(contentLayoutId), View.OnClickListener {

    /** Blocking camera operations are performed using this executor */
    private var cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Built once per activity, so every capture writes to, and later reloads from, the same file.
     */
    private val mPhotoPath: String by lazy {
        LogUtil.buildPhotoPath(this@ActivityCameraPreView)
    }
    /**
     * Shown when the camera permission is denied; its action opens app settings, because the
     * system dialog is requested only once.
     */
    private val mPermissionSnackBar: Snackbar by lazy {
        Snackbar.make(window.decorView, "设置中开启权限才能拍照", Snackbar.LENGTH_LONG)
            .setAction("去开启") {
                LogUtil.openAppSettings(this@ActivityCameraPreView)
            }
    }
    /**
     * Created on first access, including the dismiss call in onDestroy when it was never shown.
     */
    val mCutoutFailurePopup: PopCutoutFailure by lazy{
        PopCutoutFailure(this@ActivityCameraPreView)
    }
    /**
     * The value "effect" sends openEditor to ActivityEffect and tags analytics as "sp"; any other
     * non-null value takes the processAndEdit path and is tagged "ma".
     */
    private val mFrom: String? by lazy {
        intent.getStringExtra("from")
    }
    /**
     * Read once from the intent. onCreate finishes when it is null, and the later !! uses depend
     * on that.
     */
    private val mEditBean: BeanContent? by lazy {
        intent.getParcelableExtra("editBean")
    }


    /**
     * Makes sure the system permission dialog is requested at most once per activity instance,
     * even though onResume runs on every return to the screen.
     */
    private var permissionRequested = false

    /**
     * Guards startPreview so camera setup runs once per grant. onResume clears it when permission
     * is found missing, so a later grant runs setup again.
     */
    private var hasCameraPermissionGranted = false

    /**
     * Starting value only: initCameraProvider overwrites it with front, back or -1 depending on
     * the cameras present, and the switch button toggles it.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_FRONT
    /**
     * These use cases are rebuilt by every bindCameraUseCases call and stay null until the
     * provider future has completed.
     */
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalyzer: ImageAnalysis? = null
    private var camera: Camera? = null
    /**
     * Assigned on the main thread from the ProcessCameraProvider future; hasBackCamera and
     * hasFrontCamera report false while it is null.
     */
    private var cameraProvider: ProcessCameraProvider? = null


    /** Listener for button used to capture photo */
    private inner class CaptureClickListener : View.OnClickListener {

        /**
         * Does nothing until bindCameraUseCases has created imageCapture. Otherwise it makes the
         * capture view unclickable, so a second tap cannot start another capture into the same
         * file; either PhotoSavedCallback method makes it clickable again.
         */
        override fun onClick(v: View?) {
            // Get a stable reference of the modifiable image capture use case
            imageCapture?.let { imageCapture ->

                findViewById<View>(R.id.v_camera_capture).isClickable = false

                val photoFile = File(mPhotoPath)



                // Create output options object which contains file + metadata
                val metadata = ImageCapture.Metadata().apply {
                    // Only the front lens marks the output as horizontally reversed, so a saved
                    // selfie is flipped to match the mirrored viewfinder.
                    isReversedHorizontal = lensFacing == CameraSelector.LENS_FACING_FRONT
                }

                val outputOptions = ImageCapture.OutputFileOptions
                        .Builder(photoFile)
                        .setMetadata(metadata)
                        .build()

                // Detaching the surface provider stops frames reaching the viewfinder while the
                // capture runs. A failed capture, a resume and bindCameraUseCases attach it again.
                preview?.setSurfaceProvider(null)

                // The callback runs on cameraExecutor, not the main thread, which is why both of
                // its methods post their view work.
                imageCapture.takePicture(outputOptions, cameraExecutor, PhotoSavedCallback(mPhotoPath))

            }

        }

        /**
         * Carries the target path, so the success handler loads exactly the file it asked CameraX
         * to write.
         */
        private inner class PhotoSavedCallback(
            val path: String
        ) : ImageCapture.OnImageSavedCallback {
            /**
             * Restores the capture view and reattaches the viewfinder that the click handler
             * detached. Both steps are posted so they run on the main thread.
             */
            override fun onError(exc: ImageCaptureException) {
                LogUtil.log(msg = "Photo capture failed: ${exc.message}")
                findViewById<View>(R.id.v_camera_capture).post {
                    findViewById<View>(R.id.v_camera_capture).isClickable = true
                    preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.view_finder).surfaceProvider)
                }

            }

            /**
             * On success the capture view becomes clickable again, but the viewfinder stays
             * detached while the photo is shown. Loading and face detection start from the main
             * thread through the post.
             */
            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                LogUtil.log(msg = "take photo success==")
                findViewById<ImageView>(R.id.iv_preview).post {
                    findViewById<View>(R.id.v_camera_capture).isClickable = true
                    loadAndDetectFaces(path)
                }
            }


        }

    }

    /**
     * Our custom image analysis class.
     *
     * <p>All we need to do is override the function `analyze` with our desired operations. Here,
     * we compute the average luminosity of the image by looking at the Y plane of the YUV frame.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private class BrightnessAnalyzer(listener: LumaListener?) : ImageAnalysis.Analyzer {


        /**
         * Upper bound on stored timestamps: the trim loop below removes entries until the size is
         * under this value, so at most 7 remain after each frame.
         */
        private val frameWindowSize = 8 // 测量间隔

        // 已测量的帧时间戳
        private val frameTimestamps = ArrayDeque<Long>(5)

        /**
         * Holds at most the single listener given to the constructor; with none, analyze only
         * closes each frame.
         */
        private val listeners = ArrayList<LumaListener>().apply {
            listener?.let { add(it) }
        }

        /**
         * Rewinds first so the whole plane is copied, even if an earlier read moved the buffer
         * position.
         */
        private fun ByteBuffer.readBytes(): ByteArray {
            this.rewind()
            val data = ByteArray(this.remaining())
            this.get(data)
            return data
        }

        /**
         * Reads the Y plane of the frame and reports its mean. Bytes are masked with 0xFF because
         * Kotlin bytes are signed, so 0xF0 would otherwise count as -16. For example, bytes 0x10
         * and 0xF0 give 16 and 240, which average to 128.
         */
        override fun analyze(image: ImageProxy) {

            // A frame must be closed even when unused, or ImageAnalysis stops delivering new ones.
            if (listeners.isEmpty()) {
                image.close()
                return
            }

            val currentTime = System.currentTimeMillis()



            // push adds at the head, so the newest time sits first and the oldest sits at the
            // tail, where removeLast trims.
            frameTimestamps.push(currentTime)

            while (frameTimestamps.size >= frameWindowSize) frameTimestamps.removeLast()

            val timestampFirst = frameTimestamps.peekLast() ?: currentTime
            val timestampLast = frameTimestamps.peekLast() ?: currentTime
            val frameInterval = (timestampFirst - timestampLast) /
                    frameTimestamps.size.coerceAtLeast(1).toDouble()
            val newestTimestamp = frameTimestamps.first

            // Since format in ImageAnalysis is YUV, image.planes[0]
            // contains the Y (luminance) plane
            val buffer = image.planes[0].buffer
            // Extract image data from callback object
            val data = buffer.readBytes()
            // Convert the data into an array of pixel values
            val pixels = data.map { it.toInt() and 0xFF }
            // Compute average luminance for the image
            val luma = pixels.average()
            // Call all listeners with new value
            listeners.forEach { it(luma) }

            // Closing hands the buffer back to CameraX so it can deliver the next frame.
            image.close()

        }


    }


    /**
     * Only wires views here; camera setup waits for onResume and its permission check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Later steps dereference mEditBean with !!, so the screen closes before any view is
        // wired.
        if (mEditBean == null) {
            finish()
            return
        }

        findViewById<Group>(R.id.group_capture_component).visibility = View.VISIBLE
        findViewById<View>(R.id.v_camera_capture).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_album).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_switch_camera).setOnClickListener(this)
        // This listener is temporary: bindClickListeners replaces it with CaptureClickListener
        // once the preview starts.
        findViewById<View>(R.id.v_camera_capture).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_camera_cancel).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_splash).setOnClickListener(this)
        findViewById<View>(R.id.v_click_holder).setOnClickListener(this)
        // Set after the listener because setOnClickListener makes a view clickable.
        findViewById<View>(R.id.v_click_holder).isClickable = false

        // Opens app settings, the remaining route once the single permission request has been
        // denied.
        findViewById<TextView>(R.id.tv_permission_req).setOnClickListener {
            LogUtil.openAppSettings(this)
        }


    }

    /**
     * Must run after the view finder is laid out and cameraProvider is set: it reads the view's
     * display and throws IllegalStateException without a provider. It builds fresh preview,
     * capture and analysis use cases with one shared aspect ratio and rotation, unbinds
     * everything, then binds them for the current lensFacing. A binding failure is only logged and
     * leaves camera holding the previous binding.
     */
    private fun bindCameraUseCases() {

        // Real metrics include the system bars, so the ratio reflects the full physical screen.
        val dm = DisplayMetrics().also { findViewById<PreviewView>(R.id.view_finder).display.getRealMetrics(it) }
        LogUtil.log(msg = "Screen metrics: ${dm.widthPixels} x ${dm.heightPixels}")

        val screenAspectRatio = computeAspectRatio(dm.widthPixels, dm.heightPixels)
        LogUtil.log(msg = "Preview aspect ratio: $screenAspectRatio")

        val rotation = findViewById<PreviewView>(R.id.view_finder).display.rotation
        val cameraProvider = cameraProvider
                ?: throw IllegalStateException("Camera initialization failed.")

        // CameraSelector
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // Preview
        preview = Preview.Builder()
                .setTargetAspectRatio(screenAspectRatio)
                .setTargetRotation(rotation)
                .build()

        // ImageCapture
        imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(screenAspectRatio)
                .setTargetRotation(rotation)
                .build()



        // ImageAnalysis
        imageAnalyzer = ImageAnalysis.Builder()
                .setTargetAspectRatio(screenAspectRatio)
                .setTargetRotation(rotation)
                .build()
                .also {
                    // Runs on cameraExecutor, the same single thread that receives the capture
                    // callbacks.
                    it.setAnalyzer(cameraExecutor, BrightnessAnalyzer { luma ->
                        // Luminosity values are not used
                    })
                }

        // Clears the previous lens's use cases before binding; the lens switch relies on this when
        // it calls bindCameraUseCases again.
        cameraProvider.unbindAll()

        try {
            camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, preview!!, imageCapture, imageAnalyzer)

            // Attach the viewfinder's surface provider to preview use case
            preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.view_finder).surfaceProvider)
        } catch (exc: Exception) {
            LogUtil.log(msg = "Use case binding failed")
        }

    }

    /**
     *  Picks the supported aspect ratio (4:3 or 16:9) closest to the given dimensions.
     *
     *  @param width - preview width
     *  @param height - preview height
     *  @return suitable aspect ratio
     */
    private fun computeAspectRatio(width: Int, height: Int): Int {
        // Divides the long side by the short side, so portrait and landscape give the same ratio.
        // For example, 1080 x 2400 gives 2.22, which is 0.44 from 16:9 and 0.89 from 4:3, so the
        // result is RATIO_16_9. A tie picks 4:3 because of the <= comparison.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - 4.0 / 3.0) <= abs(previewRatio - 16.0 / 9.0)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }


    /**
     * After shutdown, queued analysis or capture tasks still run, but no new ones are accepted.
     */
    override fun onDestroy() {
        // Shut down our background executor
        cameraExecutor.shutdown()

        mCutoutFailurePopup.dismiss()

        super.onDestroy()
    }

    /** Returns true if the device has an available back camera. False otherwise */
    private fun hasBackCamera(): Boolean {
        // Reports false until cameraProvider has been assigned.
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    /** Returns true if the device has an available front camera. False otherwise */
    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    /**
     * getInstance returns a future, and the listener runs on the main executor so it can touch
     * views and bind to this lifecycle. It prefers the front lens, falls back to the back lens,
     * and uses -1 when neither is available.
     */
    private fun initCameraProvider() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // Build and bind the camera use cases
        cameraProviderFuture.addListener({

            // CameraProvider
            cameraProvider = cameraProviderFuture.get()
            // Select lensFacing depending on the available cameras
            lensFacing = when {
                hasFrontCamera() -> CameraSelector.LENS_FACING_FRONT
                hasBackCamera() -> CameraSelector.LENS_FACING_BACK
                else -> -1
            }
            // Runs after bindClickListeners has disabled the switch, so this call decides its
            // final enabled state.
            updateSwitchCameraState()
            bindCameraUseCases()

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Fades the hint in over 150 ms and schedules a fade-out three seconds later; each call
     * schedules its own fade-out.
     */
    private fun showCameraHint() {
        findViewById<TextView>(R.id.tv_camera_hint).text = getString(R.string.msg_camera_function_hint)
        findViewById<TextView>(R.id.tv_camera_hint).animate()
            .alpha(1f)
            .setDuration(150)
            .start()
        findViewById<TextView>(R.id.tv_camera_hint).postDelayed({
            findViewById<TextView>(R.id.tv_camera_hint).animate()
                .alpha(0f)
                .setDuration(150)
                .start()
        }, 3000L)
    }

    /**
     * Hides the permission panel, then uses post to wait until the view finder has been laid out,
     * so bindCameraUseCases can read its display. Tracking runs immediately, before the posted
     * block.
     */
    private fun startPreview() {
        findViewById<LinearLayout>(R.id.ll_permission).visibility = View.GONE
        findViewById<PreviewView>(R.id.view_finder).post {
            LogUtil.log(msg = "view finder info : ${findViewById<PreviewView>(R.id.view_finder).width} " +
                    " ${findViewById<PreviewView>(R.id.view_finder).height}")
            bindClickListeners()
            initCameraProvider()
            showCameraHint()
        }
        trackPreviewBegin()
    }

    /**
     * Switching is enabled only when both lenses exist; any exception while querying disables it.
     */
    private fun updateSwitchCameraState() {
        try {
            findViewById<LinearLayout>(R.id.ll_switch_camera).isEnabled = hasBackCamera() && hasFrontCamera()
        } catch (e: Exception) {
            findViewById<LinearLayout>(R.id.ll_switch_camera).isEnabled = false
        }
    }

    /**
     * Replaces the onCreate capture listener with CaptureClickListener and starts the switch
     * disabled until updateSwitchCameraState runs.
     */
    private fun bindClickListeners() {
        // Setup for button used to capture photo
        findViewById<View>(R.id.v_camera_capture).setOnClickListener(CaptureClickListener())
        findViewById<LinearLayout>(R.id.ll_switch_camera).apply {
            isEnabled = false
            setOnClickListener{
                // Flip camera lens
                lensFacing = if (CameraSelector.LENS_FACING_FRONT == lensFacing)
                    CameraSelector.LENS_FACING_BACK
                else CameraSelector.LENS_FACING_FRONT

                bindCameraUseCases()
            }
        }
    }

    /**
     * Runs in lifecycleScope, so it is cancelled with the activity. It decodes the photo on IO at
     * the preview view's size with centerCrop, shows it, then counts faces on IO.
     */
    private fun loadAndDetectFaces(path: String) {
        lifecycleScope.launch {

            previewBitmap = withContext(Dispatchers.IO) {
                // Glide's get() blocks until decoding ends, so the continuation resumes
                // synchronously. Both caches are skipped so the file rewritten at the same path is
                // decoded fresh for each capture.
                suspendCancellableCoroutine<Drawable> { continuation ->
                    continuation.resume(
                        Glide.with(findViewById<ImageView>(R.id.iv_preview))
                            .load(path)
                            .skipMemoryCache(true)
                            .override(findViewById<ImageView>(R.id.iv_preview).width, findViewById<ImageView>(R.id.iv_preview).height)
                            .centerCrop()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .submit(findViewById<ImageView>(R.id.iv_preview).width, findViewById<ImageView>(R.id.iv_preview).height)
                            .get()
                    )
                }.toBitmap()
            }


            findViewById<ImageView>(R.id.iv_preview).setImageBitmap(previewBitmap)


            val faceNum = withContext(Dispatchers.IO) {
                try {
                    previewBitmap?.let { bmp ->
                        FaceDetector.detectFaces(bmp)
                    } ?: 0 // no bitmap or no result counts as no face
                } catch (e: Throwable) {
                    10 // a failed detection goes on as if faces were found
                }
            }
            LogUtil.log(msg = "detect face num : $faceNum")
            // With no face, media selection opens from "camera" and this screen closes.
            // Otherwise the cutout popup opens; its first callback opens the editor and its second
            // finishes the screen.
            if (faceNum < 1) {
                ActivityMediaSelect.launch(
                    this@ActivityCameraPreView,
                    mEditBean!!,
                    false,
                    finishCurrent = true,
                    "camera"
                )
            } else {
                faceDetected = true
                 // previewBitmap is non-null here because the IO block above either assigned a
                 // bitmap or threw.
                 showCutoutPreview(findViewById<ConstraintLayout>(R.id.cl_camera_container), previewBitmap!!, {
                     openEditor()
                 }) {
                     finish()
                 }
            }

        }
    }

    /**
     * Handles the cancel, torch and holder views; taps on the other registered ids match no
     * branch.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_camera_cancel -> finish()
            R.id.iv_splash -> {
                // The torch toggles only when the front lens is not in use. A null torch state
                // counts as off, and the icon follows the requested state straight away.
                if (lensFacing != CameraSelector.LENS_FACING_FRONT) {
                    // 前置拍照不支持开启闪光灯
                    camera?.let { camera ->
                        if (camera.cameraInfo.torchState.value != TorchState.ON) {
                            camera.cameraControl.enableTorch(true)
                            findViewById<ImageView>(R.id.iv_splash).setImageResource(R.drawable.camera_splash_open)
                        } else {
                            camera.cameraControl.enableTorch(false)
                            findViewById<ImageView>(R.id.iv_splash).setImageResource(R.drawable.camera_splash_close)
                        }
                    }
                }
            }
            R.id.v_click_holder -> {
                ToastUtil.show(R.string.msg_save_to_album)
            }
        }

    }

    /**
     * Consumes the back key, so leaving goes through the cancel button or the flows that call
     * finish.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Request code 100 matches the request made in onResume. The permission is rechecked directly
     * rather than read from grantResults. A grant starts the preview once, and a denial shows the
     * settings snackbar unless it is already visible.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (!hasCameraPermissionGranted) {
                    startPreview()
                    hasCameraPermissionGranted = true
                }
            } else {
                if (!mPermissionSnackBar.isShown) {
                    mPermissionSnackBar.show()
                }

            }
        }
    }

    /**
     * Runs on every resume. With permission it starts the camera once and reattaches the
     * viewfinder that a capture may have detached; without it, it shows the permission panel and
     * asks the system only the first time.
     */
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            if (!hasCameraPermissionGranted) {
                startPreview()
                hasCameraPermissionGranted = true
            }
            // preview is still null on the first resume because the provider future has not
            // completed; bindCameraUseCases attaches the viewfinder at that point.
            preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.view_finder).surfaceProvider)
        } else {
            hasCameraPermissionGranted = false
            findViewById<LinearLayout>(R.id.ll_permission).visibility = View.VISIBLE
            if (!permissionRequested) {
                permissionRequested = true
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 100)
            }
        }

    }



    /**
     * The last decoded capture, scaled and cropped to the preview view.
     */
    private var previewBitmap: Bitmap? = null

    private var faceDetected: Boolean = false
    /**
     * Both branches edit the photo stored at mPhotoPath.
     */
    private fun openEditor() {
        val mediaInfo = MediaSource(
            path = mPhotoPath
        )
        if (mFrom == "effect") {
            openEffectEditor(mediaInfo)
        } else {
            processAndEdit(mediaInfo, mEditBean!!, findViewById<ProgressBar>(R.id.pb_camera_loading), "camera", true)
        }
    }

    /**
     * Passes only the bean's name, with the source tagged as "camera".
     */
    private fun openEffectEditor(mediaBean: MediaSource) {
        ActivityEffect.launch(
            this@ActivityCameraPreView,
            mediaBean,
            mEditBean!!.name,
            from = "camera",
            close = true
        )
    }



    /**
     * Nothing is tracked when mFrom is null.
     */
    private fun trackPreviewBegin() {
        mFrom?.let {
            EventTracker.track("camera_pvbegin",this@ActivityCameraPreView,"source", if (it== "effect") "sp" else "ma")
        }
    }

    companion object Launcher {

        @JvmStatic
        fun start(context: Context, editBean: BeanContent, startFrom: String?, finishCurrent: Boolean) {
            context.startActivity(
                Intent(context, ActivityCameraPreView::class.java)
                .putExtra("editBean", editBean)
                .putExtra("from", startFrom)
            )
            if (context is Activity && finishCurrent) {
                context.finish()
            }
        }

    }
}

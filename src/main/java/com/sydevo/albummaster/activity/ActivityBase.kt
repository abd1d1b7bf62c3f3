/*
 * Takes a picked photo into the editor: decode it, turn it upright, count faces off the main
 * thread, then write an upright JPEG copy and hand it to onEditDone. All work runs in
 * lifecycleScope, so results come back on the main thread and are dropped once the activity is
 * destroyed.
 */
package com.sydevo.albummaster.activity

import android.app.Dialog
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.bean.MediaSource
import com.sydevo.albummaster.tools.FaceDetector
import com.sydevo.albummaster.util.MediaUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** The app's screens: each sets its layout, and shares the steps from a picked photo to the editor. */
open class ActivityBase(layoutId: Int) : AppCompatActivity(layoutId) {

    /** A dismissable spinner shown while a photo is checked. */
    protected val loadingDialog: Dialog by lazy {
        // Created only when first shown, with this activity as its context.
        Dialog(this).apply { setContentView(ProgressBar(this@ActivityBase)) }
    }

    /** Opens the cutout editor with the edited photo. */
    open fun onEditDone(mediaBean: MediaSource, editBean: BeanContent, autoFinish: Boolean, from: String) {
        // Subclasses override this to take the copy themselves; by default the cutout editor
        // opens.
        ActivityCutout.start(this, mediaBean, editBean, from, autoFinish)
    }

    /** Decodes a photo at most about 1920 px on its shorter side, turned by rotation degrees. */
    fun decodeBitmap(path: String, rotation: Int): Bitmap? {
        // A photo that fails to load gives null, which processAndEdit treats as nothing to edit.
        val bitmap = MediaUtil.loadBitmap(this, path, true, 1920, 1920, Bitmap.Config.ARGB_8888) ?: return null
        return FaceDetector.rotate(bitmap, rotation)
    }

    /** Counts the faces in the photo: with faces onFace runs, with none onNoFace. */
    fun showCutoutPreview(parent: ViewGroup, bitmap: Bitmap, onFace: () -> Unit, onNoFace: () -> Unit) {
        loadingDialog.show()
        lifecycleScope.launch {
            // The count is capped by the detector's limit, so any count above zero takes the face
            // path.
            val faces = withContext(Dispatchers.Default) { FaceDetector.detectFaces(bitmap) }
            loadingDialog.dismiss()
            if (faces > 0) onFace() else onNoFace()
        }
    }

    /** Writes the photo, turned upright, as the editing copy, then goes on to the editor. */
    fun processAndEdit(mediaBean: MediaSource, editBean: BeanContent, progress: ProgressBar, from: String, autoFinish: Boolean) {
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val copy = withContext(Dispatchers.IO) {
                // this@ActivityBase is needed because inside withContext this is the coroutine
                // scope.
                decodeBitmap(mediaBean.photoUri, MediaUtil.readRotation(mediaBean.photoUri, this@ActivityBase))?.let { bitmap ->
                    val file = File(cacheDir, "edit_source.jpg")
                    // The copy always goes to one fixed cache file, so each edit overwrites the
                    // previous one.
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                    // rotation stays at its default of 0 because the pixels are already upright.
                    MediaSource(path = file.absolutePath, lastModified = file.lastModified(), width = bitmap.width, height = bitmap.height)
                }
            }
            progress.visibility = View.GONE
            // On a failed decode the spinner hides and nothing opens.
            if (copy != null) onEditDone(copy, editBean, autoFinish, from)
        }
    }
}

/*
 * Helpers for the edit flow: ActivityBase counts faces and turns photos here, base64 carries
 * images to and from the fusion service, and saveToGallery writes a PNG and returns a FileProvider
 * Uri for sharing.
 */
package com.sydevo.albummaster.tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import android.media.FaceDetector as AndroidFaceDetector

/** Bitmap work for the editors: face counting, turning, base64 and saving to the gallery. */
object FaceDetector {
    /**
     * The most faces one call reports, so detectFaces returns at most 5.
     */
    private const val MAX_FACES = 5

    /** Counts the faces Android's detector finds; it wants RGB_565 and an even width. */
    fun detectFaces(bitmap: Bitmap): Int {
        // Clears the lowest bit: a width of 1081 gives 1080, and a width of 1 gives 0, which
        // returns no faces.
        val width = bitmap.width and 1.inv()
        if (width == 0 || bitmap.height == 0) return 0
        // An odd-width image is scaled down by one pixel rather than cropped.
        val scaled = if (width == bitmap.width) bitmap else Bitmap.createScaledBitmap(bitmap, width, bitmap.height, false)
        val rgb565 = scaled.copy(Bitmap.Config.RGB_565, false)
        val faces = arrayOfNulls<AndroidFaceDetector.Face>(MAX_FACES)
        return AndroidFaceDetector(width, bitmap.height, MAX_FACES).findFaces(rgb565, faces)
    }

    fun rotate90(bitmap: Bitmap) = rotate(bitmap, 90)

    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        // Multiples of 360, negative ones included, return the same bitmap; 90 turns 1920x1080
        // into 1080x1920.
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun bitmapToBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // NO_WRAP keeps the text on one line, with no line breaks inside a JSON body.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Decodes base64 image bytes, as the fusion service answers them. */
    fun decodeBitmap(base64: ByteArray): Bitmap? {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // Returns null when the bytes are not an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** Writes a PNG to the path and returns a shareable Uri; with notify the gallery learns of it. */
    fun saveToGallery(bitmap: Bitmap, context: Context, path: String, notify: Boolean): Uri? {
        val file = File(path)
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (notify) MediaScannerConnection.scanFile(context, arrayOf(path), arrayOf("image/png"), null)
        return getContentUri(context, path)
    }

    /**
     * The authority must match the app's FileProvider setup; a path outside its roots throws
     * IllegalArgumentException.
     */
    fun getContentUri(context: Context, path: String): Uri? =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(path))
}

/*
 * readRotation and checkRotate90 both read the EXIF orientation tag through one shared helper.
 * loadBitmap first reads only the stored size and then picks a sample size from it.
 */
package com.sydevo.albummaster.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import kotlin.math.max
import kotlin.math.min

/** Reads a photo file's orientation and size, and decodes it at a reduced size. */
object MediaUtil {
    /**
     * Any failure to read the EXIF, such as a missing file, counts as normal orientation.
     */
    private fun orientation(path: String) = try {
        ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (e: Exception) {
        ExifInterface.ORIENTATION_NORMAL
    }

    /** The plain rotation the photo's EXIF asks for: 0, 90, 180 or 270. */
    fun readRotation(path: String, context: Context) = when (orientation(path)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }

    /** 1 when the photo is stored transposed (a quarter turn that readRotation does not count), else 0. */
    fun checkRotate90(path: String) = when (orientation(path)) {
        // Mirrored orientations other than these two give 0 here and also 0 from readRotation.
        ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE -> 1
        else -> 0
    }

    /** The stored width and height; 0 x 0 when the file does not decode. */
    fun readSize(path: String): Size {
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; when
        // decoding fails they are negative, and max turns that into 0.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return Size(max(options.outWidth, 0), max(options.outHeight, 0))
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the base side (the shorter one
     * when isBaseMinWidth, else the width) at least the requested size.
     */
    fun loadBitmap(ctx: Context, path: String, isBaseMinWidth: Boolean, requestWidth: Int, requestHeight: Int, mConfig: Bitmap.Config): Bitmap? {
        val size = readSize(path)
        val base = if (isBaseMinWidth) min(size.width, size.height) else size.width
        val request = if (isBaseMinWidth) min(requestWidth, requestHeight) else requestWidth
        var sample = 1
        // For a 4000 x 3000 photo with isBaseMinWidth and a 1080 x 1920 request, base is 3000 and
        // request 1080; 3000 / 2 = 1500 passes, so sample becomes 2, then 3000 / 4 = 750 fails, so
        // the photo decodes at 2000 x 1500. An undecodable file has base 0, keeps sample 1, and
        // decodeFile returns null.
        while (base / (sample * 2) >= request) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = mConfig
        }
        return BitmapFactory.decodeFile(path, options)
    }
}

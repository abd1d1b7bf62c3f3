/*
 * The three ImageViews are added as children in field order, so child 0 is the background, 1 the
 * photo and 2 the foreground. Bitmaps are kept in fields and pushed into the views by the refresh
 * calls, and getSaveBitmap draws the whole stack into one image.
 */
package com.sydevo.albummaster.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Lays the template's background, the user's photo and the template's foreground over each other,
 * in that order, at the root's size.
 */
class CutOutLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val bgView = layer(ImageView.ScaleType.CENTER_CROP)
    private val sourceView = layer(ImageView.ScaleType.FIT_CENTER)
    private val fgView = layer(ImageView.ScaleType.CENTER_CROP)

    /**
     * The bitmap is kept apart from the view, so a caller can swap it and then call
     * refreshBackground to show it.
     */
    var bgBitmap: Bitmap? = null
    private var sourceBitmap: Bitmap? = null

    private fun layer(scaleType: ImageView.ScaleType) = ImageView(context).also {
        it.scaleType = scaleType
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun initBitmaps(bg: Bitmap?, fg: Bitmap?, source: Bitmap?) {
        // The shared root size, when known, pins this view's size; reassigning layoutParams asks
        // for a new layout, and it needs existing params, so the view must already sit in a
        // layout.
        if (rootWidth > 0 && rootHeight > 0) {
            layoutParams = layoutParams.also {
                it.width = rootWidth
                it.height = rootHeight
            }
        }
        bgBitmap = bg
        sourceBitmap = source
        fgView.setImageBitmap(fg)
        refreshBackground()
        refreshSource()
    }

    fun refreshBackground() = bgView.setImageBitmap(bgBitmap)

    /**
     * This only stores the bitmap, and the view keeps showing the old one until refreshSource is
     * called.
     */
    fun replaceSource(source: Bitmap?) {
        sourceBitmap = source
    }

    fun refreshSource() = sourceView.setImageBitmap(sourceBitmap)

    /** The composition as shown, or null before the layout has a size. */
    fun getSaveBitmap(): Bitmap? {
        if (width == 0 || height == 0) return null
        // Children are drawn at the current size, so an 800 x 1000 layout gives an 800 x 1000
        // image.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    companion object {
        /**
         * These companion fields are shared by every instance, and nothing in this class sets
         * them.
         */
        var rootWidth = 0
        var rootHeight = 0
    }
}

/*
 * Popup that shows a save's progress as a bar and as percent text.
 */
package com.sydevo.albummaster.pop

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.sydevo.albummaster.R

/** Shows the progress of a save; it closes itself at full progress. */
class PopMediaSave(activity: Activity) : BasePop(activity, R.layout.pop_media_save) {
    private val progressBar = view.findViewById<ProgressBar>(R.id.pb_save_progress)
    private val progressText = view.findViewById<TextView>(R.id.tv_save_progress)

    /** progress runs from 0 to 1. */
    fun setProgress(progress: Float) {
        // Truncated: 0.456 gives 45 and "45%"; at 1 or above it shows 100 or more and then closes.
        val percent = (progress * 100).toInt()
        progressBar.progress = percent
        progressText.text = "$percent%"
        if (progress >= 1f) dismiss()
    }
}

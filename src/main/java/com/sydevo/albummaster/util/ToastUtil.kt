/*
 * Shows a short toast through the application context, given either text or a string resource id.
 */
package com.sydevo.albummaster.util

import android.widget.Toast
import androidx.annotation.StringRes
import com.sydevo.albummaster.AlbumApp

object ToastUtil {
    fun show(text: String) {
        Toast.makeText(AlbumApp.appContext(), text, Toast.LENGTH_SHORT).show()
    }

    fun show(@StringRes resId: Int) {
        Toast.makeText(AlbumApp.appContext(), resId, Toast.LENGTH_SHORT).show()
    }
}

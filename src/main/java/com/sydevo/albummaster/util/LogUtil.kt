/*
 * Gathers logging and the places where the app keeps files: gallery saves go to external storage,
 * effect templates to the cache, and background templates and the camera capture to internal
 * files.
 */
package com.sydevo.albummaster.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Log
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.bean.BeanSpecialFunc
import java.io.File

/** Logging and the app's file paths. */
object LogUtil {
    /**
     * Every message is logged at debug level, under one shared tag unless a caller passes another.
     */
    fun log(tag: String = "AlbumMaster", msg: String) {
        Log.d(tag, msg)
    }

    /**
     * A file in the gallery's AlbumMaster folder, under the external storage root so the
     * FileProvider's external-path can share it.
     */
    fun getSavePath(context: Context, fileName: String): String {
        val dir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + File.separator + "AlbumMaster")
        // The folder is created on each call, so the returned path's parent exists; a folder that
        // already exists is left as it is.
        dir.mkdirs()
        return File(dir, fileName).absolutePath
    }

    /** Where an effect's template is downloaded to. */
    fun getTemplatePath(context: Context?, func: BeanSpecialFunc) = "${context!!.cacheDir.absolutePath}${File.separator}${func.bigIconName}"

    /**
     * A missing file has length 0, so an absent download and an empty one both count as not there.
     */
    fun hasTemplate(context: Context, func: BeanSpecialFunc) = File(getTemplatePath(context, func)).length() > 0

    /** Where a background template's 1_bg.jpg and 2_fg.jpg are downloaded to. */
    fun getTemplateDir(context: Context?, content: BeanContent) = "${context!!.filesDir.absolutePath}${File.separator}${content.name}"

    /** Ready when the background is there, and the foreground too if the template has one. */
    fun isTemplateReady(context: Context, content: BeanContent): Boolean {
        val dir = getTemplateDir(context, content)
        // For a template whose foregroundUrl is null, a non-empty 1_bg.jpg alone gives true; with
        // a foregroundUrl set, a missing 2_fg.jpg gives false.
        return File(dir, "1_bg.jpg").length() > 0 && (content.foregroundUrl == null || File(dir, "2_fg.jpg").length() > 0)
    }

    /** The camera's capture file; each capture overwrites it. */
    fun buildPhotoPath(context: Context) = File(context.filesDir, "camera_photo.jpg").absolutePath

    fun openAppSettings(activity: Activity) {
        // Opens the system details screen for this app, addressed by a package: URI built from its
        // own package name.
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
    }
}

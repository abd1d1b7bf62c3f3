/*
 * Builds an image ACTION_SEND intent and sends it to a fixed app screen, to a fixed package, or
 * through the system chooser. Any failure to start, such as a target that is not installed, is
 * caught and logged, so callers get no error back.
 */
package com.sydevo.albummaster.share

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.sydevo.albummaster.util.LogUtil

/** Shares a saved picture to WeChat, QQ or through the system share sheet. */
class ShareHelper {
    fun shareToWeChat(activity: Activity, uri: Uri, moments: Boolean) {
        // moments picks the timeline screen instead of the chat share screen of the same package.
        val target = if (moments) "com.tencent.mm.ui.tools.ShareToTimeLineUI" else "com.tencent.mm.ui.tools.ShareImgUI"
        send(activity, imageIntent("", uri).setComponent(ComponentName(WECHAT, target)))
    }

    fun shareToQQ(activity: Activity, text: String, uri: Uri, type: String) {
        send(activity, imageIntent(text, uri).setPackage(QQ))
    }

    fun share(activity: Activity, text: String, uri: Uri, type: String) {
        send(activity, Intent.createChooser(imageIntent(text, uri), null))
    }

    /**
     * The read grant lets the receiving app open a content Uri, such as the one from
     * FaceDetector.getContentUri.
     */
    private fun imageIntent(text: String, uri: Uri) = Intent(Intent.ACTION_SEND)
        .setType("image/*")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TEXT, text)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    private fun send(activity: Activity, intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            LogUtil.log(msg = "share failed: ${e.message}")
        }
    }

    companion object {
        private const val WECHAT = "com.tencent.mm"
        private const val QQ = "com.tencent.mobileqq"

        /**
         * getPackageInfo throws NameNotFoundException for a package it cannot see, which gives
         * false.
         */
        fun isInstalled(context: Context, packageName: String) = try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}

/*
 * Keeps a global handle to the application, sends Glide's image loads through the shared API
 * client, and ties event tracking to the saved consent. AlbumApp.appContext returns null until
 * onCreate has run, and database access elsewhere depends on it. resetState turns tracking off,
 * and reloadState sets it back to the stored choice.
 */
package com.sydevo.albummaster

import android.app.Application
import android.content.Context
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.sydevo.albummaster.analytics.EventTracker
import com.sydevo.albummaster.config.RemoteConfig
import com.sydevo.albummaster.net.ApiClient
import java.io.InputStream

class AlbumApp : Application(), CameraXConfig.Provider {

    override fun onCreate() {
        super.onCreate()
        // Set first, so anything reached from the later steps already gets a context from
        // appContext.
        instance = this
        // Images go through the same client as the API, so they follow the same host setting.
        Glide.get(this).registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(ApiClient.client))
        reloadState()
    }

    override fun getCameraXConfig(): CameraXConfig = Camera2Config.defaultConfig()

    companion object {
        lateinit var instance: AlbumApp

        fun appContext(): Context? = if (::instance.isInitialized) instance.applicationContext else null

        /** Stops what runs only with the user's consent. */
        fun resetState() {
            EventTracker.enabled = false
        }

        /** Starts what waits for the user's consent, once it is given. */
        fun reloadState() {
            EventTracker.enabled = RemoteConfig.isProtocolAccepted()
        }
    }
}

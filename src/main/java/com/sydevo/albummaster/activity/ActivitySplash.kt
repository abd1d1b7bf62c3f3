/*
 * Shows the splash layout, logs an app-open event, and after a three-second delay opens the main
 * screen and closes itself. The delay is posted on a main-thread handler only on the first
 * onResume, so coming back to the splash does not queue a second launch, and onDestroy clears the
 * handler so the launch does not run after the splash is destroyed.
 */
package com.sydevo.albummaster.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import com.sydevo.albummaster.R
import com.sydevo.albummaster.analytics.EventTracker

class ActivitySplash: ActivityBase {
    private var handler: Handler? = null
    private val splashView: View by lazy {
        LayoutInflater.from(this).inflate(R.layout.activity_splash, null)
    }
    private var firstResume = true
    private var navigated = false

    constructor() : super(R.layout.activity_splash)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler(Looper.getMainLooper())
        EventTracker.track("open_app", this)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        if (firstResume) {
            // The handler is set in onCreate, which runs before onResume, so it is not null here.
            handler!!.postDelayed({
                if (!navigated) {
                    startMain()
                }
            }, 3000)
        }
        firstResume = false
    }

    private fun startMain() {
        val intent = Intent(this, ActivityMain::class.java)
        // CLEAR_TOP drops any activities above an existing main screen in the task, and finish
        // removes the splash so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }
}

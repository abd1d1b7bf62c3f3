/*
 * Consent popup: its accept and decline buttons report to the activity as ProtocolListener and
 * leave closing the popup to it.
 */
package com.sydevo.albummaster.pop

import android.app.Activity
import android.view.View
import com.sydevo.albummaster.R
import com.sydevo.albummaster.activity.WebActivity

/** Asks for consent to the user agreement and privacy policy, both readable in the app. */
class PopProtocol(activity: Activity) : BasePop(activity, R.layout.pop_protocol) {
    interface ProtocolListener {
        fun onProtocolDeclined()

        fun onProtocolAccepted()
    }

    init {
        // The cast happens at construction, so the activity must implement ProtocolListener before
        // this popup is created.
        val listener = activity as ProtocolListener
        view.findViewById<View>(R.id.tv_protocol_agreement).setOnClickListener {
            // Both pages come from the app's bundled assets and open in WebActivity under the
            // link's title.
            WebActivity.start(activity, "file:///android_asset/agreement.html", activity.getString(R.string.protocol_agreement))
        }
        view.findViewById<View>(R.id.tv_protocol_privacy).setOnClickListener {
            WebActivity.start(activity, "file:///android_asset/privacy.html", activity.getString(R.string.protocol_privacy))
        }
        view.findViewById<View>(R.id.tv_protocol_decline).setOnClickListener { listener.onProtocolDeclined() }
        view.findViewById<View>(R.id.tv_protocol_accept).setOnClickListener { listener.onProtocolAccepted() }
    }
}

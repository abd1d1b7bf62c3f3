/*
 * Host contract, implemented by the activity that hosts the media pages, for a picked photo and
 * for a finished edit.
 */
package com.sydevo.albummaster.callback

import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.bean.MediaSource

interface MediaEditCallback {
    fun onEditDone(mediaBean: MediaSource, editBean: BeanContent, autoFinish: Boolean, from: String)

    fun onMediaPicked(mediaBean: MediaSource)
}

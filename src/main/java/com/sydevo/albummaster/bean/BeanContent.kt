package com.sydevo.albummaster.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A template or wallpaper of the data file; mCatName is the category it is listed under. */
@Parcelize
data class BeanContent(
    val name: String = "",
    var mCatName: String = "",
    val editMode: String? = null,
    val url: String? = null,
    val foregroundUrl: String? = null,
    val peopleUrl: String? = null,
    val isVip: Boolean? = false,
    var peopleVisible: Boolean? = true,
    var showUserCount: String? = null
) : Parcelable

/*
 * A device photo that screens pass to one another as a Parcelable.
 */
package com.sydevo.albummaster.bean

import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/** A photo on the device. Sorted newest first. */
@Parcelize
data class MediaSource(
    val id: String = "",
    val path: String,
    val type: String = "photo",
    val lastModified: Long = 0,
    val duration: Long = 0,
    var width: Int = 0,
    var height: Int = 0,
    var rotation: Int = 0
) : Parcelable, Comparable<MediaSource> {
    /**
     * Derived from path and not a constructor property, so it is not parceled.
     */
    @IgnoredOnParcel
    val photoUri: String
        get() = path

    /**
     * The comparison is reversed: lastModified 200 against 100 gives 100.compareTo(200) = -1, so
     * the newer photo sorts first.
     */
    override fun compareTo(other: MediaSource) = other.lastModified.compareTo(lastModified)
}

/*
 * Parcelable texts, thumbnail resource and event id of an effect's detail page;
 * PopEffectDetailExit shows its title.
 */
package com.sydevo.albummaster.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BeanEffectPageItem(
    val headerTitle: String,
    val detailThumbnailId: Int,
    val title: String,
    val des: String,
    val eventName: String
) : Parcelable

package com.sydevo.albummaster.bean

/** One effect: its template file under the CDN, its icon, its event id and its label. */
data class BeanSpecialFunc(
    val bigIconName: String = "",
    val iconUrl: String? = null,
    val eventName: String = "",
    val funcDes: String = ""
)

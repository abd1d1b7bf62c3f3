package com.sydevo.albummaster.db.bean

/** A liked template, by name, with its category. */
data class BeanContentLike(val id: Long, val name: String, val catName: String)

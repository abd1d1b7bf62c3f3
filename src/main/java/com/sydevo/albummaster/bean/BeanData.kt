package com.sydevo.albummaster.bean

/** A category of the data file with its templates. */
data class BeanData(val name: String = "", val list: List<BeanContent> = emptyList())

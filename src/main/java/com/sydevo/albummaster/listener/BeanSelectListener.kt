/*
 * Contract between category pages and their host: selections go up to the host, and the host
 * chooses a page's first selection.
 */
package com.sydevo.albummaster.listener

import com.sydevo.albummaster.bean.BeanContent

interface BeanSelectListener {
    fun onItemSelected(bean: BeanContent)

    /** The template name a category page selects when it first shows, or "-1" for none. */
    fun initialSelectedName(pageCategoryId: String): String
}

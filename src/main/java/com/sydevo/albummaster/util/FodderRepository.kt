/*
 * Every call reopens and reparses the asset file, so nothing is cached between calls;
 * loadFodderList goes through loadCategories, while loadEffects reads a separate nested object.
 */
package com.sydevo.albummaster.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sydevo.albummaster.bean.BeanContent
import com.sydevo.albummaster.bean.BeanData
import com.sydevo.albummaster.bean.BeanSpecialFunc

/**
 * Reads the templates, wallpapers and effects from the data file in assets. Every answer is null
 * when the file can't be read or has no such group.
 */
object FodderRepository {
    private const val DATA_FILE = "fodder.json"
    private val gson = Gson()

    /**
     * Any failure to open or parse the file is logged and turned into null, so callers can't tell
     * a missing file from a broken one.
     */
    private fun readData(context: Context): JsonObject? = try {
        context.assets.open(DATA_FILE).bufferedReader().use { gson.fromJson(it, JsonObject::class.java) }
    } catch (e: Exception) {
        LogUtil.log(msg = "read $DATA_FILE failed: ${e.message}")
        null
    }

    fun loadCategories(context: Context, group: String): List<BeanData>? {
        val categories = readData(context)?.getAsJsonArray(group) ?: return null
        // Each item is stamped with its category's name, so it still knows its category once it is
        // taken out of the list.
        return gson.fromJson<List<BeanData>>(categories, object : TypeToken<List<BeanData>>() {}.type).onEach { category ->
            category.list.forEach { it.mCatName = category.name }
        }
    }

    /**
     * The first category whose name matches exactly wins, and the result is null when the group or
     * the category is missing.
     */
    fun loadFodderList(context: Context, group: String, categoryName: String): List<BeanContent>? =
        loadCategories(context, group)?.firstOrNull { it.name == categoryName }?.list

    fun loadEffects(context: Context, effectName: String): List<BeanSpecialFunc>? {
        // Effects sit one level deeper, in an "effects" object whose keys name the arrays.
        val effects = readData(context)?.getAsJsonObject("effects")?.getAsJsonArray(effectName) ?: return null
        return gson.fromJson(effects, object : TypeToken<List<BeanSpecialFunc>>() {}.type)
    }
}

/*
 * Stores liked templates by name in a single SQLite table. Every call goes through database(),
 * which opens a helper on the running application's context, so AlbumApp must have started first.
 * Rows are written one statement at a time.
 */
package com.sydevo.albummaster.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.sydevo.albummaster.AlbumApp
import com.sydevo.albummaster.db.bean.BeanContentLike

/** The liked templates, kept in SQLite. */
object LikeRepository {
    private class Helper(context: Context) : SQLiteOpenHelper(context, "album_master.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // name is not unique, so inserting the same name twice makes two rows.
            db.execSQL("CREATE TABLE content_like (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, cat_name TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private var helper: Helper? = null
    private var helperContext: Context? = null

    /** One helper for the running application. */
    private fun database(): SQLiteDatabase = synchronized(this) {
        // Before AlbumApp.onCreate, appContext is null and this throws.
        val context = AlbumApp.appContext()!!
        // Compared by identity, so the helper is rebuilt only when the application context object
        // changes.
        if (helperContext !== context) {
            helper = Helper(context)
            helperContext = context
        }
        helper!!.writableDatabase
    }

    fun findByName(name: String): BeanContentLike? =
        database().query("content_like", arrayOf("id", "name", "cat_name"), "name = ?", arrayOf(name), null, null, null, "1").use {
            if (it.moveToFirst()) BeanContentLike(it.getLong(0), it.getString(1), it.getString(2) ?: "") else null
        }

    fun insertAll(likes: List<BeanContentLike>) {
        likes.forEach {
            database().insert("content_like", null, ContentValues().apply {
                put("name", it.name)
                put("cat_name", it.catName)
            })
        }
    }

    fun deleteAll(likes: List<BeanContentLike>) {
        // Removes every row with the name, duplicates included.
        likes.forEach { database().delete("content_like", "name = ?", arrayOf(it.name)) }
    }
}

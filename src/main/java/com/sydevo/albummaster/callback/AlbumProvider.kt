/*
 * Host contract that gives a media page its album's photos by name, or null.
 */
package com.sydevo.albummaster.callback

import com.sydevo.albummaster.bean.MediaSource
import java.util.LinkedList

interface AlbumProvider {
    fun getAlbum(albumName: String): LinkedList<MediaSource>?
}

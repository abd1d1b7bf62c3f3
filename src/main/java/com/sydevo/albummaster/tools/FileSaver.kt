/*
 * Copies a response body into a file in 8 KB chunks on the calling thread, and both streams are
 * closed even when a read or write throws.
 */
package com.sydevo.albummaster.tools

import okhttp3.ResponseBody
import java.io.File

object FileSaver {
    /** Streams a response body into the file, reporting the percent written when the size is known. */
    fun writeBody(file: File, body: ResponseBody, onProgress: (Int) -> Unit) {
        val total = body.contentLength()
        var written = 0L
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    written += read
                    // An unknown length of -1 reports nothing; for a 20000-byte body the first
                    // chunk reports 8192 * 100 / 20000 = 40.
                    if (total > 0) onProgress((written * 100 / total).toInt())
                }
            }
        }
    }
}

/*
 * Wraps a File with display data that callers fill in after construction: name, size, content
 * count, app info and a media store id. Equality and hash code depend on the file alone, so two
 * entries for the same path match even when their names differ.
 */
package com.drasarix.browse.models

import android.content.pm.ApplicationInfo
import java.io.File
import java.util.Date

class FileEntry(val file: File) {
    var name: String = file.name
    var size: Long = 0L
    var contentCount: Int = 0;
    var appInfo: ApplicationInfo? = null;
    var mediaStoreId: Long? = null

    constructor(file: File, name: String) : this(file) {
        this.name = name
    }

    /**
     * Read from disk on each access, so it follows changes made after construction.
     */
    val lastModified: Date
        get() = Date(file.lastModified())

    override fun hashCode(): Int {
        return 31 + file.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other == null) {
            false
        } else if (javaClass != other.javaClass) {
            false
        } else {
            val otherEntry = other as? FileEntry

            if (otherEntry != null) {
                file == otherEntry.file
            } else {
                false
            }
        }
    }
}

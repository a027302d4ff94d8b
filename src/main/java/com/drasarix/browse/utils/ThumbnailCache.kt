/*
 * Keeps thumbnails per path in memory and remembers paths known to have none. Every get that finds
 * a bitmap and every set stamps an access time, and each set may trigger eviction of the oldest
 * stamps.
 */
package com.drasarix.browse.utils

import android.graphics.Bitmap

import java.util.Date
import java.util.HashMap
import java.util.HashSet

internal class ThumbnailCache {
    private val cache: HashMap<String, Bitmap> = HashMap()
    /**
     * These paths are never evicted and win over a cached bitmap in get.
     */
    private val noThumbnail: HashSet<String> = HashSet()
    private val lastAccessed: HashMap<String, Long> = HashMap()
    private val UpperLimit = 128
    private val CacheSize = 96

    fun has(path: String): Boolean = path in noThumbnail || path in cache
    fun hasNoThumbnail(path: String): Boolean = path in noThumbnail
    operator fun get(path: String): Bitmap? = if (path in noThumbnail || path !in cache) null else cache[path].also {
        lastAccessed[path] = Date().time
    }

    operator fun set(path: String, bitmap: Bitmap?) {
        if (bitmap == null) {
            noThumbnail.add(path)
        } else {
            cache[path] = bitmap
        }
        lastAccessed[path] = Date().time

        cleanup()
    }

    // Evicts the least recently accessed entries until the cache is back to CacheSize
    @Synchronized
    private fun cleanup() {
        // Runs only above 128 bitmaps and trims to 96, so the 129th bitmap removes at least 33
        // entries, oldest first; stamps of no-thumbnail paths are dropped without shrinking the
        // cache.
        if (cache.size <= UpperLimit)
            return

        val entries = lastAccessed.map { Pair(it.value, it.key) }.toMutableList()
        if (entries.size > 1)
            entries.sortBy { it.first }

        for (entry in entries) {
            if (cache.size <= CacheSize) break

            lastAccessed.remove(entry.second)
            cache.remove(entry.second)
        }
    }
}

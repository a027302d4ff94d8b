/*
 * Queries the external MediaStore files table for rows of one media type and turns each usable
 * path into a FileEntry carrying its size and row id. Results sit in a companion cache keyed by
 * type, shared by every instance. The listener gets any cached list through onProgressUpdate
 * before a rescan, then the new list through onPostExecute.
 */
package com.drasarix.browse.services

import android.content.Context
import android.provider.MediaStore
import android.os.AsyncTask
import com.crashlytics.android.Crashlytics
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.utils.isProtected
import java.io.File

// gets a list of the current files on the media index. This is done asynchronously through this AsyncTask
// the task has a static cache which keeps the mediaStore result until the app is fully closed
class MediaStoreLister(private val caller: ActionListener, private val context: Context, private val type: Int) :
        AsyncTask<Int, Int, ArrayList<FileEntry>>() {

    companion object {
        private val TAG: String = MediaStoreLister::class.java.name
        /**
         * Public and keyed by the media type constant, so each type's list is cached and replaced
         * independently.
         */
        val cache =  HashMap<Int, ArrayList<FileEntry>>()
    }

    /**
     * Reports the cache entry for this task's type, not result; doInBackground stores the list
     * there before returning it.
     */
    override fun onPostExecute(result: ArrayList<FileEntry>?) {
        if (cache[type] != null)
            caller.onMediaLoaded(cache[type]!!)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        if (cache[type] != null)
            caller.onMediaLoaded(cache[type]!!)
    }

    override fun doInBackground(vararg params: Int?): ArrayList<FileEntry>? {
        // -1 with a cached type returns the cached list with no query; any other value shows the
        // cached list first, then requeries.
        if (cache.containsKey(type)) {
            if (params[0] == -1) return cache[type]
            publishProgress()
            cache[type] = getMedia()
            save()
            return cache[type]
        } else {
            // The cache entry is written only if a saved list exists; otherwise the progress
            // callback finds nothing and delivers nothing.
            getSaved()?.let { cache[type] = it }
            publishProgress()
        }
        // Reached only when the type was not cached at the start.
        cache[type] = getMedia()
        save()
        return cache[type]
    }

    private fun getMedia(): ArrayList<FileEntry> {
        val out = ArrayList<FileEntry>()
        val cr = context.contentResolver
        val uri = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE)
        val selection: String = when (type) {
            // MEDIA_TYPE_NONE also matches rows of media type 5. type is an Int, so only digits
            // reach the selection string.
            MediaStore.Files.FileColumns.MEDIA_TYPE_NONE -> "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN ($type, 5)"
            else -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${type}"
        }
        val selectionArgs: Array<String>? = null
        val sortOrder: String? = null
        try {
            val groups = cr.query(uri, projection, selection, selectionArgs, sortOrder)
            groups?.let {
                while (it.moveToNext()) {
                    // The column index is looked up again for every row.
                    val dataIndex = groups.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                    val path = groups.getString(dataIndex)
                    if (path != null) {
                        val id = groups.getLong(groups.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                        val f = File(path)
                        // A row is kept only if the file exists, is a non-empty regular file, and
                        // neither it nor its parent folder is hidden or protected. For example,
                        // a.jpg inside a folder named .thumbs is dropped because its parent is
                        // hidden.
                        if (f.exists() && !f.isHidden && !f.isProtected() && f.length() != 0L
                                && !f.isDirectory && !f.parentFile.isHidden && !f.parentFile.isProtected()) {
                            val item = FileEntry(f)
                            item.size = f.length()
                            item.mediaStoreId = id
                            out.add(item)
                        }
                    }
                }
                // Closed only after every row has been read. An exception while reading is logged,
                // and the entries collected so far are returned.
                groups.close()
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        return out
    }

    private fun getSaved(): ArrayList<FileEntry>? {

        return null
    }

    private fun save() {

    }

    interface ActionListener {
        fun onMediaLoaded(files: ArrayList<FileEntry>)
    }
}

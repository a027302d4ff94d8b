/*
 * Lists one directory's children on a background thread and hands the resulting FileList, with the
 * directory it came from, to the BrowseFragment. Child folder sizes come from one
 * getDirectorySizes call on the parent. Hidden and protected children are filtered out before
 * entries are built.
 */
package com.drasarix.browse.services

import android.os.AsyncTask
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.drasarix.browse.BrowseFragment
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.models.FileList
import com.drasarix.browse.utils.getDirectorySizes
import com.drasarix.browse.utils.isProtected
import java.io.File

// This AsyncTask lists a directory with the folder sizes of its children and returns a folder listing
class DirectoryLister(private val caller: BrowseFragment) : AsyncTask<File, Int, FileList>() {

    companion object {
        private val TAG = DirectoryLister::class.java.name
    }

    /**
     * Assigned in doInBackground and read in onPostExecute, which runs after it, so the callback
     * knows which directory the list describes.
     */
    private var directory: File? = null

    override fun onPostExecute(result: FileList) {
        Log.v(DirectoryLister.TAG, "Children for ${directory!!.absolutePath} received")
        Log.v(DirectoryLister.TAG, "Children for ${directory!!.absolutePath} passed to caller")
        caller.setFileList(result, directory!!)
    }

    override fun doInBackground(vararg params: File?): FileList {
        val list = FileList(ArrayList())
        try {
            directory = params[0]
            Log.v(DirectoryLister.TAG, "Received directory to list paths - ${directory!!.absolutePath}")
            // Any exception from here on ends the loop and is logged, and the children added so
            // far are returned.
            val files = directory!!.list()

            // Both flags are fixed false, so hidden and protected children are always skipped.
            val showHidden = false
            val listSystem = false
            val dirSizes = directory!!.getDirectorySizes()
            for (i in files.indices) {
                val fileName = files[i]
                // The flag is set before filtering; ".nomedia" itself is then skipped as a hidden
                // file but still marks the list.
                if (".nomedia" == fileName) list.isExcludeFromMedia = true
                val f = File(directory!!.absolutePath + File.separator + fileName)
                if (!f.exists() || f.isProtected() && !listSystem || f.isHidden && !showHidden)
                    continue
                val entry = FileEntry(f)
                if (f.isDirectory) {
                    // Sizes are looked up by canonical path, and a folder missing from the map
                    // gets 0. The content count includes hidden children.
                    entry.size = dirSizes[f.canonicalPath] ?: 0L
                    entry.contentCount = f.list()?.size ?: 0
                } else {
                    entry.size = f.length()
                }
                list.add(entry)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        return list
    }
}
